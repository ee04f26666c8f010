/*
 * Holds HQL text with its arguments, and binds them to a new query on the given session each time
 * createQuery is called.
 */
package resto.db;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * An HQL query with positional parameters.
 */
public class QueryBuilder {
    private final String hql;
    private final Object[] params;

    public QueryBuilder(String hql, Object... params) {
        this.hql = hql;
        this.params = params;
    }

    public Query createQuery(Session session) {
        Query query = session.createQuery(hql);
        // Argument i binds to position i, counting from zero: ("from X where a = ? and b = ?", 1,
        // 2) binds 1 to position 0 and 2 to position 1.
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i, params[i]);
        }
        return query;
    }
}
