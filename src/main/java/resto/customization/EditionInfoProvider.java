/*
 * Answers whether this server runs the chain edition, comparing the server-edition setting with
 * "chain" ignoring case; the setting is read again on every call.
 */
package resto.customization;

import resto.core.RestoCoreProperties;

/**
 * Tells which edition this server runs, from the "server-edition" setting.
 */
public class EditionInfoProvider {
    public static final String CHAIN = "chain";

    private final RestoCoreProperties properties;

    public EditionInfoProvider(RestoCoreProperties properties) {
        this.properties = properties;
    }

    public boolean isCurrentEditionChain() {
        return CHAIN.equalsIgnoreCase(properties.getServerEdition());
    }
}
