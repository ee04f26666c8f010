/*
 * Formats a request name and its arguments as a single readable string.
 */
package resto.rpc;

import java.util.Map;
import java.util.stream.Collectors;

public final class ArgumentsFormatUtil {
    private ArgumentsFormatUtil() {
    }

    /** E.g. "Orders.get(a=1, b=x)". */
    public static String formatArguments(String requestName, Map<String, Object> arguments) {
        // Entries appear in the map's iteration order, and an empty map gives "name()".
        return arguments.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", ", requestName + "(", ")"));
    }
}
