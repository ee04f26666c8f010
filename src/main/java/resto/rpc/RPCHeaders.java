/*
 * Maps each header constant to its X-Resto-prefixed HTTP header name, which getName returns. Two
 * constants name the front logged-in user under different strings, one of them deprecated.
 */
package resto.rpc;

import resto.db.DataClass;

@DataClass
public enum RPCHeaders {
    LOGIN("X-Resto-LoginName"),
    PASSWORD_HASH("X-Resto-PasswordHash"),
    BACK_VERSION("X-Resto-BackVersion"),
    PROTOCOL_VERSION("X-Resto-Protocol-Version"),
    PROTOCOL_CHANGES("X-Resto-Protocol-Changes"),
    GUID_EXPLAIN("X-Resto-Guid-Explain"),
    EDITION("X-Resto-ServerEdition"),
    TERMINAL_ID("X-Resto-TerminalId"),
    TERMINAL_TOKEN("X-Resto-TerminalToken"),
    AUTH_TYPE("X-Resto-AuthType"),
    AUTH_RESULT("X-Resto-AuthResult"),
    @Deprecated FRONT_LOGINED_USER_ID("X-Resto-FrontLoginedUserId"), // по новым принципам нейминга заголовков подобного рода, следует именовать LOGGED_IN
    /**
     * Its string differs from the deprecated constant's, so a reader of one name does not see
     * values sent under the other.
     */
    FRONT_LOGGED_IN_USER_ID("X-Resto-FrontLoggedInUserId"),

    CORRELATION_ID("X-Resto-CorrelationId"),

    LICENSE_HASH("X-Resto-License-Hash"),
    RESTRICTIONS_STATE_HASH("X-Resto-RestrictionsState-Hash"),
    /** Заголовок для идентификаторов подключений по лицензиям, по которым получена информация об ограничениях */
    OBTAINED_LICENSE_CONNECTIONS_IDS("X-Resto-ConnectionTokens");

    /**
     * Set once by the constructor from the constant's declaration.
     */
    private String name;

    private RPCHeaders(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
