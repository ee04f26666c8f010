/*
 * Checks the runtime across restarts. What one run commits is loaded by the next with its revision
 * and a single afterLoad call. References between records resolve to the cached instances. The
 * background flusher writes commits both while running and at stop. Every test stops its runtime
 * in finally so a failed assertion doesn't leave it running.
 */
package resto.core;

import org.junit.Test;

import resto.Fixtures;
import resto.Fixtures.Customer;
import resto.Fixtures.Order;
import resto.back.cache.UpdateManager;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.revisions.RevisionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RuntimeManagerTest {

    @Test
    public void startsLoadsWhatTheLastRunSavedAndStops() {
        RuntimeManager runtimeManager = Fixtures.start(true);
        assertTrue(runtimeManager.isWorking());
        assertNotNull(RestoServiceLocator.get(UpdateManager.class));
        Order order = Fixtures.order("first");
        int revision = Fixtures.commit(order);
        runtimeManager.stop();
        assertFalse(runtimeManager.isWorking());

        runtimeManager = Fixtures.start(true);
        try {
            Order loaded = RestoServiceLocator.get(EntityManager.class).get(Order.class, order.getId());
            assertEquals("first", loaded.name);
            assertEquals(revision, loaded.getRevision());
            // afterLoad ran once for the freshly loaded instance, so its counter is 1.
            assertEquals(1, loaded.afterLoadCalls);
            // The revision manager resumes from the revision the previous run committed.
            assertEquals(revision, RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());
        } finally {
            runtimeManager.stop();
        }
    }

    /** Order is registered before Customer, and a customer refers to another customer. */
    @Test
    public void referencesBetweenRecordsAreTheCachedInstancesAfterARestart() {
        RuntimeManager runtimeManager = Fixtures.start(true);
        Customer ann = new Customer();
        Customer bob = new Customer();
        bob.referredBy = ann;
        Order order = Fixtures.order("for Bob");
        order.customer = bob;
        // The customers are saved after the order that refers to them, and bob before ann, so the
        // reload must resolve references whatever the save order.
        Fixtures.commit(order, bob, ann);
        runtimeManager.stop();

        runtimeManager = Fixtures.start(true);
        try {
            EntityManager cache = RestoServiceLocator.get(EntityManager.class);
            Customer loadedBob = cache.get(Customer.class, bob.getId());
            // assertSame, not equals: the order's customer must be the same instance the cache
            // holds.
            assertSame(loadedBob, cache.get(Order.class, order.getId()).customer);
            assertSame(cache.get(Customer.class, ann.getId()), loadedBob.referredBy);
        } finally {
            runtimeManager.stop();
        }
    }

    @Test
    public void flushesOnItsOwnThreadWhenBackgroundTasksAreOn() {
        // Background tasks are on for this run only, so flushing happens without an explicit call.
        RuntimeManager runtimeManager = Fixtures.start(true, "disable-background-tasks", "false");
        Order order = Fixtures.order("background");
        int revision;
        try {
            revision = Fixtures.commit(order);
            // waitUntilRevisionFlushed returning true means the revision was written, which the
            // next line checks as the last flushed revision.
            assertTrue(RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).waitUntilRevisionFlushed(revision));
            assertEquals(revision, RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).getLastFlushedRevision());
            // This commit is left for stop to write; the restart below has to find it.
            Fixtures.commit(Fixtures.order("written at stop"));
        } finally {
            runtimeManager.stop();
        }
        runtimeManager = Fixtures.start(true);
        try {
            // Counting by name ignores orders from other runs that are still in the database, so
            // exactly these two must be found.
            assertEquals(2, Fixtures.cache().getAll(Order.class).stream()
                    .filter(o -> o.name.equals("background") || o.name.equals("written at stop")).count());
        } finally {
            runtimeManager.stop();
        }
    }
}
