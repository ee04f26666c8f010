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
 * committing thread when background tasks are disabled.
 */
public class EntitiesFlushTimer implements EntitiesDatabaseSynchronizer {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final long MAX_SLEEP_MS = 1000;

    private final boolean background;
    private final long flushWaitTimeoutMs;
    private final Deque<EntitiesFlushTask> queue = new ArrayDeque<>();
    private final List<FlushTaskListener> listeners = new CopyOnWriteArrayList<>();
    private volatile long lastFlushedRevision;
    private volatile boolean running;
    private Thread thread;

    public EntitiesFlushTimer(RestoCoreProperties properties) {
        this.background = !properties.isDisableBackgroundTasks();
        this.flushWaitTimeoutMs = properties.getFlushWaitTimeoutMs();
    }

    /** Starts the flush thread, when the flush runs in the background. */
    public void start(long lastFlushedRevision) {
        this.lastFlushedRevision = lastFlushedRevision;
        if (background) {
            running = true;
            thread = new Thread(this::run, "EntitiesFlushTimer");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Ends the flush thread once it has written the tasks it holds. */
    public void stop() throws InterruptedException {
        synchronized (queue) {
            running = false;
            queue.notifyAll();
        }
        if (thread != null) {
            thread.join();
        }
    }

    public void subscribe(FlushTaskListener listener) {
        listeners.add(listener);
    }

    public void add(EntitiesFlushTask task) {
        if (!background) {
            flush(task);
            return;
        }
        synchronized (queue) {
            queue.addLast(task);
            queue.notifyAll();
        }
    }

    private void run() {
        while (true) {
            EntitiesFlushTask task;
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
            if (task == null) {
                return;
            }
            flush(task);
            synchronized (queue) {
                queue.removeFirst();
                queue.notifyAll();
            }
        }
    }

    private void flush(EntitiesFlushTask task) {
        try {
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
                    if (entity instanceof PersistedEntity) {
                        session.save(new DeletedEntity(id, EntityRecord.getTypeName(TypesUtil.getDataClass(entity)), task.getRevision()));
                    }
                }
                return null;
            }, true, false, false, null);
            lastFlushedRevision = task.getRevision();
            for (FlushTaskListener listener : listeners) {
                listener.entityFlushTaskDone(task);
            }
        } catch (RuntimeException e) {
            LOG.error.format(e, "Failed to flush revision %d", task.getRevision());
        }
    }

    private static BaseEntityLoader<?> loaderOf(CachedEntity entity) {
        return AllEntityLoaders.getLoader(TypesUtil.getDataClass(entity));
    }

    @Override
    public long getLastFlushedRevision() {
        return lastFlushedRevision;
    }

    /** True once no task of the revision or an older one waits to be written. */
    @Override
    public boolean waitUntilRevisionFlushed(long revision) {
        Timeout timeout = new Timeout(flushWaitTimeoutMs);
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peekFirst().getRevision() <= revision) {
                if (timeout.occured()) {
                    return false;
                }
                try {
                    timeout.waitOn(queue, MAX_SLEEP_MS);
                } catch (InterruptedException e) {
                    throw RestoException.rethrow(e);
                }
            }
            return true;
        }
    }
}
