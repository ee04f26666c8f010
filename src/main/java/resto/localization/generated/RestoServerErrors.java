/*
 * User-facing server error messages.
 */
package resto.localization.generated;

/**
 * Messages shown to the user. The text is the constant's name with '_' read as a space.
 */
public enum RestoServerErrors {
    Flush_failed_within_given_timeout,
    Service_call_has_been_interrupted;

    public String getText() {
        // Flush_failed_within_given_timeout yields "Flush failed within given timeout", so
        // renaming a constant changes the text shown.
        return name().replace('_', ' ');
    }
}
