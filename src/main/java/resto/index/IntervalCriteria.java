/*
 * Describes a possibly open interval by two nullable bounds and tests whether a date lies within
 * it.
 */
package resto.index;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * An interval; a null bound is open.
 */
public interface IntervalCriteria<T extends Comparable> {
    @Nullable
    T getLowerBound();

    @Nullable
    T getUpperBound();

    /**
     * A null criteria contains every date; the bounds are inclusive.
     */
    static boolean contains(@Nullable IntervalCriteria<Date> criteria, Date date) {
        if (criteria == null) {
            return true;
        }
        Date from = criteria.getLowerBound();
        Date to = criteria.getUpperBound();
        // Both ends are inclusive, so a date equal to either bound is contained.
        return (from == null || !date.before(from)) && (to == null || !date.after(to));
    }
}
