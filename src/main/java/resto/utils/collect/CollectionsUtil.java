/*
 * Static list filters that build new ArrayLists and leave the input untouched. One drops repeated
 * references; the other keeps only elements of a given type, cast to that type.
 */
package resto.utils.collect;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class CollectionsUtil {
    private CollectionsUtil() {
    }

    /** The list without repeated instances, in the order of first appearance. */
    public static <T> List<T> filterDuplicates(List<T> list) {
        // An identity set compares by reference, so equal but distinct objects all stay: two
        // separate new String("a") instances are both kept, and only a second occurrence of the
        // same instance is dropped.
        Set<T> seen = Sets.newIdentityHashSet();
        List<T> result = new ArrayList<>(list.size());
        for (T item : list) {
            if (seen.add(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** The elements that are instances of the class. */
    public static <S> List<S> filterElementsOfType(Class<S> cls, Collection<?> items) {
        List<S> result = new ArrayList<>();
        for (Object item : items) {
            // Null items are dropped, since isInstance is false for null.
            if (cls.isInstance(item)) {
                result.add(cls.cast(item));
            }
        }
        return result;
    }
}
