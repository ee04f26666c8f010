/*
 * Wraps a property name and turns typed values into Hibernate criteria and a projection on that
 * property. Each method builds a fresh Restrictions or Projections object, so one instance can
 * serve any number of queries. The type parameter only constrains callers at compile time; the
 * name is passed to Hibernate unchanged.
 */
package resto.db.hibernate;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.Nullable;

/**
 * A property of a mapped class, for criteria.
 */
public class ComparableProperty<T> {
    private final String name;

    public ComparableProperty(String name) {
        this.name = name;
    }

    public Criterion isEqualTo(T value) {
        return Restrictions.eq(name, value);
    }

    /** Null values restrict nothing. */
    public Criterion isIn(@Nullable Collection<? extends T> values) {
        // An empty conjunction matches every row, so a null collection leaves the query
        // unrestricted; an empty, non-null collection is passed to Restrictions.in unchanged.
        return values == null ? Restrictions.conjunction() : Restrictions.in(name, values);
    }

    public Criterion greaterThan(T value) {
        return Restrictions.gt(name, value);
    }

    public Criterion greaterOrEquals(T value) {
        return Restrictions.ge(name, value);
    }

    public Criterion lessThan(T value) {
        return Restrictions.lt(name, value);
    }

    public Criterion lessOrEquals(T value) {
        return Restrictions.le(name, value);
    }

    public Criterion isNull() {
        return Restrictions.isNull(name);
    }

    public Projection value() {
        return Projections.property(name);
    }
}
