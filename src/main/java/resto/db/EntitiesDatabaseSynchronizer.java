/*
 * EntitiesFlushTimer implements it from its task queue and the revision of its last successful
 * write.
 */
package resto.db;

/**
 * Tells how far the committed entities are written to the database.
 */
public interface EntitiesDatabaseSynchronizer {
    long getLastFlushedRevision();

    /** False when the revision is not flushed within the timeout. */
    boolean waitUntilRevisionFlushed(long revision);
}
