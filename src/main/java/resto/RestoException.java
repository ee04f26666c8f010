/*
 * Defines the server's unchecked exception, with shortcuts for building it from a format, or from
 * a format plus a cause through Wrapper. It also turns any throwable into something that can be
 * thrown without a throws clause.
 */
package resto;

import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;

/**
 * The server's unchecked exception.
 */
public class RestoException extends RuntimeException {

    public RestoException(String message) {
        super(message);
    }

    public RestoException(String message, Throwable cause) {
        super(message, cause);
    }

    public static RestoException format(String format, Object... args) {
        return new RestoException(String.format(format, args));
    }

    /**
     * Returns the throwable as an unchecked exception to throw: a RuntimeException as it is, the
     * target of an InvocationTargetException, anything else wrapped. An InterruptedException sets
     * the thread's interrupt flag again.
     */
    @NotNull
    public static RuntimeException rethrow(@NotNull Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        // Unwraps reflection's wrapper recursively so the target's own type reaches the caller; an
        // InvocationTargetException with no cause falls through and is wrapped.
        if (e instanceof InvocationTargetException && e.getCause() != null) {
            return rethrow(e.getCause());
        }
        if (e instanceof InterruptedException) {
            // Catching InterruptedException clears the thread's interrupt flag, so the flag is set
            // again before wrapping to let callers further up still see the interruption.
            Thread.currentThread().interrupt();
        }
        // The message is the cause's toString, so the wrapped class name and its message both show
        // in logs.
        return new RestoException(e.toString(), e);
    }

    public static Wrapper wrap(@NotNull Throwable cause) {
        return new Wrapper(cause);
    }

    /** Builds a RestoException with the given cause. */
    public static final class Wrapper {
        private final Throwable cause;

        private Wrapper(Throwable cause) {
            this.cause = cause;
        }

        public RestoException format(String format, Object... args) {
            return new RestoException(String.format(format, args), cause);
        }
    }
}
