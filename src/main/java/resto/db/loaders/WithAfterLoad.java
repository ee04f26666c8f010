/*
 * An optional post-load hook: the static helpers call afterLoad on an object, or on each element
 * of a collection, only when it implements the interface, and skip nulls.
 */
package resto.db.loaders;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public interface WithAfterLoad {
    public void afterLoad();

    static void afterLoad(@Nullable Object obj) {
        if (obj instanceof WithAfterLoad) {
            ((WithAfterLoad)obj).afterLoad();
        }
    }

    static void afterLoad(@Nullable Collection<?> objs) {
        if (objs != null) {
            for (Object obj : objs) {
                afterLoad(obj);
            }
        }
    }
}
