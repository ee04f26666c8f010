/*
 * Immutable date range used as an IntervalCriteria over Date. The lower and upper bounds are the
 * from and to dates, and null on either side leaves that side open.
 */
package resto.utils;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.index.IntervalCriteria;

/**
 * A date interval; either bound may be null (open).
 */
public class DateInterval implements IntervalCriteria<Date> {
    /**
     * The Date objects are kept as passed, so a caller who changes one afterwards changes the
     * interval.
     */
    @Nullable
    private final Date dateFrom;
    @Nullable
    private final Date dateTo;

    public DateInterval(@Nullable Date dateFrom, @Nullable Date dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    @Nullable
    public Date getDateFrom() {
        return dateFrom;
    }

    @Nullable
    public Date getDateTo() {
        return dateTo;
    }

    @Override
    public Date getLowerBound() {
        return getDateFrom();
    }

    @Override
    public Date getUpperBound() {
        return getDateTo();
    }

    @Override
    public String toString() {
        // A null bound prints as the word null, so an open start gives [null .. <date>].
        return "[" + dateFrom + " .. " + dateTo + "]";
    }
}
