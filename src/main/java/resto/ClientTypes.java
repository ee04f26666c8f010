/*
 * Holds the front client's type name and tells whether a given client type is it; a null client
 * type counts as not the front, since equals is called on the constant.
 */
package resto;

/**
 * Types of the clients that call the server.
 */
public final class ClientTypes {
    /** The front client. */
    public static final String FRONT = "SIXBIT_FRONT";

    private ClientTypes() {
    }

    public static boolean isFront(String clientType) {
        return FRONT.equals(clientType);
    }
}
