/*
 * Wraps a Criteria created on the thread's session, opening that session if needed, and casts its
 * untyped results to the class's type; add changes this criteria in place and returns it for
 * chaining.
 */
package resto.db.hibernate;

import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;

/**
 * A Criteria query of the thread's session that knows the type of its results.
 */
public class TypedCriteria<T> {
    private final Criteria criteria;

    private TypedCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public static <T> TypedCriteria<T> forClass(Class<T> cls) {
        return new TypedCriteria<>(HibernateSession.get().createCriteria(cls));
    }

    public TypedCriteria<T> add(Criterion criterion) {
        criteria.add(criterion);
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<T> list() {
        return criteria.list();
    }

    public Iterator<T> lazyList() {
        // Runs the whole query first; the iterator then walks the loaded list.
        return list().iterator();
    }
}
