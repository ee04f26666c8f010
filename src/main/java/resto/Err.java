/*
 * Lists the error codes that a DisplayableException can carry beside its message.
 */
package resto;

/**
 * Error codes shown to the user beside the message.
 */
public enum Err {
    RMS_43751_1
}
