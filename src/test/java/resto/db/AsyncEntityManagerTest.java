/*
 * Checks the transactional cache on a test server started with flush-wait-timeout-ms set to 100.
 * One test runs a transaction that throws and confirms that its save and delete are visible inside
 * it, gone afterwards, and that no revision moved. The other renames the record table so a flush
 * fails, restores it, and checks that the next commit also writes the refused entity. Both tests
 * share the class-level server, so rows committed by one stay in the store for the other.
 */
package resto.db;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import resto.Fixtures;
import resto.Fixtures.Order;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class AsyncEntityManagerTest {
    @ClassRule
    public static final ExternalResource SERVER = Fixtures.server(true, "flush-wait-timeout-ms", "100");

    @Test
    public void transactionSeesItsChangesAndAThrowDiscardsThem() {
        AsyncEntityManager cache = Fixtures.cache();
        Order kept = Fixtures.order("kept");
        // commit returns the revision of that commit, which is the baseline the rolled-back
        // transaction must leave untouched.
        int revision = Fixtures.commit(kept);
        Order dropped = Fixtures.order("dropped");
        try {
            cache.callTransacted(() -> {
                cache.save(dropped);
                cache.delete(kept);
                // Inside the transaction, reads go through its own pending changes: the saved
                // order comes back as the same instance and the deleted one reads as null.
                assertSame(dropped, cache.get(Order.class, dropped.getId()));
                assertNull(cache.get(Order.class, kept.getId()));
                // The exception escapes callTransacted with its own type, which the catch below
                // depends on.
                throw new IllegalStateException("rolled back");
            });
            fail("no throw");
        } catch (IllegalStateException expected) {
        }
        // After the throw both changes are gone, and neither the cache revision nor the kept
        // order's revision has moved.
        assertNull(cache.get(Order.class, dropped.getId()));
        assertSame(kept, cache.get(Order.class, kept.getId()));
        assertEquals(revision, cache.getRevision());
        assertEquals(revision, kept.getRevision());

        try {
            // A save outside callTransacted throws IllegalStateException, so every write needs an
            // open transaction.
            cache.save(dropped);
            fail("saved outside a transaction");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aFailedFlushStaysFirstAndIsWrittenAtTheNextCommit() {
        EntitiesFlushTimer flushTimer = RestoServiceLocator.get(EntitiesFlushTimer.class);
        Order refused = Fixtures.order("refused");
        // With the table renamed away, the flush of the next commit cannot write its record.
        Fixtures.inSession(() -> HibernateSession.get().createSQLQuery("ALTER TABLE EntityRecord RENAME TO EntityRecordAway").executeUpdate());
        int revision = Fixtures.commit(refused);
        // The wait returns false once it gives up, and the last flushed revision stays one below
        // the failed commit.
        assertFalse(flushTimer.waitUntilRevisionFlushed(revision));
        assertEquals(revision - 1, flushTimer.getLastFlushedRevision());
        Fixtures.inSession(() -> HibernateSession.get().createSQLQuery("ALTER TABLE EntityRecordAway RENAME TO EntityRecord").executeUpdate());
        // With the table back, the next commit writes the earlier refused change too, so the
        // flushed revision jumps straight to next and the refused order is found in the records.
        int next = Fixtures.commit(Fixtures.order("next"));
        assertEquals(next, flushTimer.getLastFlushedRevision());
        assertNotNull(Fixtures.inSession(() -> Fixtures.ORDERS.getEntity(Order.class, refused.getId())));
    }
}
