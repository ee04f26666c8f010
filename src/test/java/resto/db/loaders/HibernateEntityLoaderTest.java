/*
 * Exercises the Hibernate-backed entity loader on a test server. It covers reading a class
 * hierarchy by discriminator, refusing discriminator clashes, updating, merging and deleting rows
 * including cascaded children, saving through a non-caching loader, and loading dated visits by
 * interval. The helpers product and visit each persist one object in their own inSession call and
 * return it or its id. ids runs loadAll for an interval and gathers the ids. Every loader built
 * inside a test is init-ed before its first use.
 */
package resto.db.loaders;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.criterion.Restrictions;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import resto.Fixtures;
import resto.Fixtures.Box;
import resto.Fixtures.Dish;
import resto.Fixtures.Drink;
import resto.Fixtures.Note;
import resto.Fixtures.Product;
import resto.Fixtures.Side;
import resto.Fixtures.Visit;
import resto.RestoException;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.utils.DateInterval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class HibernateEntityLoaderTest {
    @ClassRule
    public static final ExternalResource SERVER = Fixtures.server(true);


    private static <T extends Product> T product(T product, String name) {
        // The name is set before the save, and the lambda returns null only because inSession
        // expects a value.
        product.name = name;
        Fixtures.inSession(() -> {
            Fixtures.PRODUCTS.save(product);
            return null;
        });
        return product;
    }

    private static Guid visit(long time, HibernateEntityLoader loader) {
        Visit visit = new Visit();
        // A negative time stands for no date, so visit(-1, ...) stores an undated visit.
        visit.date = time < 0 ? null : new Date(time);
        Fixtures.inSession(() -> {
            loader.save(visit);
            return null;
        });
        return visit.getId();
    }

    @Test
    public void loadsEntitiesOfTheirSubclassByDiscriminator() {
        Product soup = product(new Product(), "soup");
        Dish pasta = product(new Dish(), "pasta");
        Fixtures.inSession(() -> {
            // allocateAll gives one instance per stored row, keyed by id, whose class follows the
            // row's discriminator: the soup row yields a Product and the pasta row a Dish.
            Map<Guid, Product> allocated = Fixtures.PRODUCTS.allocateAll(null);
            assertEquals(Product.class, allocated.get(soup.getId()).getClass());
            assertEquals(Dish.class, allocated.get(pasta.getId()).getClass());
            assertTrue(Fixtures.PRODUCTS.loadAll(null, null).stream().anyMatch(p -> "pasta".equals(p.name)));
            // Asking for the base class still returns the subclass that the row was written as.
            assertEquals(Dish.class, Fixtures.PRODUCTS.load(Product.class, pasta.getId(), null).getClass());
            assertEquals("soup", Fixtures.PRODUCTS.getTyped(Product.class, soup.getId()).name);
            assertTrue(Fixtures.PRODUCTS.getAll(Dish.class).stream().allMatch(p -> p instanceof Dish));
            // The restriction names the property through the alias p, which is passed as the third
            // argument.
            assertEquals(1, Fixtures.PRODUCTS.findAll(Product.class, Restrictions.eq("p.name", "soup"), "p", null).size());
            return null;
        });
    }

    @Test
    public void refusesUnknownAndRepeatedDiscriminators() {
        // init with true sets this loader up for Drink, and allocateAll then throws because two
        // classes share discriminator A, as the expected message shows.
        HibernateEntityLoader drinks = new HibernateEntityLoader(Drink.class) { };
        drinks.init(Drink.class, true);
        try {
            Fixtures.inSession(() -> drinks.allocateAll(null));
            fail("two classes with one discriminator");
        } catch (RestoException e) {
            assertTrue(e.getMessage().startsWith("Two classes for same discriminator 'A'"));
        }
        // A stored Side row has a discriminator the product loader does not know, so allocateAll
        // fails; the finally block deletes the Side rows so later product allocations in this
        // class do not hit the same error.
        product(new Side(), "fries");
        try {
            Fixtures.inSession(() -> Fixtures.PRODUCTS.allocateAll(null));
            fail("a row of a class without discriminator value");
        } catch (RestoException e) {
            assertTrue(e.getMessage().startsWith("Unknown discriminator for 'Product'"));
        } finally {
            Fixtures.inSession(() -> HibernateSession.get().createQuery("DELETE FROM " + Side.class.getName()).executeUpdate());
        }
    }

    @Test
    public void writesMergesAndDeletes() {
        Product tea = product(new Product(), "tea");
        tea.name = "green tea";
        Fixtures.inSession(() -> {
            Fixtures.PRODUCTS.update((Entity) tea);
            return null;
        });
        Product detached = Fixtures.inSession(() -> Fixtures.PRODUCTS.getTyped(Product.class, tea.getId()));
        assertEquals("green tea", detached.name);
        detached.name = "black tea";
        // The product read in an earlier session is changed and passed to updateOrMerge in a new
        // one, which returns a different instance; an instance already attached in the session
        // comes back as itself.
        Product merged = Fixtures.inSession(() -> Fixtures.PRODUCTS.updateOrMerge(detached));
        assertNotSame(detached, merged);
        Fixtures.inSession(() -> {
            Product attached = Fixtures.PRODUCTS.getTyped(Product.class, tea.getId());
            assertEquals("black tea", attached.name);
            assertTrue(Fixtures.PRODUCTS.updateOrMerge(attached) == attached);
            Fixtures.PRODUCTS.delete(tea);
            // deleteIfExists right after delete must not throw, so deleting twice does no harm.
            Fixtures.PRODUCTS.deleteIfExists(tea);
            return null;
        });
        assertNull(Fixtures.inSession(() -> HibernateUtil.getById(Product.class, tea.getId())));

        // Box holds a Note through a cascading association, and deleteTransient on the box also
        // removes the note, which the last assertion confirms.
        Box box = new Box();
        box.note = new Note();
        Fixtures.inSession(() -> HibernateSession.get().save(box));
        assertTrue(HibernateUtil.isClassWithCascadeAssociations(Box.class));
        Fixtures.inSession(() -> {
            HibernateEntityLoader.deleteTransient(box, false);
            return null;
        });
        assertNull(Fixtures.inSession(() -> HibernateUtil.getById(Note.class, box.note.getId())));
    }

    @Test
    public void nonCachingLoaderSavesByMergeAndIsReadFromTheDatabase() {
        // NOTES does not cache, yet the cache's get and getAll still return the saved note with
        // its text.
        assertFalse(Fixtures.NOTES.isCacheable());
        Note note = new Note();
        note.text = "call back";
        Fixtures.inSession(() -> {
            Fixtures.NOTES.save((Entity) note);
            return null;
        });
        assertEquals("call back", Fixtures.cache().get(Note.class, note.getId()).text);
        assertTrue(Fixtures.cache().getAll(Note.class).stream().anyMatch(n -> n.getId().equals(note.getId())));
    }

    @Test
    public void datedLoaderLoadsTheInterval() {
        // Visits at 1000, 2000 and 3000 plus one undated are stored; over the interval 1000 to
        // 2000 the loader made with (true, false) returns only the visit at 1000, so its start
        // counts and its end does not.
        Fixtures.VisitLoader inclusive = new Fixtures.VisitLoader(true, false);
        inclusive.init(Visit.class, false);
        Guid early = visit(1000, inclusive);
        Guid middle = visit(2000, inclusive);
        Guid late = visit(3000, inclusive);
        Guid undated = visit(-1, inclusive);
        DateInterval interval = new DateInterval(new Date(1000), new Date(2000));
        assertEquals(Collections.singleton(early), ids(inclusive, interval));

        Fixtures.VisitLoader exclusive = new Fixtures.VisitLoader(false, false);
        exclusive.init(Visit.class, false);
        // With the first flag false the bounds flip: 2000 is in and 1000 is out; with an open end,
        // the undated visit is returned along with 3000.
        assertEquals(Collections.singleton(middle), ids(exclusive, interval));
        assertEquals(new HashSet<>(Arrays.asList(late, undated)), ids(exclusive, new DateInterval(new Date(2000), null)));

        Fixtures.VisitLoader all = new Fixtures.VisitLoader(true, true);
        all.init(Visit.class, false);
        // With the second flag true, loadAll ignores the interval and returns all four visits.
        assertEquals(4, ids(all, interval).size());

        Visit visit = new Visit();
        // isInInterval counts a visit without a date as inside, while 5000 falls outside 1000 to
        // 2000.
        assertTrue(inclusive.isInInterval(visit, interval));
        visit.date = new Date(5000);
        assertFalse(inclusive.isInInterval(visit, interval));
    }

    private static Collection<Guid> ids(HibernateEntityLoader loader, DateInterval interval) {
        // Collecting into a set makes the comparisons independent of load order.
        return Fixtures.inSession(() -> ((Collection<Visit>) loader.loadAll(interval, null)).stream()
                .map(Visit::getId).collect(Collectors.toSet()));
    }
}
