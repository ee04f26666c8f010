/*
 * Exception that is created, not thrown, so its stack trace records where getInstance was called.
 * MdcUtils stores it so that later log output can point back to where the call began.
 */
package resto.utils.exceptions;

/**
 * Its stack trace marks where a call began, for error logs written later.
 */
public class StacktraceWrapperException extends Exception {
    private StacktraceWrapperException(String message) {
        super(message);
    }

    public static StacktraceWrapperException getInstance(String name) {
        return new StacktraceWrapperException("Call " + name + " started here");
    }
}
