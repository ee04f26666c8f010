/*
 * Splits large collections of values into chunks of at most MAX_PART_SIZE, so each query stays
 * within one IN list, and concatenates the partial results.
 */
package resto.db.hibernate;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class PropertyUtil {
    /** The most values one SQL IN takes. */
    public static final int MAX_PART_SIZE = 1000;

    private PropertyUtil() {
    }

    /**
     * Calls part for the values in parts of at most MAX_PART_SIZE and returns all the results;
     * null values make one call with null.
     */
    public static <P, R> Collection<R> split1(@Nullable Collection<P> values, Function<Collection<P>, Collection<R>> part) {
        if (values == null) {
            return part.apply(null);
        }
        List<R> result = new ArrayList<>();
        // Guava partitions in iteration order: 2500 values give calls with 1000, 1000 and 500
        // values, and an empty collection gives no call and an empty result.
        for (List<P> valuesPart : Iterables.partition(values, MAX_PART_SIZE)) {
            result.addAll(part.apply(valuesPart));
        }
        return result;
    }
}
