/*
 * Marks a service call cut short from another thread, keeping whether it is only a warning and
 * which thread was interrupted; its user text is built from the key and body like that of any
 * DisplayableException.
 */
package resto.core;

import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.localization.generated.RestoServerErrors;

/**
 * A service call that another thread interrupted.
 */
public class InterruptedServiceCallException extends DisplayableException {
    private final boolean warning;
    @Nullable
    private final Thread interruptedThread;

    public InterruptedServiceCallException(boolean warning, @Nullable Thread killer, @Nullable Thread interruptedThread,
                                           @Nullable Throwable cause, RestoServerErrors message, @Nullable String body) {
        // No error code is set, and the exception message is the user text.
        super(message, body, null, text(message, body), cause);
        this.warning = warning;
        this.interruptedThread = interruptedThread;
    }

    public boolean isWarning() {
        return warning;
    }

    @Nullable
    public Thread getInterruptedThread() {
        return interruptedThread;
    }
}
