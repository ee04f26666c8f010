/*
 * Tests of AemUpdateManager, which hands clients entity updates since a revision. Each test starts
 * the runtime through Fixtures, commits orders to the cache and requests updates, which are
 * computed on the RestoExecutor. They check when an update is full or incremental, how a deleted
 * entity appears, how flushed-only updates for front clients work, how waiting for data ends, and
 * which classes a client gets. The @After method stops whichever runtime the test left running.
 */
package resto.back.cache;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import resto.ClientTypes;
import resto.Fixtures;
import resto.Fixtures.Customer;
import resto.Fixtures.Order;
import resto.Fixtures.SpecialOrder;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.DataClass;
import resto.db.EntitiesUpdateItem;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.server.RuntimeContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AemUpdateManagerTest {
    /**
     * Every update in these tests is requested for Order only.
     */
    private static final List<Class<? extends PersistedEntity>> ORDERS = Collections.singletonList(Order.class);

    /** Has no loader, so no client gets it. */
    @DataClass
    public static class Excluded extends PersistedEntity {
    }

    /**
     * Assigned by each test and stopped in stop, so every test must start a runtime into it.
     */
    private RuntimeManager runtimeManager;

    @After
    public void stop() {
        runtimeManager.stop();
    }

    private static AemUpdateManager updateManager() {
        return RestoServiceLocator.get(AemUpdateManager.class);
    }

    private static EntitiesUpdate update(int fromRevision, String clientType, boolean raw) {
        // The update is computed inside RestoExecutor.call, not on the test thread. With raw set,
        // items carry the entity instance instead of XML, as the assertSame below shows.
        return RestoServiceLocator.get(RestoExecutor.class).call(() -> updateManager().getUpdate(fromRevision, ORDERS, clientType, raw));
    }

    private static Map<Guid, EntitiesUpdateItem> items(EntitiesUpdate update) {
        // Keyed by entity id; if an id repeats, the merge function keeps the later item instead of
        // letting toMap throw on the duplicate key.
        return update.getItems().stream().collect(Collectors.toMap(EntitiesUpdateItem::getId, item -> item, (a, b) -> b));
    }

    @Test
    public void updateIsFullBeforeTheCachesAndIncrementalAfter() {
        // Turns on raw-entities-update-allowed for this run, which the raw request below relies
        // on.
        runtimeManager = Fixtures.start(true, "raw-entities-update-allowed", "true");
        Order first = Fixtures.order("first");
        int firstRevision = Fixtures.commit(first);
        Order second = Fixtures.order("second");
        int secondRevision = Fixtures.commit(second);

        // From the first commit's revision only the second order is new, so the update is
        // incremental, ends at the second revision and holds just that item.
        EntitiesUpdate committed = update(firstRevision, "BACK", false);
        assertFalse(committed.isFullUpdate());
        assertEquals(secondRevision, committed.getRevision());
        assertEquals(Collections.singleton(second.getId()), items(committed).keySet());
        assertTrue(items(committed).get(second.getId()).getXml().contains("<name>second</name>"));
        // A raw update hands back the very instance that was committed.
        assertSame(second, items(update(firstRevision, "BACK", true)).get(second.getId()).getEntity());

        // Revision -1 comes before anything cached, so both orders come back in a full update.
        EntitiesUpdate full = update(-1, "BACK", false);
        assertTrue(full.isFullUpdate());
        assertTrue(items(full).keySet().containsAll(Arrays.asList(first.getId(), second.getId())));

        // Deleting inside a cache transaction makes the next update from secondRevision carry the
        // first order as deleted.
        Fixtures.cache().callTransacted(() -> {
            Fixtures.cache().delete(first);
            return null;
        });
        assertTrue(items(update(secondRevision, "BACK", false)).get(first.getId()).isDeleted());

        // After a restart the deletion still shows, now with no XML for the removed entity.
        runtimeManager.stop();
        runtimeManager = Fixtures.start(true);
        EntitiesUpdateItem deletedBeforeStart = items(update(secondRevision, "BACK", false)).get(first.getId());
        assertTrue(deletedBeforeStart.isDeleted());
        assertNull(deletedBeforeStart.getXml());
    }

    @Test
    public void updateIsFullOnceTheCacheDroppedTheRevision() {
        // The limit goes into the overrides before start reads it and is removed straight after,
        // so later starts don't get it while this runtime keeps its value.
        RuntimeContext.getRuntimeContext().getOverrideProperties().setProperty("entities-max-cached-revisions", "2");
        runtimeManager = Fixtures.start(true);
        RuntimeContext.getRuntimeContext().getOverrideProperties().remove("entities-max-cached-revisions");
        int revision = Fixtures.commit(Fixtures.order("one"));
        Fixtures.commit(Fixtures.order("two"));
        // Say "one" commits at revision 5, "two" at 6 and "three" at 7. With two revisions cached,
        // the cache keeps 6 and 7 after the third commit. An update from 4 would need revision 5
        // as well, so it turns full, while one from 5 needs only 6 and 7 and stays incremental.
        assertFalse(update(revision - 1, "BACK", false).isFullUpdate());
        Fixtures.commit(Fixtures.order("three"));
        assertTrue(update(revision - 1, "BACK", false).isFullUpdate());
        assertFalse(update(revision, "BACK", false).isFullUpdate());
    }

    @Test
    public void frontClientGetsTheFlushedCacheWhenEnabled() {
        runtimeManager = Fixtures.start(true);
        // Without the property, a front client is not limited to flushed data.
        int revision = Fixtures.commit(Fixtures.order("before"));
        assertFalse(updateManager().isOnlyFlushedUpdate(revision, ClientTypes.FRONT));
        runtimeManager.stop();

        // Set before the restart so that start reads it.
        RuntimeContext.getRuntimeContext().getOverrideProperties().setProperty("send-flushed-update-to-front", "true");
        runtimeManager = Fixtures.start(true);
        Order order = Fixtures.order("flushed");
        Fixtures.commit(order);
        // Only the front client reading from the earlier revision gets the flushed-only update; a
        // BACK client does not. The update holds exactly the order committed after the restart and
        // ends at revision + 1.
        assertTrue(updateManager().isOnlyFlushedUpdate(revision, ClientTypes.FRONT));
        assertFalse(updateManager().isOnlyFlushedUpdate(revision, "BACK"));
        EntitiesUpdate flushed = update(revision, ClientTypes.FRONT, false);
        assertEquals(Collections.singleton(order.getId()), items(flushed).keySet());
        assertEquals(revision + 1, flushed.getRevision());
        RuntimeContext.getRuntimeContext().getOverrideProperties().remove("send-flushed-update-to-front");
    }

    @Test
    public void waitForDataWakesOnACommitOrEndsAtTheTimeout() throws Exception {
        runtimeManager = Fixtures.start(true);
        int revision = Fixtures.commit(Fixtures.order("start"));
        long begin = System.currentTimeMillis();
        // With no commit after revision, the wait lasts its full 300 ms timeout.
        updateManager().waitForData("BACK", revision, 300, false);
        assertTrue(System.currentTimeMillis() - begin >= 300);

        // Commits after 200 ms, so the second wait should end long before its 10 s timeout; the 5
        // s bound checks that it did not run out.
        Thread committer = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            Fixtures.commit(Fixtures.order("later"));
        });
        committer.start();
        begin = System.currentTimeMillis();
        updateManager().waitForData("BACK", revision, 10000, false);
        assertTrue(System.currentTimeMillis() - begin < 5000);
        // join makes sure the commit has finished before stop runs.
        committer.join();
    }

    @Test
    public void lastRevisionsFollowTheFlushes() {
        runtimeManager = Fixtures.start(true);
        int start = Fixtures.cache().getRevision();
        int revision = Fixtures.commit(Fixtures.order("counted"));
        List<Class<?>> classes = Arrays.asList(Order.class, Customer.class);
        // Only Order got a commit after start, so the map holds Order with its new revision and
        // leaves out Customer. From that revision on nothing is newer, so the map is empty.
        assertEquals(Collections.singletonMap(Order.class, revision), updateManager().getFilteredLastRevisions(start, classes));
        assertEquals(Collections.emptyMap(), updateManager().getFilteredLastRevisions(revision, classes));
    }

    @Test
    public void classesForAClientComeFromTheLoadersThatUpdateIt() {
        runtimeManager = Fixtures.start(true);
        Context context = updateManager().getContext();
        // Order, its subclass SpecialOrder and Customer are included for BACK.
        Collection<Class<? extends PersistedEntity>> included = context.getIncludedTypesForClient("BACK");
        assertTrue(included.containsAll(Arrays.asList(Order.class, SpecialOrder.class, Customer.class)));
        // Filtering keeps the input order and drops Excluded, which has no loader.
        assertEquals(Arrays.asList(SpecialOrder.class, Customer.class),
                context.filterClassesForClient(Arrays.asList(SpecialOrder.class, Excluded.class, Customer.class), "BACK"));
        // A subclass maps to its root class, Order.
        assertEquals(Order.class, context.getRootClass(SpecialOrder.class));
    }
}
