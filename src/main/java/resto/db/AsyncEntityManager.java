/*
 * Keeps every cacheable entity in one map keyed by id and lets one thread at a time change it,
 * through a Transaction held under a reentrant lock. Inside callTransacted, save and delete only
 * record changes in the Transaction; get and getAll on that thread see the map with those changes
 * laid over it, while other threads read only the committed map. On success, commit takes a new
 * revision, stamps it on PersistedEntities, applies the changes and indexes, marks the revision
 * committed, notifies listeners and queues a flush task.
 */
package resto.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;

import resto.core.RestoExecutor;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.BaseEntityLoader;
import resto.db.loaders.WithAfterLoad;
import resto.db.revisions.RevisionManager;
import resto.utils.DateInterval;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * The in-memory entity cache. It holds the entities of every cacheable loader; changes are made
 * with {@link #save} and {@link #delete} inside {@link #callTransacted}, one transaction at a time.
 * A commit stamps one new revision on the changed PersistedEntities, applies the changes, tells the
 * after-commit listeners and hands the changes to the EntitiesFlushTimer; a throw discards them.
 * The classes whose loader is not cacheable are read through that loader.
 */
public class AsyncEntityManager implements EntityManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final RestoExecutor executor;
    private final RevisionManager revisionManager;
    private final EntitiesFlushTimer flushTimer;
    /**
     * Committed entities only; a concurrent map, so readers outside the lock can use it while a
     * commit writes to it.
     */
    private final Map<Guid, CachedEntity> entities = new ConcurrentHashMap<>();
    private final List<AbstractObjectEventListener<CachedEntity>> listeners = new CopyOnWriteArrayList<>();
    private final ReentrantLock transactionLock = new ReentrantLock();
    /**
     * Guarded by transactionLock, and non-null only while the outermost callTransacted runs.
     */
    private Transaction transaction;
    /**
     * Volatile, so getRevision on any thread sees the value that refreshRevision last wrote.
     */
    private volatile int revision;

    public AsyncEntityManager(RestoExecutor executor, RevisionManager revisionManager, EntitiesFlushTimer flushTimer) {
        this.executor = executor;
        this.revisionManager = revisionManager;
        this.flushTimer = flushTimer;
    }

    /**
     * Loads the entities of every cacheable loader within the interval; what had a reference to an
     * entity not yet loaded is read again before the after-load hooks and the indexes.
     */
    public void load(@Nullable DateInterval dateInterval) {
        UpdatableConversionContext context = UpdatableConversionContext.newInstance(this);
        HibernateSession.exec(() -> {
            for (BaseEntityLoader<?> loader : AllEntityLoaders.getLoaders()) {
                if (loader.isCacheable()) {
                    // This first pass puts every cacheable loader's allocated entities into the
                    // map before any loadAll runs, so references met in the second pass can find
                    // their target by id whatever the loader order.
                    entities.putAll(loader.allocateAll(dateInterval));
                }
            }
            Map<BaseEntityLoader<?>, Collection<? extends CachedEntity>> loadedBy = new LinkedHashMap<>();
            for (BaseEntityLoader<?> loader : AllEntityLoaders.getLoaders()) {
                if (loader.isCacheable()) {
                    Collection<? extends CachedEntity> loaded = loader.loadAll(dateInterval, context);
                    for (CachedEntity entity : loaded) {
                        // Loaded entities replace the allocated ones under the same id.
                        entities.put(entity.getId(), entity);
                    }
                    loadedBy.put(loader, loaded);
                }
            }
            // Runs after all loaders, so every id is in the map when unresolved references are
            // read again.
            context.readUnresolvedAgain();
            loadedBy.forEach((loader, loaded) -> {
                // After-load hooks and index entries come only once all references are resolved,
                // loader by loader in load order.
                WithAfterLoad.afterLoad(loaded);
                for (CachedEntity entity : loaded) {
                    loader.addToIndexes(entity, false);
                }
            });
            return null;
        }, true, true, false, null);
        // Read once the load finishes, so getRevision reports the committed revision from the
        // start.
        refreshRevision();
        LOG.info(String.format("Loaded %d entities", entities.size()));
    }

    @Override
    public <T> Collection<T> getAll(Class<T> cls) {
        BaseEntityLoader<?> loader = AllEntityLoaders.getLoader(cls);
        // Non-cacheable classes bypass the map and go to the loader on every call, with no
        // transaction changes laid over the result.
        if (loader != null && !loader.isCacheable()) {
            return HibernateSession.exec(() -> CollectionsUtil.filterElementsOfType(cls, loader.loadAll(null, UpdatableConversionContext.newInstance(this))),
                    false, true, false, null);
        }
        Transaction current = currentTransaction();
        if (current == null) {
            // Outside a transaction, the live map's values are filtered directly.
            return CollectionsUtil.filterElementsOfType(cls, entities.values());
        }
        // Copies the map, lets pending saves replace or add entries and removes pending deletes,
        // so the caller sees its own uncommitted changes.
        Map<Guid, CachedEntity> visible = new LinkedHashMap<>(entities);
        visible.putAll(current.saved);
        visible.keySet().removeAll(current.deleted.keySet());
        return CollectionsUtil.filterElementsOfType(cls, visible.values());
    }

    public <T> List<T> getAllCopy(Class<T> cls) {
        return new ArrayList<>(getAll(cls));
    }

    @Nullable
    @Override
    public <T> T get(Class<T> cls, Guid id) {
        BaseEntityLoader<?> loader = AllEntityLoaders.getLoader(cls);
        if (loader != null && !loader.isCacheable()) {
            Object entity = HibernateSession.exec(() -> loader.get(cls, id), false, true, false, null);
            // A loader result of another type gives null instead of a ClassCastException.
            return cls.isInstance(entity) ? cls.cast(entity) : null;
        }
        Transaction current = currentTransaction();
        Object entity = entities.get(id);
        if (current != null) {
            // A pending delete hides the entity; otherwise a pending save wins over the committed
            // copy.
            entity = current.deleted.containsKey(id) ? null : current.saved.getOrDefault(id, (CachedEntity) entity);
        }
        return cls.isInstance(entity) ? cls.cast(entity) : null;
    }

    /** Runs the callable in a transaction of the cache, inside RestoExecutor; nested calls join it. */
    @Override
    public <T> T callTransacted(Callable<T> callable) {
        return executor.call(() -> {
            // The lock is taken inside the executor, so the whole transaction, commit included,
            // runs in the RestoExecutor context, and other threads wait here until it ends.
            transactionLock.lock();
            try {
                // A nested call on the same thread joins the open transaction: its changes commit
                // with the outer one, and a throw from it unwinds through the outer call.
                if (transaction != null) {
                    return callable.call();
                }
                transaction = new Transaction();
                try {
                    T result = callable.call();
                    // Commits only after the callable returns; a throw skips this, and the finally
                    // block drops the Transaction so nothing it recorded is applied.
                    commit(transaction);
                    return result;
                } finally {
                    // Cleared even after a failed commit, so the next call starts with a new
                    // Transaction.
                    transaction = null;
                }
            } finally {
                transactionLock.unlock();
            }
        });
    }

    public void save(CachedEntity entity) {
        Transaction current = requireTransaction(entity);
        // Removing the id from the other map first means the later of save and delete wins, so
        // saving a deleted entity cancels the delete.
        current.deleted.remove(entity.getId());
        current.saved.put(entity.getId(), entity);
    }

    public void delete(CachedEntity entity) {
        Transaction current = requireTransaction(entity);
        // Deleting an entity saved in this transaction drops the save.
        current.saved.remove(entity.getId());
        current.deleted.put(entity.getId(), entity);
    }

    public void addAfterTransactionCommitListener(AbstractObjectEventListener<CachedEntity> listener) {
        listeners.add(listener);
    }

    /** Re-reads the last committed revision. */
    public void refreshRevision() {
        revision = revisionManager.getMaxCommittedRevision();
    }

    public int getRevision() {
        return revision;
    }

    private Transaction requireTransaction(CachedEntity entity) {
        Transaction current = currentTransaction();
        if (current == null) {
            throw Exceptions.illegalState("Entity can be changed only inside callTransacted: %s", entity);
        }
        // commit looks up the loader by data class to update the indexes, so checking here fails
        // at the change instead of during commit.
        if (AllEntityLoaders.getLoader(TypesUtil.getDataClass(entity)) == null) {
            throw Exceptions.illegalState("No loader registered for %s", entity);
        }
        return current;
    }

    @Nullable
    private Transaction currentTransaction() {
        // Only the thread holding the lock sees the Transaction; on other threads this returns
        // null, so they read committed state.
        return transactionLock.isHeldByCurrentThread() ? transaction : null;
    }

    private void commit(Transaction committed) {
        // A transaction with no changes takes no revision and notifies no one.
        if (committed.saved.isEmpty() && committed.deleted.isEmpty()) {
            return;
        }
        // One new revision covers every change in the transaction.
        int newRevision = revisionManager.newRevision();
        Map<Guid, CachedEntity> created = new LinkedHashMap<>();
        Map<Guid, CachedEntity> updated = new LinkedHashMap<>();
        Map<Guid, CachedEntity> deleted = new LinkedHashMap<>();
        for (CachedEntity entity : committed.saved.values()) {
            stamp(entity, newRevision);
            // Whether the id was already in the map decides between created and updated, and sets
            // the isNew flag passed to the indexes.
            boolean isNew = entities.put(entity.getId(), entity) == null;
            (isNew ? created : updated).put(entity.getId(), entity);
            AllEntityLoaders.getLoader(TypesUtil.getDataClass(entity)).addToIndexes(entity, isNew);
        }
        for (CachedEntity entity : committed.deleted.values()) {
            // Deleting an id that is not in the map is skipped: no stamp, event or index change.
            CachedEntity old = entities.remove(entity.getId());
            if (old != null) {
                stamp(entity, newRevision);
                deleted.put(entity.getId(), entity);
                // removeFromIndexes gets the copy that was in the map, not the one passed to
                // delete.
                AllEntityLoaders.getLoader(TypesUtil.getDataClass(entity)).removeFromIndexes(old);
            }
        }
        // Marked committed and re-read before the listeners run, so listeners calling getRevision
        // see the refreshed value.
        revisionManager.markCommitted(newRevision);
        refreshRevision();
        // Each listener gets all creates, then all updates, then all deletes before the next
        // listener starts.
        for (AbstractObjectEventListener<CachedEntity> listener : listeners) {
            created.values().forEach(listener::onCreate);
            updated.values().forEach(listener::onUpdate);
            deleted.values().forEach(listener::onDelete);
        }
        // The flush task is queued last, after the map and the listeners have seen the changes.
        flushTimer.add(new EntitiesFlushTask(newRevision, created, updated, deleted));
    }

    private static void stamp(CachedEntity entity, int revision) {
        // Only PersistedEntities carry a revision; other cached entities are stored without a
        // stamp.
        if (entity instanceof PersistedEntity) {
            ((PersistedEntity) entity).setRevision(revision);
        }
    }

    private static final class Transaction {
        /**
         * Insertion-ordered, so commit applies and reports changes in the order each id was first
         * recorded.
         */
        final Map<Guid, CachedEntity> saved = new LinkedHashMap<>();
        final Map<Guid, CachedEntity> deleted = new LinkedHashMap<>();
    }
}
