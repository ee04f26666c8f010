/*
 * Accumulates timing figures for one service call, reached through the statistic that the caller
 * keeps as current on the thread.
 */
package resto.rpc;

/**
 * Figures of one service call.
 */
public class ServiceMethodCallStatistic {
    private long deserializationTimeMs;

    /** Adds to the statistic of the call current on this thread, if any. */
    public static void logDeserializationTime(long timeMs) {
        // Outside a service call there is no statistic, and the time is dropped.
        ServiceMethodCallStatistic statistic = ServiceMethodCaller.getCurrentCallInfoStatistics();
        if (statistic != null) {
            statistic.deserializationTimeMs += timeMs;
        }
    }

    @Override
    public String toString() {
        return "deserialization = " + deserializationTimeMs + "ms";
    }
}
