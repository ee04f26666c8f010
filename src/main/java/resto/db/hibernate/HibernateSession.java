/*
 * Keeps the process-wide SessionFactory set at start and a per-thread Session opened lazily from
 * it. get and close manage the thread's implicit session. exec runs work in a transaction, either
 * on the thread's session or on a fresh one that it installs for the call and then replaces with
 * the previous session. Any call that needs the factory before setSessionFactory throws an
 * illegal-state exception.
 */
package resto.db.hibernate;

import java.util.concurrent.Callable;

import org.hibernate.Interceptor;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.Exceptions;

/**
 * The SessionFactory the start builds, and the Hibernate session of each thread.
 */
public final class HibernateSession {
    /**
     * Volatile, so a factory set by the start thread is seen by request threads without locking.
     */
    private static volatile SessionFactory sessionFactory;
    private static final ThreadLocal<Session> SESSION = new ThreadLocal<>();

    private HibernateSession() {
    }

    public static void setSessionFactory(@Nullable SessionFactory factory) {
        sessionFactory = factory;
    }

    public static SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            throw Exceptions.illegalState("Hibernate session factory is not built");
        }
        return sessionFactory;
    }

    /** The thread's session; one is opened when there is none. */
    public static Session get() {
        Session session = SESSION.get();
        if (session == null) {
            session = getSessionFactory().openSession();
            SESSION.set(session);
        }
        return session;
    }

    public static boolean isOpened() {
        return SESSION.get() != null;
    }

    public static void close() {
        Session session = SESSION.get();
        // The slot is cleared before closing, so the thread never gets this session back, even if
        // close throws.
        SESSION.remove();
        if (session != null && session.isOpen()) {
            session.close();
        }
    }

    public static <T> T exec(Callable<T> callable, boolean newSession, boolean readonly, boolean lazyResult,
                             @Nullable Integer timeoutMs) {
        return exec(callable, newSession, readonly, lazyResult, timeoutMs, null);
    }

    /**
     * Runs the callable in a transaction, rolled back when readonly or on a throw. With newSession,
     * or when the thread has none, a session is opened for it (with the interceptor) and closed
     * afterwards, unless lazyResult leaves it open for the caller to close. Inside a transaction
     * already running the callable just joins it.
     */
    public static <T> T exec(Callable<T> callable, boolean newSession, boolean readonly, boolean lazyResult,
                             @Nullable Integer timeoutMs, @Nullable Interceptor interceptor) {
        Session previous = SESSION.get();
        // The thread's existing session is reused unless newSession is set; the previous one is
        // remembered so finally can put it back.
        boolean ownSession = newSession || previous == null;
        if (ownSession) {
            SESSION.set(interceptor == null ? getSessionFactory().openSession() : getSessionFactory().openSession(interceptor));
        }
        Session session = SESSION.get();
        try {
            // An outer transaction on the thread's session owns commit and rollback, so timeoutMs
            // and readonly have no effect when joining it.
            if (!ownSession && session.getTransaction().isActive()) {
                return callable.call();
            }
            Transaction transaction = session.getTransaction();
            if (timeoutMs != null) {
                // The timeout is in whole seconds and at least one: 2500 ms gives 2 s, and 300 ms
                // gives 1 s.
                transaction.setTimeout(Math.max(1, timeoutMs / 1000));
            }
            transaction.begin();
            try {
                T result = callable.call();
                if (readonly) {
                    // Readonly work is rolled back, so its changes never reach the database.
                    transaction.rollback();
                } else {
                    transaction.commit();
                }
                return result;
            } catch (Exception e) {
                if (transaction.isActive()) {
                    transaction.rollback();
                }
                throw e;
            }
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        } finally {
            // With lazyResult the new session stays on the thread, so the caller must call close
            // later, and the previous session is not put back.
            if (ownSession && !lazyResult) {
                session.close();
                SESSION.set(previous);
            }
        }
    }
}
