/*
 * Test support that declares persisted and Hibernate-mapped entity classes, their loaders, and
 * helpers to start and stop the runtime, reach the cache, commit entities and fake call
 * parameters. start registers the four loaders before the runtime starts. Tests then call commit
 * or inSession against the running services and stop the RuntimeManager when done. The
 * discriminator classes vary the mapping on purpose, including one without a value and one that
 * repeats its parent's.
 */
package resto;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ManyToOne;

import com.google.common.base.Function;

import org.junit.rules.ExternalResource;

import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.AsyncEntityManager;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.OldName;
import resto.db.PersistedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.HibernateEntityLoader;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.db.loaders.PersistedEntityLoader;
import resto.db.loaders.TimestampedEntityLoader;
import resto.db.loaders.WithAfterLoad;
import resto.rpc.ServiceParamsReader;
import resto.rpc.SpecialArg;
import resto.server.RuntimeContext;

/**
 * The tests' entities, their loaders and the start.
 */
public final class Fixtures {
    public static final PersistedEntityLoader<Order> ORDERS = new PersistedEntityLoader<>(Order.class);
    public static final PersistedEntityLoader<Customer> CUSTOMERS = new PersistedEntityLoader<>(Customer.class);
    /**
     * The braces make an anonymous subclass of HibernateEntityLoader rather than a direct
     * instance.
     */
    public static final HibernateEntityLoader<Product> PRODUCTS = new HibernateEntityLoader<Product>(Product.class) { };
    public static final NonCachingHibernateEntityLoader<Note> NOTES = new NonCachingHibernateEntityLoader<>(Note.class);

    @DataClass
    public static class Order extends PersistedEntity implements WithAfterLoad {
        public String name;
        public Customer customer;
        /**
         * Counts afterLoad calls on this instance; RuntimeManagerTest expects exactly one after a
         * reload.
         */
        public transient int afterLoadCalls;

        @Override
        public void afterLoad() {
            afterLoadCalls++;
        }
    }

    @DataClass
    public static class SpecialOrder extends Order {
    }

    @DataClass
    @OldName("Client")
    public static class Customer extends PersistedEntity {
        public String name;
        /**
         * A customer can point to another customer, which RuntimeManagerTest uses to check
         * references between reloaded records.
         */
        public Customer referredBy;
    }

    /**
     * Product and its mapped subclasses are told apart by the discriminator values given here.
     */
    @DataClass
    @javax.persistence.Entity
    @DiscriminatorValue("P")
    public static class Product extends CachedEntity {
        public String name;
    }

    @DataClass
    @javax.persistence.Entity
    @DiscriminatorValue("D")
    public static class Dish extends Product {
    }

    /** Mapped without a @DiscriminatorValue: its rows cannot be allocated. */
    @DataClass
    @javax.persistence.Entity
    public static class Side extends Product {
    }

    @DataClass
    @javax.persistence.Entity
    @DiscriminatorValue("A")
    public static class Drink extends CachedEntity {
    }

    /** Not mapped; repeats its parent's discriminator. */
    @DataClass
    @DiscriminatorValue("A")
    public static class Juice extends Drink {
    }

    /**
     * Visit holds the date that VisitLoader reads through VISIT_DATE and VISIT_DATE_FUNCTION.
     */
    @DataClass
    @javax.persistence.Entity
    public static class Visit extends CachedEntity {
        public Date date;
    }

    @DataClass
    @javax.persistence.Entity
    public static class Note extends CachedEntity {
        public String text;
    }

    @DataClass
    @javax.persistence.Entity
    public static class Box extends CachedEntity {
        /**
         * With CascadeType.ALL, persisting, merging or removing a Box carries over to its Note.
         */
        @ManyToOne(cascade = CascadeType.ALL)
        public Note note;
    }

    /**
     * The same date read two ways: by property name through resto.db.hibernate, and as a function
     * on in-memory visits. Both have to name the same field.
     */
    public static final ComparableProperty<Date> VISIT_DATE = new ComparableProperty<>("date");
    public static final Function<Visit, Date> VISIT_DATE_FUNCTION = visit -> visit.date;

    public static class VisitLoader extends TimestampedEntityLoader<Visit> {
        public VisitLoader(boolean inclusive, boolean loadAll) {
            super(Visit.class, VISIT_DATE, VISIT_DATE_FUNCTION, inclusive, loadAll);
        }
    }

    private Fixtures() {
    }

    /**
     * Registers the loaders and starts; the properties are put into the context's overrides
     * (read at each start).
     */
    public static RuntimeManager start(boolean loadDatabase, String... properties) {
        // Registration comes before RuntimeManager.start so the loaders are in place when the
        // runtime loads entities; RuntimeManagerTest relies on Order being registered before
        // Customer.
        AllEntityLoaders.register(Order.class, ORDERS);
        AllEntityLoaders.register(Customer.class, CUSTOMERS);
        AllEntityLoaders.register(Product.class, PRODUCTS);
        AllEntityLoaders.register(Note.class, NOTES);
        // The returned context, whether new or already in place, is the one that receives the
        // overrides.
        RuntimeContext context = RuntimeContext.setRuntimeContextIfNotSet(RuntimeContext.createConsoleContext(loadDatabase));
        // properties alternate key and value: ("a","1","b","2") sets a=1 and b=2. An odd count
        // reads past the end and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            context.getOverrideProperties().setProperty(properties[i], properties[i + 1]);
        }
        return RuntimeManager.start(context);
    }

    /** Starts before the test class and stops after it. */
    public static ExternalResource server(boolean loadDatabase, String... properties) {
        return new ExternalResource() {
            private RuntimeManager runtimeManager;

            @Override
            protected void before() {
                runtimeManager = start(loadDatabase, properties);
            }

            @Override
            protected void after() {
                runtimeManager.stop();
            }
        };
    }

    public static AsyncEntityManager cache() {
        // Looked up on every call, so it always reaches the runtime that is currently started.
        return RestoServiceLocator.get(AsyncEntityManager.class);
    }

    /** Saves the entities in one transaction of the cache and returns its revision. */
    public static int commit(CachedEntity... entities) {
        // All saves share one transaction, so they end up under the single revision that
        // getRevision then returns. commit(order, bob, ann) in RuntimeManagerTest saves three
        // entities this way.
        cache().callTransacted(() -> {
            for (CachedEntity entity : entities) {
                cache().save(entity);
            }
            // The callable needs a return value; null is returned because only the saves matter.
            return null;
        });
        return cache().getRevision();
    }

    /** Runs in a writing Hibernate transaction of a new session. */
    public static <T> T inSession(Callable<T> callable) {
        // Only the writing flag is set; the other two flags are false and the last argument is
        // null.
        return HibernateSession.exec(callable, true, false, false, null);
    }

    /**
     * Builds an unsaved Order with only a name; commit stores it.
     */
    public static Order order(String name) {
        Order order = new Order();
        order.name = name;
        return order;
    }

    /**
     * Returns the method arguments as given. A special argument missing from the map is looked up
     * as null.
     */
    public static ServiceParamsReader params(Map<SpecialArg, Object> specialArgs, Object... args) {
        return new ServiceParamsReader() {
            @Override
            public Object[] getMethodArgs() {
                return args;
            }

            @Override
            public Object getSpecialArg(SpecialArg arg) {
                return specialArgs.get(arg);
            }

            @Override
            public long getDeserializationTime() {
                return 1;
            }
        };
    }
}
