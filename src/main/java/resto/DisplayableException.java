/*
 * Carries a user message key, an optional body and an optional error code beside the ordinary
 * exception message. Instances are made through the Builder that message(key) returns: the builder
 * collects body and code, then either formats a separate message for the log or takes a cause.
 */
package resto;

import org.jetbrains.annotations.Nullable;

import resto.localization.generated.RestoServerErrors;

/**
 * An error whose message is meant for the user.
 */
public class DisplayableException extends RestoException {
    private final RestoServerErrors messageKey;
    @Nullable
    private final String messageBody;
    @Nullable
    private final Err code;

    protected DisplayableException(RestoServerErrors messageKey, @Nullable String messageBody, @Nullable Err code,
                                   String message, @Nullable Throwable cause) {
        super(message, cause);
        this.messageKey = messageKey;
        this.messageBody = messageBody;
        this.code = code;
    }

    public static Builder message(RestoServerErrors messageKey) {
        return new Builder(messageKey);
    }

    /** The user text of the key, followed by the body when there is one. */
    protected static String text(RestoServerErrors messageKey, @Nullable String messageBody) {
        // An empty body is treated like null, so the key text stands alone; otherwise the two are
        // joined with a colon, e.g. key text "Not found" and body "Order 7" give "Not found: Order
        // 7".
        return messageBody == null || messageBody.isEmpty() ? messageKey.getText() : messageKey.getText() + ": " + messageBody;
    }

    public RestoServerErrors getMessageKey() {
        return messageKey;
    }

    @Nullable
    public String getMessageBody() {
        return messageBody;
    }

    @Nullable
    public Err getCode() {
        return code;
    }

    public static final class Builder {
        private final RestoServerErrors messageKey;
        private String messageBody;
        private Err code;

        private Builder(RestoServerErrors messageKey) {
            this.messageKey = messageKey;
        }

        public Builder messageBody(String messageBody) {
            this.messageBody = messageBody;
            return this;
        }

        public Builder code(Err code) {
            this.code = code;
            return this;
        }

        /**
         * The formatted string becomes only the exception message and no cause is attached; the
         * user text still comes from the key and body.
         */
        public DisplayableException format(String format, Object... args) {
            return new DisplayableException(messageKey, messageBody, code, String.format(format, args), null);
        }

        public DisplayableException cause(Throwable cause) {
            // With no format given, the exception message is the user text itself, built by
            // text().
            return new DisplayableException(messageKey, messageBody, code, text(messageKey, messageBody), cause);
        }
    }
}
