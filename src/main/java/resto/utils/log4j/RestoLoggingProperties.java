/*
 * Gives read-only access to the logging settings as a subset of the server properties.
 * MockRestoLoggingProperties implements it with in-memory fields and setters.
 */
package resto.utils.log4j;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoPropertiesSubset;

@SuppressWarnings("UnusedDeclaration")
public interface RestoLoggingProperties extends RestoPropertiesSubset {
    /**
     * Implementations must not return null; the in-memory one defaults to "NEVER".
     */
    @NotNull
    String getStopConsoleLoggingMode();

    boolean isLogRateLimitsEnabled();

    int getLogRateLimitFileSpeed();

    int getLogRateLimitFileSizeThresholdMib();

    boolean isLogCompressionEnabled();

    int getLogCompressionLevel();

    @NotNull
    List<String> getHourlyRotatedLogs();

    int getMaxLogFileAgeDays();

    int getMaxTraceLogFileAgeDays();

    @NotNull
    Set<String> getTraceLogsEnabled();

    @NotNull
    Set<String> getFilteredLogMethods();

    int getStartupLogMaxArchiveCount();

    boolean isStartupJvmCrashLogEnabled();

    @NotNull
    String getStartupJvmCrashLogFormat();
}
