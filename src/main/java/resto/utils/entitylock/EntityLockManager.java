/*
 * Retries a unit of database work whenever it fails with one of Hibernate's lock-conflict
 * exceptions. It pauses between tries until the work succeeds or the timeout has passed. Any other
 * exception from the callable passes straight through on the first try.
 */
package resto.utils.entitylock;

import java.util.concurrent.Callable;

import org.hibernate.PessimisticLockException;
import org.hibernate.StaleObjectStateException;
import org.hibernate.exception.LockAcquisitionException;

import resto.utils.Timeout;
import resto.utils.log4j.RestoLogger;

/**
 * Runs database work again while it fails on a lock conflict.
 */
public class EntityLockManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Fixed pause between attempts, so a 1000 ms timeout allows at most about twenty retries,
     * fewer when the work itself takes time.
     */
    private static final long RETRY_PAUSE_MS = 50;

    /**
     * Calls the callable until it ends without a lock conflict; a conflict after the timeout is
     * thrown.
     */
    public <T> T callRetry(int timeoutMs, Callable<T> callable) throws Exception {
        Timeout timeout = new Timeout(timeoutMs);
        while (true) {
            try {
                return callable.call();
            } catch (LockAcquisitionException | StaleObjectStateException | PessimisticLockException e) {
                // The deadline is checked only after a failure, so an attempt that starts before
                // the timeout runs to its end, and its conflict is then rethrown unchanged.
                if (timeout.occured()) {
                    throw e;
                }
                LOG.warn.format("Lock conflict, retrying: %s", e);
                Thread.sleep(RETRY_PAUSE_MS);
            }
        }
    }
}
