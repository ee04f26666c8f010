/*
 * Static helpers that write the current call's stack-trace marker, request token, user id and user
 * login into log4j's MDC under the key constants, so log layouts can print them. A null user value
 * removes its key instead of being stored.
 */
package resto.utils.log4j;

import org.apache.log4j.MDC;

import resto.db.Guid;
import resto.utils.exceptions.StacktraceWrapperException;

/**
 * Puts the facts of the current call into log4j's MDC.
 */
public final class MdcUtils {
    public static final String STACKTRACE_WRAPPER = "stacktraceWrapper";
    public static final String REQUEST_TOKEN = "requestToken";
    public static final String USER_ID = "userId";
    public static final String USER_LOGIN = "userLogin";

    private MdcUtils() {
    }

    public static void putStacktraceWrapper(StacktraceWrapperException wrapper) {
        MDC.put(STACKTRACE_WRAPPER, wrapper);
    }

    /** With append, the token is added to the one already there. */
    public static void putRequestToken(String token, boolean append) {
        Object current = MDC.get(REQUEST_TOKEN);
        // With append, a new token joins the one present: "r1" followed by "r2" gives "r1,r2".
        // Without append, or when nothing is present, the token replaces the value.
        MDC.put(REQUEST_TOKEN, append && current != null ? current + "," + token : token);
    }

    public static void putUserId(Guid userId) {
        put(USER_ID, userId);
    }

    public static void putUserLogin(String userLogin) {
        put(USER_LOGIN, userLogin);
    }

    private static void put(String key, Object value) {
        // Removing the key means no value from an earlier put stays behind for this key.
        if (value == null) {
            MDC.remove(key);
        } else {
            MDC.put(key, value);
        }
    }
}
