/*
 * Formats a class's simple name with an entity count and an item count for logs and messages.
 */
package resto.core;

public final class EntityUtil {
    private EntityUtil() {
    }

    /** E.g. "Order x 3 (7 items)". */
    public static String toStringEntitiesCount(Class<?> cls, int count, int itemsCount) {
        return String.format("%s x %d (%d items)", cls.getSimpleName(), count, itemsCount);
    }
}
