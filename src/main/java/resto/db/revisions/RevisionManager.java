/*
 * Issues revision numbers from an in-memory counter and tracks the highest committed one. load
 * seeds both counters from the database maximum of every mapped class's revision property, in one
 * read-only transaction on a new session. load must therefore run before newRevision, or numbering
 * starts again from 1.
 */
package resto.db.revisions;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.metadata.ClassMetadata;

import resto.db.hibernate.HibernateSession;
import resto.utils.log4j.RestoLogger;

/**
 * Hands out new revisions and records the committed ones.
 */
public class RevisionManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String REVISION = "revision";

    private final AtomicInteger lastRevision = new AtomicInteger();
    private final AtomicInteger maxCommittedRevision = new AtomicInteger();

    /** Starts from the highest revision of the mapped classes that have one. */
    public void load() {
        int max = HibernateSession.exec(() -> {
            int result = 0;
            for (ClassMetadata metadata : HibernateSession.getSessionFactory().getAllClassMetadata().values()) {
                if (Arrays.asList(metadata.getPropertyNames()).contains(REVISION)) {
                    Number value = (Number) HibernateSession.get()
                            .createQuery("select max(" + REVISION + ") from " + metadata.getEntityName()).uniqueResult();
                    // A class with no rows gives null from max, which is counted as 0.
                    result = Math.max(result, value == null ? 0 : value.intValue());
                }
            }
            return result;
        }, true, true, false, null);
        lastRevision.set(max);
        maxCommittedRevision.set(max);
        LOG.info("Revision at start: " + max);
    }

    public int newRevision() {
        return lastRevision.incrementAndGet();
    }

    public void markCommitted(int revision) {
        // Commits can finish out of order; taking the maximum keeps the value from going back, so
        // committing 7 and then 5 leaves 7.
        maxCommittedRevision.accumulateAndGet(revision, Math::max);
    }

    public int getMaxCommittedRevision() {
        return maxCommittedRevision.get();
    }
}
