/*
 * EntitiesFlushTimer calls it after a task's write succeeds and its revision is recorded.
 */
package resto.db;

/**
 * Hears of each flush task written to the database.
 */
@FunctionalInterface
public interface FlushTaskListener {
    void entityFlushTaskDone(EntitiesFlushTask task);
}
