/*
 * Hands the callable to HibernateSession.exec with the caller's readonly and lazyResult flags, and
 * fixes the other two arguments at false and null.
 */
package resto.db;

import java.util.concurrent.Callable;

import resto.db.hibernate.HibernateSession;

/**
 * Runs work in a database transaction of the thread's Hibernate session.
 */
public class DbEntityManager {
    public <T> T callTransacted(Callable<T> callable, boolean readonly, boolean lazyResult) {
        return HibernateSession.exec(callable, false, readonly, lazyResult, null);
    }
}
