/*
 * Holds the one process-wide RuntimeContext in an atomic reference, which a caller fills once at
 * startup and the rest of the server reads through getRuntimeContext. Subclasses change the
 * database and class-loading flags and put entries into overrideProperties, which
 * overrideProperties(Properties) then copies onto a caller's properties object.
 * ConsoleRuntimeContext turns background tasks off and sets the startup log archive count to zero,
 * and can also pin the database period to a given start date.
 */
package resto.server;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.Days;
import org.joda.time.LocalDate;

import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

/**
 * Базовый класс для разных контекстов, в которых может запускаться сервер.
 * Для примеров, см. подклассы.
 *
 */
public abstract class RuntimeContext {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Starts empty and moves away from null once; compareAndSet from null means the first context
     * set wins for the life of the process.
     */
    private static final AtomicReference<RuntimeContext> RUNTIME_CONTEXT_REFERENCE = new AtomicReference<>();

    protected boolean usesDatabase = true;
    protected boolean needsLoadDatabase = true;
    protected boolean loadClasses = true;
    /**
     * Filled by subclass constructors; every entry here replaces the value under the same key when
     * overrideProperties(Properties) runs.
     */
    protected Properties overrideProperties = new Properties();

    /**
     * Устанавливает runtime context. Выбрасывает IllegalStateException, если контекст уже был установлен.
     */
    public static void setRuntimeContext(@NotNull RuntimeContext runtimeContext) {
        if (!RUNTIME_CONTEXT_REFERENCE.compareAndSet(null, runtimeContext)) {
            // The compare-and-set failed only because a context is already stored, so this lookup
            // returns it rather than throwing.
            throw Exceptions.illegalState("Context was already set to %s", getRuntimeContext());
        }
    }

    /**
     * Устанавливает runtime context, если он не был установлен.
     * Возвращает выставленный runtime context.
     */
    @NotNull
    public static RuntimeContext setRuntimeContextIfNotSet(@NotNull RuntimeContext runtimeContext) {
        // If a context is already set, the argument is dropped and the stored one is returned, so
        // the result may differ from what was passed.
        RUNTIME_CONTEXT_REFERENCE.compareAndSet(null, runtimeContext);
        return RUNTIME_CONTEXT_REFERENCE.get();
    }

    @NotNull
    public static RuntimeContext getRuntimeContext() {
        // Throws until one of the two setters has run.
        RuntimeContext runtimeContext = RUNTIME_CONTEXT_REFERENCE.get();
        if (runtimeContext == null) {
            throw Exceptions.illegalState("Runtime context is not set");
        }
        return runtimeContext;
    }

    public String getVirtualServerName() {
        return "Catalina/localhost";
    }

    public String getVirtualHostname() {
        return "localhost";
    }

    public String getRestoServerHome() {
        return ".";
    }

    @Nullable
    public File getExplodedPath() {
        return null;
    }

    public @NotNull Map<String, String> getContextProperties() {
        return Collections.emptyMap();
    }

    public void overrideProperties(Properties properties) {
        // The field is null only if a subclass assigns null; the properties object passed in is
        // changed in place.
        if (overrideProperties != null) {
            properties.putAll(overrideProperties);
        }
    }
    /**
     * Empty hook; subclasses may override it to react to a failed startup.
     */
    public void onStartupFailed() {};

    public boolean usesDatabase() {
        return usesDatabase;
    }

    public boolean needsLoadDatabase() {
        return needsLoadDatabase;
    }

    public boolean isLoadClasses() {
        return loadClasses;
    }

    public Properties getOverrideProperties() {
        return overrideProperties;
    }

    public static class ConsoleRuntimeContext extends RuntimeContext {
        public ConsoleRuntimeContext(boolean loadDatabase) {
            // Only the load flag follows the argument; usesDatabase stays true.
            needsLoadDatabase = loadDatabase;
            getOverrideProperties().setProperty("disable-background-tasks", "true");
            getOverrideProperties().setProperty("startup-log-max-archive-count", "0");
        }

        public ConsoleRuntimeContext(boolean loadDatabase, @NotNull LocalDate dbPeriodStart) {
            this(loadDatabase);

            LOG.info("Override period start: " + dbPeriodStart);
            // Counts whole days from the start date to today, so a start ten days back yields 10,
            // and a start date after today yields a negative count.
            Days daysToDbPeriodStart = Days.daysBetween(dbPeriodStart, new LocalDate());
            getOverrideProperties().setProperty("db-period-length-days", String.valueOf(daysToDbPeriodStart.getDays()));
            // Written with the yyyy.MM.dd pattern.
            getOverrideProperties().setProperty("db-period-start", dbPeriodStart.toString("yyyy.MM.dd"));
        }
    }

    public static RuntimeContext createConsoleContext(boolean loadDatabase) {
        return new ConsoleRuntimeContext(loadDatabase);
    }
}
