/*
 * Immutable settings for validating a call's parameters: a name, whether XML names are checked and
 * whether warnings are enabled. Only the warnings flag has a getter; toString shows all three.
 */
package resto.validate;

/**
 * Settings of the validation of a service call's parameters.
 */
public class ValidationContext {
    private final String name;
    private final boolean checkXmlNames;
    private final boolean enableWarnings;

    public ValidationContext(String name, boolean checkXmlNames, boolean enableWarnings) {
        this.name = name;
        this.checkXmlNames = checkXmlNames;
        this.enableWarnings = enableWarnings;
    }

    public boolean isEnableWarnings() {
        return enableWarnings;
    }

    @Override
    public String toString() {
        return String.format("ValidationContext{name=%s, checkXmlNames=%b, enableWarnings=%b}", name, checkXmlNames, enableWarnings);
    }
}
