/*
 * Deadline fixed once from the wall clock; callers poll occured and sleep with waitOn between
 * checks.
 */
package resto.utils;

/**
 * A deadline counted from the moment of creation.
 */
public class Timeout {
    private final long deadlineMillis;

    public Timeout(long timeoutMillis) {
        // Computed once, so a Timeout can't be restarted, and a zero or negative timeout has
        // already occurred.
        this.deadlineMillis = System.currentTimeMillis() + timeoutMillis;
    }

    /**
     * Waits on the monitor, which the caller holds, for what is left of the time but at most
     * maxSleepMs.
     */
    public void waitOn(Object monitor, long maxSleepMs) throws InterruptedException {
        long left = deadlineMillis - System.currentTimeMillis();
        // Skipping the wait when no time is left matters, because Object.wait(0) would wait with
        // no limit.
        if (left > 0) {
            monitor.wait(Math.min(left, maxSleepMs));
        }
    }

    public boolean occured() {
        return System.currentTimeMillis() >= deadlineMillis;
    }
}
