/*
 * Marks the calling thread as inside the cache context while a callable runs, counting the nesting
 * depth per thread; checked exceptions come out unchecked through RestoException.rethrow.
 */
package resto.core;

import java.util.concurrent.Callable;

import resto.RestoException;
import resto.utils.Exceptions;

/**
 * The context in which the entity cache is used. A call runs on the calling thread, marked as
 * inside the context; calls may nest.
 */
public class RestoExecutor {
    private final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);

    public <T> T call(Callable<T> callable) {
        depth.set(depth.get() + 1);
        try {
            return callable.call();
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        } finally {
            // Decremented in finally, so the depth returns to its earlier value even after a
            // throw, and isInsideContext turns false only when the outermost call ends.
            depth.set(depth.get() - 1);
        }
    }

    public boolean isInsideContext() {
        return depth.get() > 0;
    }

    public void assertInsideContext() {
        if (!isInsideContext()) {
            throw Exceptions.illegalState("Not inside RestoExecutor context: %s", Thread.currentThread());
        }
    }
}
