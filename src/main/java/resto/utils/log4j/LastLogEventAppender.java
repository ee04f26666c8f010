/*
 * log4j appender that, for each event, asks the supplier for the current service call and stores
 * the event's rendered message on it. Each new event overwrites the previous one, so the call
 * keeps only its latest log line. Events arriving while the supplier returns null are ignored.
 */
package resto.utils.log4j;

import java.util.function.Supplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import resto.rpc.ServiceMethodCallInfo;

/**
 * Each event logged while a service call is current becomes that call's last logging event.
 */
public class LastLogEventAppender extends AppenderSkeleton {
    /**
     * Queried on every event; null means no call is current.
     */
    private final Supplier<ServiceMethodCallInfo> currentCall;

    public LastLogEventAppender(String name, Supplier<ServiceMethodCallInfo> currentCall) {
        this.currentCall = currentCall;
        setName(name);
    }

    @Override
    protected void append(LoggingEvent event) {
        ServiceMethodCallInfo callInfo = currentCall.get();
        if (callInfo != null) {
            callInfo.setLastLoggingEvent(event.getRenderedMessage());
        }
    }

    @Override
    public boolean requiresLayout() {
        // No layout is needed, because only the rendered message is kept, not a formatted line.
        return false;
    }

    @Override
    public void close() {
    }
}
