/*
 * Single-constant enum whose logger writes one line when a call starts and one when it ends. The
 * start is logged at info; the end goes at info on success or at warn on failure. Callers invoke
 * logStart as the call begins and logCompletion once it returns, passing its outcome, duration and
 * statistics.
 */
package resto.utils.log4j;

import java.util.Date;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Writes one access-log line when a call starts and one when it ends.
 */
public enum AccessLogger {
    SERVICE_METHOD_CALLER;

    /**
     * For the one constant the category is access.SERVICE_METHOD_CALLER.
     */
    private final Logger logger = Logger.getLogger("access." + name());

    public void logStart(@Nullable HttpServletRequest request, String requestName, String arguments, Date beginDate) {
        if (logger.isInfoEnabled()) {
            // %tT prints the start as hours, minutes and seconds, giving lines such as "start
            // getOrders from <address> at 14:03:07 <arguments>".
            logger.info(String.format("start %s%s at %tT %s", requestName, from(request), beginDate, arguments));
        }
    }

    public void logCompletion(@Nullable HttpServletRequest request, @Nullable Throwable error, @Nullable Object result,
                              String requestName, Supplier<String> arguments, Date beginDate, double durationMs,
                              Object statistic) {
        // Failures are always passed to warn. On success, the arguments supplier and the result's
        // toString are only evaluated when info is enabled.
        if (error != null) {
            logger.warn(String.format("failed %s%s started at %tT in %.2fms %s: %s; %s", requestName, from(request),
                    beginDate, durationMs, arguments.get(), error, statistic));
        } else if (logger.isInfoEnabled()) {
            logger.info(String.format("done %s%s started at %tT in %.2fms %s%s; %s", requestName, from(request),
                    beginDate, durationMs, arguments.get(), result == null ? "" : " -> " + result, statistic));
        }
    }

    private static String from(@Nullable HttpServletRequest request) {
        // Without a request the from part is empty; with one, it adds " from " and the remote
        // address.
        return request == null ? "" : " from " + request.getRemoteAddr();
    }
}
