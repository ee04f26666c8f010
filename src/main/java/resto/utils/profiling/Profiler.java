/*
 * Thread-safe call counter. begin returns a nanoTime start, end adds one call and the elapsed time
 * through atomic counters, and toString reports both. Each begin should be matched by one end with
 * its value.
 */
package resto.utils.profiling;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts calls and their total time.
 */
public class Profiler {
    private final String name;
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong totalNanos = new AtomicLong();

    public Profiler(String name) {
        this.name = name;
    }

    /** Returns the start, for {@link #end}. */
    public long begin() {
        return System.nanoTime();
    }

    public void end(long start) {
        count.incrementAndGet();
        totalNanos.addAndGet(System.nanoTime() - start);
    }

    @Override
    public String toString() {
        // The total is printed in milliseconds: 3 calls totalling 4_500_000 ns print as "name: 3
        // calls, 4.50ms".
        return String.format("%s: %d calls, %.2fms", name, count.get(), totalNanos.get() / 1_000_000.0);
    }
}
