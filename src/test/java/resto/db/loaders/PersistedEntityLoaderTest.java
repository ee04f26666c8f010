/*
 * Tests the loader for entities stored as XML records. It checks a round trip through every read
 * method, and the DeletedEntity marker that a cache delete writes and a later save removes. It
 * also checks that records written under an older type name are read, that local ids are given
 * once as entities enter the cache, and that afterLoad hooks run. deletedMarkers counts the marker
 * rows for one order id.
 */
package resto.db.loaders;

import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import resto.Fixtures;
import resto.Fixtures.Customer;
import resto.Fixtures.Order;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.QueryBuilder;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PersistedEntityLoaderTest {
    @ClassRule
    public static final ExternalResource SERVER = Fixtures.server(true);


    private static long deletedMarkers(Order order) {
        // QueryBuilder binds the order id to the ? placeholder, and the count comes back as a
        // Long.
        return Fixtures.inSession(() -> (Long) new QueryBuilder("SELECT count(*) FROM DeletedEntity WHERE deletedEntityId = ?",
                order.getId()).createQuery(HibernateSession.get()).uniqueResult());
    }

    @Test
    public void entitiesRoundTripThroughRecords() {
        Customer customer = new Customer();
        customer.name = "Ann";
        Order order = Fixtures.order("soup");
        order.customer = customer;
        Fixtures.commit(customer, order);

        Order read = Fixtures.inSession(() -> Fixtures.ORDERS.getEntity(Order.class, order.getId()));
        assertEquals("soup", read.name);
        // The customer reference resolves to the instance already in the cache, not to a fresh
        // copy.
        assertSame(customer, read.customer);
        UpdatableConversionContext context = UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class));
        Fixtures.inSession(() -> {
            assertTrue(Fixtures.ORDERS.getAll(Order.class).stream().anyMatch(o -> o.getId().equals(order.getId())));
            assertTrue(Fixtures.ORDERS.loadAll(null, context).stream().anyMatch(o -> o.getId().equals(order.getId())));
            assertEquals("soup", Fixtures.ORDERS.load(Order.class, order.getId(), null).name);
            assertEquals(1, Fixtures.ORDERS.findAll(Order.class, EntityRecord.ID.isEqualTo(order.getId()), null, context).size());
            assertEquals("soup", ((Order) Fixtures.ORDERS.get(Order.class, order.getId())).name);
            return null;
        });

        // Deleting through a cache transaction removes the record and leaves exactly one
        // DeletedEntity row for the id; saving the order again through the loader clears that row.
        Fixtures.cache().callTransacted(() -> {
            Fixtures.cache().delete(order);
            return null;
        });
        assertNull(Fixtures.inSession(() -> Fixtures.ORDERS.getEntity(Order.class, order.getId())));
        assertEquals(1, deletedMarkers(order));
        Fixtures.inSession(() -> {
            Fixtures.ORDERS.save(order);
            return null;
        });
        assertEquals(0, deletedMarkers(order));
        Fixtures.inSession(() -> {
            // The second deleteIfExists finds no record and must not throw.
            Fixtures.ORDERS.deleteIfExists(order);
            Fixtures.ORDERS.deleteIfExists(order);
            return null;
        });
        assertNull(Fixtures.inSession(() -> Fixtures.ORDERS.getEntity(Order.class, order.getId())));
    }

    @Test
    public void recordsOfTheOldNameAreRead() {
        Customer customer = new Customer();
        customer.name = "Bob";
        Fixtures.commit(customer);
        // Rewrites the stored record as if it had been written under the name Client, changing
        // both the typeName column and the class alias inside the XML; getAll must still turn the
        // record into a Customer named Bob.
        Fixtures.inSession(() -> new QueryBuilder("UPDATE EntityRecord SET typeName = ?, xml = ? WHERE id = ?", "Client",
                XMLConverter.INSTANCE.toXml(customer).replace("Fixtures_-Customer", "Fixtures_-Client"), customer.getId())
                .createQuery(HibernateSession.get()).executeUpdate());
        List<Customer> customers = Fixtures.inSession(() -> (List<Customer>) Fixtures.CUSTOMERS.getAll(Customer.class));
        assertTrue(customers.stream().anyMatch(c -> "Bob".equals(c.name)));
    }

    @Test
    public void localIdsAreGivenOnceAsEntitiesEnterTheCache() {
        Order order = Fixtures.order("numbered");
        Fixtures.commit(order);
        // The counter holds the last local id given out, and that id maps back to the cached
        // order. Committing a new order together with the existing one raises the counter by
        // exactly one, and the old order keeps its id.
        int localId = Fixtures.ORDERS.getLocalIdCounter();
        assertSame(order, Fixtures.ORDERS.getEntityByLocalId(localId));
        Order changed = Fixtures.order("numbered again");
        Fixtures.commit(changed, order);
        assertEquals(localId + 1, Fixtures.ORDERS.getLocalIdCounter());
        assertSame(order, Fixtures.ORDERS.getEntityByLocalId(localId));
    }

    @Test
    public void afterLoadRunsOncePerObject() {
        Order first = Fixtures.order("a");
        Order second = Fixtures.order("b");
        // Null and objects without the hook are skipped, a null argument is accepted too, and each
        // order ends with afterLoadCalls at 1.
        WithAfterLoad.afterLoad(Arrays.asList(first, null, "not a hook", second));
        WithAfterLoad.afterLoad((Object) null);
        assertEquals(1, first.afterLoadCalls);
        assertEquals(1, second.afterLoadCalls);
    }
}
