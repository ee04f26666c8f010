/*
 * Keeps logging settings in plain fields with fixed defaults and hands them back through the
 * RestoLoggingProperties getters, so logging can be configured without loading real server
 * properties. By default, console logging mode is "NEVER", rate limits are off, compression is on
 * at the Deflater default level, lists and sets are empty, and age and archive counts are zero.
 * The JVM crash log is off with format "none". Each setter stores its argument as given and each
 * getter returns the stored reference, so a mutable collection passed in stays shared with the
 * caller.
 */
package resto.utils.log4j;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;

import org.jetbrains.annotations.NotNull;

public class MockRestoLoggingProperties implements RestoLoggingProperties {

    @NotNull
    private String stopConsoleLoggingMode = "NEVER";
    private boolean logRateLimitsEnabled = false;
    /**
     * 64 * 1024 = 65536; it only matters once rate limits are switched on.
     */
    private int logRateLimitFileSpeed = 64 * 1024;
    private int logRateLimitFileSizeThresholdMib = 0;
    private boolean logCompressionEnabled = true;
    /**
     * Deflater.DEFAULT_COMPRESSION is -1, which asks the zip library for its own default level
     * instead of a level from 0 to 9.
     */
    private int logCompressionLevel = Deflater.DEFAULT_COMPRESSION;
    @NotNull
    private List<String> hourlyRotatedLogs = Collections.emptyList();
    private int maxLogFileAgeDays = 0;
    private int maxTraceLogFileAgeDays = 0;
    @NotNull
    private Set<String> traceLogsEnabled = Collections.emptySet();
    @NotNull
    private Set<String> filteredLogMethods = Collections.emptySet();

    /**
     * Zero matches the startup-log-max-archive-count value that ConsoleRuntimeContext writes into
     * its override properties.
     */
    private int startupLogMaxArchiveCount = 0;
    private boolean startupJvmCrashLogEnabled = false;
    @NotNull
    private String startupJvmCrashLogFormat = "none";

    @Override
    public @NotNull String getStopConsoleLoggingMode() {
        return stopConsoleLoggingMode;
    }

    public void setStopConsoleLoggingMode(@NotNull String stopConsoleLoggingMode) {
        // Stored without any check; the non-null contract rests only on the annotation.
        this.stopConsoleLoggingMode = stopConsoleLoggingMode;
    }

    @Override
    public boolean isLogRateLimitsEnabled() {
        return logRateLimitsEnabled;
    }

    public void setLogRateLimitsEnabled(boolean logRateLimitsEnabled) {
        this.logRateLimitsEnabled = logRateLimitsEnabled;
    }

    @Override
    public int getLogRateLimitFileSpeed() {
        return logRateLimitFileSpeed;
    }

    public void setLogRateLimitFileSpeed(int logRateLimitFileSpeed) {
        this.logRateLimitFileSpeed = logRateLimitFileSpeed;
    }

    @Override
    public int getLogRateLimitFileSizeThresholdMib() {
        return logRateLimitFileSizeThresholdMib;
    }

    public void setLogRateLimitFileSizeThresholdMib(int logRateLimitFileSizeThresholdMib) {
        this.logRateLimitFileSizeThresholdMib = logRateLimitFileSizeThresholdMib;
    }

    @Override
    public boolean isLogCompressionEnabled() {
        return logCompressionEnabled;
    }

    public void setLogCompressionEnabled(boolean logCompressionEnabled) {
        this.logCompressionEnabled = logCompressionEnabled;
    }

    @Override
    public int getLogCompressionLevel() {
        return logCompressionLevel;
    }

    public void setLogCompressionLevel(int logCompressionLevel) {
        this.logCompressionLevel = logCompressionLevel;
    }

    @Override
    public @NotNull List<String> getHourlyRotatedLogs() {
        return hourlyRotatedLogs;
    }

    public void setHourlyRotatedLogs(@NotNull List<String> hourlyRotatedLogs) {
        // Keeps the caller's list itself, so later changes to that list show through
        // getHourlyRotatedLogs.
        this.hourlyRotatedLogs = hourlyRotatedLogs;
    }

    @Override
    public int getMaxLogFileAgeDays() {
        return maxLogFileAgeDays;
    }

    public void setMaxLogFileAgeDays(int maxLogFileAgeDays) {
        this.maxLogFileAgeDays = maxLogFileAgeDays;
    }

    @Override
    public int getMaxTraceLogFileAgeDays() {
        return maxTraceLogFileAgeDays;
    }

    public void setMaxTraceLogFileAgeDays(int maxTraceLogFileAgeDays) {
        this.maxTraceLogFileAgeDays = maxTraceLogFileAgeDays;
    }

    @Override
    public @NotNull Set<String> getTraceLogsEnabled() {
        return traceLogsEnabled;
    }

    public void setTraceLogsEnabled(@NotNull Set<String> traceLogsEnabled) {
        // Keeps the caller's set itself, not a copy.
        this.traceLogsEnabled = traceLogsEnabled;
    }

    @Override
    public @NotNull Set<String> getFilteredLogMethods() {
        return filteredLogMethods;
    }

    public void setFilteredLogMethods(@NotNull Set<String> filteredLogMethods) {
        this.filteredLogMethods = filteredLogMethods;
    }

    @Override
    public int getStartupLogMaxArchiveCount() {
        return startupLogMaxArchiveCount;
    }

    public void setStartupLogMaxArchiveCount(int startupLogMaxArchiveCount) {
        this.startupLogMaxArchiveCount = startupLogMaxArchiveCount;
    }

    @Override
    public boolean isStartupJvmCrashLogEnabled() {
        return startupJvmCrashLogEnabled;
    }

    public void setStartupJvmCrashLogEnabled(boolean startupJvmCrashLogEnabled) {
        this.startupJvmCrashLogEnabled = startupJvmCrashLogEnabled;
    }

    @Override
    public @NotNull String getStartupJvmCrashLogFormat() {
        return startupJvmCrashLogFormat;
    }

    public void setStartupJvmCrashLogFormat(@NotNull String startupJvmCrashLogFormat) {
        this.startupJvmCrashLogFormat = startupJvmCrashLogFormat;
    }
}
