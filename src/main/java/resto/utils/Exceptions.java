/*
 * Static factories that return, not throw, IllegalArgumentException and IllegalStateException with
 * messages built by String.format, so call sites read throw Exceptions.illegalState(...).
 */
package resto.utils;

/**
 * Builds the standard exceptions with formatted messages, for the caller to throw.
 */
public final class Exceptions {
    private Exceptions() {
    }

    public static IllegalArgumentException illegalArgument() {
        return new IllegalArgumentException();
    }

    /**
     * If the format doesn't match the arguments, String.format throws an IllegalFormatException
     * and no exception is built.
     */
    public static IllegalArgumentException illegalArgument(String format, Object... args) {
        return new IllegalArgumentException(String.format(format, args));
    }

    public static IllegalStateException illegalState(String format, Object... args) {
        return new IllegalStateException(String.format(format, args));
    }
}
