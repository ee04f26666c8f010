/*
 * Queues EntitiesFlushTasks and writes each task's persisted copies through the class loaders:
 * creates, then updates, then deletes, with a DeletedEntity row for every removed PersistedEntity.
 * add enqueues and, without a background thread, writes in the caller at once; otherwise run peeks
 * at the head, writes it outside the lock and removes it only on success. The queue's monitor is
 * shared by add, run, stop and waitUntilRevisionFlushed, and every removal notifies it so that
 * waiters check the head again. start seeds lastFlushedRevision and launches the thread; stop lets
 * the thread empty the queue before joining.
 */
package resto.db;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hibernate.classic.Session;

import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.BaseEntityLoader;
import resto.utils.Timeout;
import resto.utils.log4j.RestoLogger;

/**
 * Writes the committed changes to the database in commit order, one Hibernate transaction a task,
 * through each class's loader, then tells the subscribers. It writes on its own thread, or in the
 * committing thread when background tasks are disabled. A task whose write fails stays first and
 * is written again, after a pause or at the next commit; the tasks after it wait.
 */
public class EntitiesFlushTimer implements EntitiesDatabaseSynchronizer {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Upper bound of one wait: the pause before a failed write is tried again, and each wait step
     * in waitUntilRevisionFlushed.
     */
    private static final long MAX_SLEEP_MS = 1000;

    private final boolean background;
    private final long flushWaitTimeoutMs;
    /**
     * Guarded by its own monitor. The head is the oldest unwritten task and is removed only after
     * its write succeeds, so waiters see it the whole time it is being written.
     */
    private final Deque<EntitiesFlushTask> queue = new ArrayDeque<>();
    private final List<FlushTaskListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because other threads read it while the flush thread writes it.
     */
    private volatile long lastFlushedRevision;
    private volatile boolean running;
    /**
     * Stays null when writes run in the committing thread; stop then only logs what is left.
     */
    private Thread thread;

    public EntitiesFlushTimer(RestoCoreProperties properties) {
        this.background = !properties.isDisableBackgroundTasks();
        this.flushWaitTimeoutMs = properties.getFlushWaitTimeoutMs();
    }

    /** Starts the flush thread, when the flush runs in the background. */
    public void start(long lastFlushedRevision) {
        // The revision reported until the first task is written.
        this.lastFlushedRevision = lastFlushedRevision;
        if (background) {
            running = true;
            thread = new Thread(this::run, "EntitiesFlushTimer");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Ends the flush thread once it has written the tasks it holds, or one fails again. */
    public void stop() throws InterruptedException {
        // Clearing running under the lock and notifying wakes a run loop that waits on an empty
        // queue so that it returns; a queue that still holds tasks is written first.
        synchronized (queue) {
            running = false;
            queue.notifyAll();
        }
        if (thread != null) {
            thread.join();
        }
        // Tasks still queued once the thread has ended, such as a head whose write failed again,
        // are only logged, not written.
        for (EntitiesFlushTask task : queue) {
            LOG.error.format("Revision %d stays unwritten", task.getRevision());
        }
    }

    public void subscribe(FlushTaskListener listener) {
        listeners.add(listener);
    }

    public void add(EntitiesFlushTask task) {
        synchronized (queue) {
            queue.addLast(task);
            queue.notifyAll();
        }
        // Without a background thread, the caller writes from the head until the queue is empty or
        // a write fails, and a failed task stays for the next add. E.g. queue [5] failed, add 6
        // gives [5, 6]: 5 is tried first, and 6 only if 5 succeeds.
        while (!background && !queue.isEmpty() && flush(queue.peekFirst())) {
            removeFirst();
        }
    }

    /**
     * The notify wakes the waitUntilRevisionFlushed callers so that they recheck the head.
     */
    private void removeFirst() {
        synchronized (queue) {
            queue.removeFirst();
            queue.notifyAll();
        }
    }

    private void run() {
        while (true) {
            EntitiesFlushTask task;
            // Peeks without removing, so the task stays visible to waiters while it is written
            // outside the lock.
            synchronized (queue) {
                while (queue.isEmpty() && running) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                task = queue.peekFirst();
            }
            // Null here means the queue is empty and running is false: stop was called.
            if (task == null) {
                return;
            }
            if (flush(task)) {
                removeFirst();
            } else if (!running) {
                return;
            } else {
                synchronized (queue) {
                    try {
                        // A notify from add or stop ends this pause early; otherwise the head is
                        // tried again after MAX_SLEEP_MS.
                        queue.wait(MAX_SLEEP_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /** False when the write fails: the task is then not done. */
    private boolean flush(EntitiesFlushTask task) {
        try {
            // All three loops run inside one HibernateSession.exec call, creates first, then
            // updates, then deletes.
            HibernateSession.exec(() -> {
                for (Guid id : task.getEntitiesToCreateIds()) {
                    loaderOf(task.getEntityPersistedCopy(id)).save(task.getEntityPersistedCopy(id));
                }
                for (Guid id : task.getEntitiesToUpdateIds()) {
                    loaderOf(task.getEntityPersistedCopy(id)).update(task.getEntityPersistedCopy(id));
                }
                Session session = HibernateSession.get();
                for (Guid id : task.getEntitiesToDeleteIds()) {
                    CachedEntity entity = task.getEntityPersistedCopy(id);
                    loaderOf(entity).delete(entity);
                    // Only PersistedEntity deletions leave a DeletedEntity row, stamped with this
                    // task's revision and the type name that EntityRecord uses.
                    if (entity instanceof PersistedEntity) {
                        session.save(new DeletedEntity(id, EntityRecord.getTypeName(TypesUtil.getDataClass(entity)), task.getRevision()));
                    }
                }
                return null;
            }, true, false, false, null);
        } catch (RuntimeException e) {
            LOG.error.format(e, "Failed to flush revision %d", task.getRevision());
            return false;
        }
        // Set only after a successful write, then every subscriber is told in subscription order.
        lastFlushedRevision = task.getRevision();
        for (FlushTaskListener listener : listeners) {
            listener.entityFlushTaskDone(task);
        }
        return true;
    }

    private static BaseEntityLoader<?> loaderOf(CachedEntity entity) {
        // The lookup uses the class without any Hibernate proxy.
        return AllEntityLoaders.getLoader(TypesUtil.getDataClass(entity));
    }

    @Override
    public long getLastFlushedRevision() {
        return lastFlushedRevision;
    }

    /** True once no task of the revision or an older one waits to be written. */
    @Override
    public boolean waitUntilRevisionFlushed(long revision) {
        // The loop ends when the queue is empty or its oldest task is newer than the revision.
        // E.g. head at revision 7: waiting for 6 returns true at once, while waiting for 7 blocks
        // until 7 is removed or the timeout passes.
        Timeout timeout = new Timeout(flushWaitTimeoutMs);
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peekFirst().getRevision() <= revision) {
                if (timeout.occured()) {
                    return false;
                }
                try {
                    // Each removal notifies the queue's monitor, and the loop checks the head and
                    // the timeout again after every wait step.
                    timeout.waitOn(queue, MAX_SLEEP_MS);
                } catch (InterruptedException e) {
                    throw RestoException.rethrow(e);
                }
            }
            return true;
        }
    }
}
