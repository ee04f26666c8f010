package resto.db;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import resto.Fixtures;
import resto.Fixtures.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class AsyncEntityManagerTest {
    @ClassRule
    public static final ExternalResource SERVER = Fixtures.server(true);


    @Test
    public void transactionSeesItsChangesAndAThrowDiscardsThem() {
        AsyncEntityManager cache = Fixtures.cache();
        Order kept = Fixtures.order("kept");
        int revision = Fixtures.commit(kept);
        Order dropped = Fixtures.order("dropped");
        try {
            cache.callTransacted(() -> {
                cache.save(dropped);
                cache.delete(kept);
                assertSame(dropped, cache.get(Order.class, dropped.getId()));
                assertNull(cache.get(Order.class, kept.getId()));
                throw new IllegalStateException("rolled back");
            });
            fail("no throw");
        } catch (IllegalStateException expected) {
        }
        assertNull(cache.get(Order.class, dropped.getId()));
        assertSame(kept, cache.get(Order.class, kept.getId()));
        assertEquals(revision, cache.getRevision());
        assertEquals(revision, kept.getRevision());

        try {
            cache.save(dropped);
            fail("saved outside a transaction");
        } catch (IllegalStateException expected) {
        }
    }
}
