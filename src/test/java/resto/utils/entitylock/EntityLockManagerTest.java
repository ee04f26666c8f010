/*
 * Checks that EntityLockManager.callRetry reruns a callable while it throws
 * LockAcquisitionException within the timeout, and lets the exception out when the timeout is
 * zero.
 */
package resto.utils.entitylock;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.exception.LockAcquisitionException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class EntityLockManagerTest {
    @Test
    public void retriesLockConflictsUntilTheTimeout() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        int result = new EntityLockManager().callRetry(5000, () -> {
            // The first two calls throw, so a result of 3 shows that two retries happened within
            // the 5000 timeout.
            if (calls.incrementAndGet() < 3) {
                throw new LockAcquisitionException("locked", new SQLException());
            }
            return calls.get();
        });
        assertEquals(3, result);

        try {
            // With a zero timeout the lock exception is expected to reach the caller as the same
            // type.
            new EntityLockManager().callRetry(0, () -> {
                throw new LockAcquisitionException("locked", new SQLException());
            });
            fail("no throw");
        } catch (LockAcquisitionException expected) {
        }
    }
}
