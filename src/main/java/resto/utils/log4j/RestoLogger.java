/*
 * Wraps a log4j Logger named after the class that calls getLogger. The plain methods pass messages
 * straight through. The warn, error, debug and trace fields format with String.format only when
 * their level is enabled, so formatting costs nothing for lines that aren't written. Each
 * RestoLogger builds its own LevelLogger instances, and they all share its logger.
 */
package resto.utils.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The server's logger over log4j. The fields warn, error, debug and trace log formatted messages
 * at their level.
 */
public class RestoLogger {
    private final Logger logger;

    public final LevelLogger warn;
    public final LevelLogger error;
    public final LevelLogger debug;
    public final LevelLogger trace;

    private RestoLogger(Logger logger) {
        this.logger = logger;
        warn = new LevelLogger(Level.WARN);
        error = new LevelLogger(Level.ERROR);
        debug = new LevelLogger(Level.DEBUG);
        trace = new LevelLogger(Level.TRACE);
    }

    /** The logger of the calling class. */
    public static RestoLogger getLogger() {
        // getCallerClass gives the class that called getLogger: the LOG field of EntityLockManager
        // gets the logger named resto.utils.entitylock.EntityLockManager.
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return new RestoLogger(Logger.getLogger(caller));
    }

    public void info(String message) {
        logger.info(message);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void trace(String message) {
        logger.trace(message);
    }

    public void warn(String message, Throwable e) {
        logger.warn(message, e);
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    /**
     * Inner, non-static class, so every instance logs through the enclosing RestoLogger's logger
     * at its fixed level.
     */
    public class LevelLogger {
        private final Level level;

        private LevelLogger(Level level) {
            this.level = level;
        }

        public void format(String format, Object... args) {
            // The level check comes first so that String.format, and the arguments' toString, run
            // only for lines that are written.
            if (logger.isEnabledFor(level)) {
                logger.log(level, String.format(format, args));
            }
        }

        public void format(Throwable e, String format, Object... args) {
            if (logger.isEnabledFor(level)) {
                logger.log(level, String.format(format, args), e);
            }
        }

        /**
         * Logs the throwable with its own message as the text; that message can be null, and log4j
         * itself drops the event when the level is off.
         */
        public void stacktrace(Throwable e) {
            logger.log(level, e.getMessage(), e);
        }
    }
}
