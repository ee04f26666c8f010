/*
 * Loads cached entities that carry a date and filters them by a date interval in two places: in
 * the database query and in memory. createFilterCriterion ANDs the base criterion with a range on
 * dateProperty unless loadAll is set. isInInterval applies dateFunction to an entity and counts a
 * null date as inside any interval. Clients of any type are never updated by this loader.
 */
package resto.db.loaders;

import com.google.common.base.Function;

import java.util.Date;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;

public class TimestampedEntityLoader<T extends CachedEntity> extends HibernateEntityLoader<T> {
    /**
     * dateProperty builds the query-side restriction; dateFunction reads the date from an entity
     * already loaded.
     */
    protected ComparableProperty<Date> dateProperty;
    protected Function<? super T, Date> dateFunction;
    protected boolean inclusive;
    /**
     * When true, createFilterCriterion leaves out the date range altogether.
     */
    protected boolean loadAll;


    public Function<? super T, Date> getDateFunction() {
        return dateFunction;
    }


    protected TimestampedEntityLoader(@NotNull Class<? super T> rootClass, @NotNull ComparableProperty<Date> dateProperty,
                                      @NotNull Function<? super T, Date> dateFunction, boolean inclusive, boolean loadAll) {
        super(rootClass);

        this.dateProperty = dateProperty;
        this.dateFunction = dateFunction;
        this.inclusive = inclusive;
        this.loadAll = loadAll;
    }

    @Override
    public boolean isUpdateClientsOfType(String clientType) {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    public boolean isLoadAll() {
        return loadAll;
    }

    @Override
    public boolean isInInterval(T entity, IntervalCriteria<Date> dateInterval) {
        Date date = dateFunction.apply(entity);

        // An entity without a date passes any interval.
        return date == null || IntervalCriteria.contains(dateInterval, date);
    }

    @NotNull
    @Override
    protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
        // With loadAll set, only the base criterion is used and the interval never restricts the
        // date.
        return isLoadAll() ? super.createFilterCriterion(dateInterval) : HibernateUtil.and(
                super.createFilterCriterion(dateInterval),
                createDateCriterion(dateInterval, dateProperty, inclusive)
        );
    }


    /**
     * A null interval, or one with both bounds null, gives an empty conjunction that matches every
     * row. With bounds F and T and inclusive set, the result is date >= F AND date < T; with
     * inclusive off it is date > F AND date <= T. With only F set, rows with a null date also
     * match; with only T set, they do not.
     */
    @NotNull
    public static Criterion createDateCriterion(@Nullable DateInterval dateInterval,
                                                   @NotNull ComparableProperty<Date> entityDateProperty, boolean inclusive) {

        Conjunction result = Restrictions.conjunction();
        if (dateInterval != null) {
            Date fromDate = dateInterval.getDateFrom();
            Date toDate = dateInterval.getDateTo();

            if (fromDate != null || toDate != null) {
                Criterion dateCriterion = null;

                if (fromDate != null) {
                    dateCriterion = inclusive ? entityDateProperty.greaterOrEquals(fromDate) :
                            entityDateProperty.greaterThan(fromDate);
                }

                if (toDate != null) {
                    Criterion toCriterion = inclusive ? entityDateProperty.lessThan(toDate) : entityDateProperty.lessOrEquals(toDate);
                    dateCriterion = dateCriterion != null ? HibernateUtil.and(dateCriterion, toCriterion) : toCriterion;
                } else {
                    // Open-ended interval: entities without a date also match
                    dateCriterion = HibernateUtil.or(dateCriterion, entityDateProperty.isNull());
                }

                result.add(dateCriterion);
            }
        }
        return result;
    }

}
