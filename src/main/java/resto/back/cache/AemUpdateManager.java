/*
 * Keeps revision-indexed in-memory caches of persisted entities so that clients can receive
 * incremental updates instead of reloading everything. initialize either fills the committed
 * cache, and optionally the flushed cache, from all entities, or starts them empty at the current
 * committed revision. It then subscribes to transaction commits and flush-timer tasks, which keep
 * the caches and the per-class last revisions current. getUpdate picks the flushed or committed
 * cache and falls back to a full update from the entity manager when the requested revision is
 * older than the cached range; it then turns entities into XML or raw items and adds remembered
 * deletions. waitForData blocks a polling client on a lock that the commit listener notifies.
 */
package resto.back.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.ClientTypes;
import resto.RestoException;
import resto.config.ServerComponent;
import resto.core.RestoCoreProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.SystemEnvironment;
import resto.customization.EditionInfoProvider;
import resto.db.AbstractObjectEventListener;
import resto.db.AsyncEntityManager;
import resto.db.CachedEntity;
import resto.db.EntitiesFlushTask;
import resto.db.EntitiesFlushTimer;
import resto.db.EntitiesUpdateItem;
import resto.db.EntityManager;
import resto.db.FlushTaskListener;
import resto.db.Guid;
import resto.db.OptionalXmlCache;
import resto.db.PersistedEntity;
import resto.db.Transactional;
import resto.db.TypesUtil;
import resto.db.XMLConverter;
import resto.db.XmlCache;
import resto.db.XmlCacheHolder;
import resto.db.metadata.ClassResolver;
import resto.db.revisions.RevisionManager;
import resto.replication.Replicatable;
import resto.utils.Timeout;
import resto.utils.log4j.RestoLogger;

/**
 * Класс, обновляющий внутренний кеш полноты данных, используемый для формирования инкрементального обновления.
 */
public class AemUpdateManager extends UpdateManager implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Время на ожидание на блокировке. Используется в методе waitForData */
    private static final long MAX_SLEEP_MS = 1000;

    /** Коннектор AEM, к которому привязан данный UpdateManager. */
    protected final AsyncEntityManager em;
    /**
     * Supplies the highest committed revision, which is used as the start point for empty caches
     * and in the consistency check of getUpdate.
     */
    protected final RevisionManager revisionManager;

    /**
     * Таймер манипуляций с кешом объектов для их постепенной сброски в БД
     */
    protected final EntitiesFlushTimer flushTimer;

    /**
     * Объект для приостановки потоков с данными обновления пока не появятся изменения.
     */
    protected final Object entityChangeLock = new Object();

    /**
     * Кеш полных данных объекта, где можно быстро находить сущность с определенной ревизией определенного класса.
     * Использовался для построения инкрементального обновления клиента.
     * Если сталкиваемся с тем, что кеш не полный, то делаем полное обновление.
     */
    protected RevisionedPersistedEntities entitiesByRevisionCache;

    /**
     * Сохранять сведения об удалениях - {класс, ид, ревизия}.
     * (ключ - класс)
     */
    private final OldDeletedEntities oldDeletedEntities = new OldDeletedEntities();

    /** Кеш объектов, находящихся в процессе сставки в БД */
    protected RevisionedPersistedEntities flushedEntitiesCache;

    /** Кеш последних ревизий по классам для отправки инкрементального ObjectLastRevisions. */
    protected EntityLastRevisions flushedLastRevisions;

    /** Кеш XML-представлений объектов, используемый для формирования инкрементального обновления XML. */
    private volatile XmlCache<PersistedEntity> xmlCache;

    /**
     * Server-side switch: raw items are built only when both this flag and the caller's
     * useRawEntities are true; otherwise XML is taken from xmlCache.
     */
    private boolean rawEntitiesUpdateAllowed;

    /**
     * Takes the client context and the cache capacity directly, but the flush timer and the XML
     * cache holder are still looked up from the service locator.
     */
    @VisibleForTesting
    public AemUpdateManager(AsyncEntityManager em, Context context, boolean rawEntitiesUpdateAllowed,
                            int maxRevisionsToRemember, RevisionManager revisionManager) {
        super(context);
        this.em = em;
        this.revisionManager = revisionManager;

        flushTimer = RestoServiceLocator.get(EntitiesFlushTimer.class);

        // Both caches get the same capacity; initialize may replace them with empty caches that
        // start at the committed revision.
        this.entitiesByRevisionCache = new RevisionedPersistedEntities(maxRevisionsToRemember);
        this.flushedEntitiesCache = new RevisionedPersistedEntities(maxRevisionsToRemember);

        this.rawEntitiesUpdateAllowed = rawEntitiesUpdateAllowed;

        this.xmlCache = new OptionalXmlCache(RestoServiceLocator.get(XmlCacheHolder.class), XMLConverter.INSTANCE);

        LOG.info(String.format("Instantiated %s with max revisions to store in cache equal to %s",
                toString(), maxRevisionsToRemember));
    }

    /**
     * Reads the raw-update flag and the cache capacity from the core properties and uses
     * ContextImpl to resolve per-client types.
     */
    public AemUpdateManager(AsyncEntityManager em, RestoCoreProperties properties, RevisionManager revisionManager) {
        this(em, new ContextImpl(), properties.isRawEntitiesUpdateAllowed(),
                properties.getEntitiesMaxCachedRevisions(), revisionManager);
    }

    /** Инициализация. Заполнение кеша и подписка на изменения. */
    @Override
    public void initialize() {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        // Read once here. When it is false, the flushed cache is never filled and no flush-task
        // subscriber is added; isOnlyFlushedUpdate rechecks the setting itself, so that cache is
        // then never chosen.
        boolean needCachingForFlushed = isSendFlushedUpdateToFront();

        // Taken before the caches are touched; it seeds the empty caches in the restart branch and
        // flushedLastRevisions below.
        int startRevision = revisionManager.getMaxCommittedRevision();
        int maxRevisionsToRemember = entitiesByRevisionCache.getMaxRevisionsToRemember();

        if (!isFullClientCacheUpdateAfterRestart()) {
            List<PersistedEntity> allPersistedEntities = em.getAllCopy(PersistedEntity.class);

            Collections.sort(allPersistedEntities, Replicatable.REVISION_COMPARATOR);

            for (PersistedEntity persistedEntity : allPersistedEntities) {
                // Revision 0 is kept; only negative revisions are skipped, with a warning.
                if (persistedEntity.getRevision() >= 0) {
                    entitiesByRevisionCache.put(persistedEntity);
                    if (needCachingForFlushed) {
                        flushedEntitiesCache.put(persistedEntity);
                    }
                } else {
                    LOG.warn.format("Skip load of entity with negative revision: %s", persistedEntity);
                }
            }

            // Deletion records are loaded from the lower of the two cache start revisions, so both
            // caches' ranges are covered; for example, committed from 500 and flushed from 480
            // loads deletions from 480.
            oldDeletedEntities.load(Math.min(entitiesByRevisionCache.getStartRevision(), flushedEntitiesCache.getStartRevision()));
        } else {
            // Empty caches that start at the committed revision make any client asking for an
            // earlier revision fall into a full update, and deletion memory starts empty.
            this.entitiesByRevisionCache = new RevisionedPersistedEntities(startRevision, maxRevisionsToRemember);
            this.flushedEntitiesCache = new RevisionedPersistedEntities(startRevision, maxRevisionsToRemember);
            this.oldDeletedEntities.initEmpty();
        }

        // Every committed PersistedEntity goes into the committed cache; other CachedEntity kinds
        // are ignored.
        em.addAfterTransactionCommitListener(new AbstractObjectEventListener<CachedEntity>() {
            @Override
            protected void onAny(CachedEntity o) {
                if (o instanceof PersistedEntity) {
                    PersistedEntity pe = (PersistedEntity) o;
                    entitiesByRevisionCache.put(pe);
                    // notifyAll requires holding the monitor, and waitForData waits on this same
                    // lock. Dropping the stale XML in the same block means a woken client rebuilds
                    // the entity's XML.
                    synchronized (entityChangeLock) {
                        xmlCache.remove(pe);
                        entityChangeLock.notifyAll();
                    }
                }
            }
        });
        LOG.info(String.format("Subscribed %s on %s", this.toString(), em));

        if (needCachingForFlushed) {
            // Collects the persisted copies of updated, created and deleted ids, so deletions also
            // land in the flushed cache; ids without a PersistedEntity copy are skipped, and the
            // batch is put in a single putAll.
            flushTimer.subscribe(task -> {
                Iterable<Guid> ids = Iterables.concat(task.getEntitiesToUpdateIds(), task.getEntitiesToCreateIds(),
                        task.getEntitiesToDeleteIds());
                List<PersistedEntity> persistedEntities = new ArrayList<>();
                for (Guid id : ids) {
                    CachedEntity entityClone = task.getEntityPersistedCopy(id);
                    if (entityClone instanceof PersistedEntity) {
                        persistedEntities.add((PersistedEntity) entityClone);
                    }
                }
                flushedEntitiesCache.putAll(persistedEntities);
            });
            LOG.info(String.format("Subscribed %s on %s", this.toString(), flushTimer));
        }

        // Created here, not in the constructor, so getFilteredLastRevisions works only after
        // initialize. The listener below is subscribed whether or not flushed caching is on.
        flushedLastRevisions = new EntityLastRevisions(startRevision);
        flushTimer.subscribe(new LastRevisionsListener());
    }

    /** Нужно ли загружать полные данные в клиентов при перезапуске. */
    private static boolean isFullClientCacheUpdateAfterRestart() {
        return RestoServiceLocator.get(RestoCoreProperties.class).isFullClientCacheUpdateAfterRestart();
    }

    /** Необходимо ли сохранять сброшенные в БД обновления для отправки на front. */
    private static boolean isSendFlushedUpdateToFront() {
        return RestoServiceLocator.get(RestoCoreProperties.class).isSendFlushedUpdateToFront()
                // не генерируем и не храним flushedEntitiesCache для клиентов редакции цепи
                && !RestoServiceLocator.get(EditionInfoProvider.class).isCurrentEditionChain();
    }

    public int getMaxRevisionsToRemember() {
        return entitiesByRevisionCache.getMaxRevisionsToRemember();
    }

    /**
     * Must run inside the executor context. The update's upper revision is always the chosen
     * cache's last revision, even for a full update.
     */
    @Override
    @Transactional
    public EntitiesUpdate getUpdate(int fromRevision, Collection<Class<? extends PersistedEntity>> classes,
                                    String clientType, boolean useRawEntities) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("requesting update from %s revision", fromRevision));
        }

        boolean onlyFlushedUpdate = isOnlyFlushedUpdate(fromRevision, clientType);

        RevisionedPersistedEntities revisionCache = getRevisionCache(onlyFlushedUpdate);

        // Эти значения используются только для логирования.
        int lastFlushedRevision = (int) flushTimer.getLastFlushedRevision();
        int lastCommittedRevision = revisionManager.getMaxCommittedRevision();

        int lastGlobalRevision = onlyFlushedUpdate ? lastFlushedRevision : lastCommittedRevision;

        // Unless the restart mode is full, the usable start is also bounded by the deletion
        // memory. For example, with the cache at 100..150, deletions from 120 and fromRevision
        // 110, the start is max(100, 120) = 120, and 110 < 120 gives a full update up to 150.
        int startRevision = isFullClientCacheUpdateAfterRestart() ? revisionCache.getStartRevision()
                : Math.max(revisionCache.getStartRevision(), oldDeletedEntities.getStartRevision());

        boolean fullUpdate = (fromRevision < startRevision);

        String updateType = onlyFlushedUpdate ? "flushed"
                : fullUpdate ? "full"
                : "committed";

        int toRevision = revisionCache.getLastRevision();

        String message = String.format("Building '%s' update from revision %d to %d for %s. Cache states: " +
                        "committed %d..%d (%d)%s, flushed %d..%d (%d)%s",
                updateType,
                fromRevision,
                toRevision,
                clientType,
                entitiesByRevisionCache.getStartRevision(),
                entitiesByRevisionCache.getLastRevision(),
                lastCommittedRevision,
                lastCommittedRevision < entitiesByRevisionCache.getLastRevision() ? " (inconsistent revision!)" : "",
                flushedEntitiesCache.getStartRevision(),
                flushedEntitiesCache.getLastRevision(),
                lastFlushedRevision,
                lastFlushedRevision < flushedEntitiesCache.getLastRevision() ? " (inconsistent revision!)" : ""
        );

        // Only chooses the log level: toRevision must be positive and not beyond the source
        // revision, and neither cache may be ahead of its source. An inconsistent state is logged
        // with an exception for its stack trace, but the update is still built.
        boolean revisionsAreConsistent = toRevision > 0 && toRevision <= lastGlobalRevision &&
                entitiesByRevisionCache.getLastRevision() <= lastCommittedRevision &&
                flushedEntitiesCache.getLastRevision() <= lastFlushedRevision;

        if (revisionsAreConsistent) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(message);
            }
        } else {
            LOG.warn(message, new RestoException(message));
        }

        Collection<PersistedEntity> includedEntities;
        if (fullUpdate) {
            // Полное обновление берем из БД
            includedEntities = getAllEntitiesOfType(classes);
        } else {
            // Изменения берем из кеша ревизий
            includedEntities = getUpdatedEntities(fromRevision, classes, onlyFlushedUpdate);
        }

        return createEntitiesUpdate(fromRevision, toRevision, includedEntities, fullUpdate, useRawEntities, clientType);
    }

    private RevisionedPersistedEntities getRevisionCache(boolean onlyFlushed) {
        return onlyFlushed ? flushedEntitiesCache : entitiesByRevisionCache;
    }

    /**
     * Выясняет, какие из переданных в метод классов следует включить в обновление. Учитывается особенность AEM,
     * позволяющая классам наследовать друг от друга. В этом случае AEM возвращает дочерние классы вместе с
     * родительскими, это приводит к дублированию данных в результирующей коллекции. Чтоб этого избежать, возвращает
     * только
     * те, у которых в иерархии нет других классов из переданной коллекции.
     *
     * @param classes типы объектов, сведения о которых включены в обновление
     * @return коллекция объектов нужных типов
     */
    @SuppressWarnings("unchecked")
    protected static Collection<PersistedEntity> getAllEntitiesOfType(@NotNull Collection<Class<? extends PersistedEntity>> classes) {
        // Uses the locator's EntityManager rather than the instance field, because the method is
        // static. The LinkedHashSet removes duplicate classes and keeps the input order.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        final Collection<PersistedEntity> allEntities = new ArrayList<>();

        Collection<Class<? extends PersistedEntity>> classesSet = new LinkedHashSet<>(classes);

        classesSet.stream()
                .filter(clazz -> {
                    Class cls = clazz.getSuperclass();
                    while (cls != PersistedEntity.class) {
                        // Если нашли родительский, который тоже в списке - текущий не включаем
                        if (classesSet.contains(cls)) {
                            return false;
                        }
                        cls = cls.getSuperclass();
                    }
                    return true;
                })
                .forEach(clazz -> allEntities.addAll(em.getAll(clazz)));

        return allEntities;
    }

    /**
     * Matches each cached entity's exact data class against the list, so a subclass is included
     * only when it is listed itself.
     */
    private Collection<PersistedEntity> getUpdatedEntities(
            int fromRevision,
            Collection<Class<? extends PersistedEntity>> classes,
            boolean onlyFlushed
    ) {
        Collection<PersistedEntity> includedEntities = Lists.newArrayList();

        RevisionedPersistedEntities revisionCache = getRevisionCache(onlyFlushed);

        for (PersistedEntity entity : revisionCache.getModifiedAfter(fromRevision)) {
            if (classes.contains(TypesUtil.getDataClass(entity))) {
                includedEntities.add(entity);
            }
        }
        return includedEntities;
    }

    /**
     * True only for front clients when flushed updates are enabled for a non-chain edition and the
     * revision lies inside the flushed cache range, bounds included. For example, with the flushed
     * cache at 200..240, 240 qualifies, while 199 falls back to the committed cache.
     */
    public boolean isOnlyFlushedUpdate(int revision, String clientType) {
        return flushedEntitiesCache != null &&
                (ClientTypes.isFront(clientType) && isSendFlushedUpdateToFront()) &&
                // пытаемся отправить только если данные находятся в кеше и значение ревизии в границах хранимых
                // ревизий, иначе делаем обычное обновление
                revision >= flushedEntitiesCache.getStartRevision() &&
                revision <= flushedEntitiesCache.getLastRevision();
    }

    /**
     * Builds one item per entity and then appends the deletions remembered after fromRevision.
     * Details are logged only when the update carries entities or moves the revision forward, and
     * the entity manager's revision is refreshed before returning.
     */
    private EntitiesUpdate createEntitiesUpdate(int fromRevision,
                                                int toRevision,
                                                Collection<PersistedEntity> includedEntities,
                                                boolean fullUpdate,
                                                boolean useRawEntities,
                                                String clientType) {
        ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
        Guid serverInstanceId = RestoServiceLocator.get(SystemEnvironment.class).getInstanceId();

        EntitiesUpdate entitiesUpdate = new EntitiesUpdate(toRevision, serverInstanceId, fullUpdate);
        for (PersistedEntity entity : includedEntities) {
            Class<? extends PersistedEntity> entityCls = TypesUtil.getDataClass(entity);
            String type = classResolver.getName(entityCls);
            // Deletion is judged by the entity's current presence in the entity manager, not by
            // the cached snapshot, so an entity that was removed after its cached revision is sent
            // as deleted.
            boolean isDeleted = em.get(entityCls, entity.getId()) == null;

            EntitiesUpdateItem item;
            if (rawEntitiesUpdateAllowed && useRawEntities) {
                item = EntitiesUpdateItem.newRawItem(entity.getId(), type, entity, isDeleted);
            } else {
                String xml = xmlCache.get(entity, PersistedEntity.class);
                item = EntitiesUpdateItem.newItem(entity.getId(), type, xml, isDeleted);
            }
            entitiesUpdate.addEntity(item);
        }

        entitiesUpdate.addEntities(oldDeletedEntities.getDeleted(fromRevision));

        if (!entitiesUpdate.isEmpty() || fromRevision < entitiesUpdate.getRevision()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("return cache update of %s entities, revisions from %s to %s, client type: %s, raw(%s, %s)",
                        includedEntities.size(),
                        fromRevision, entitiesUpdate.getRevision(),
                        clientType,
                        rawEntitiesUpdateAllowed ? "t" : "f",
                        useRawEntities ? "t" : "f"
                ));
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace("updated objects: " + includedEntities.toString());
            }
        }
        em.refreshRevision();
        return entitiesUpdate;
    }

    @Override
    @NotNull
    public Map<Class<?>, Integer> getFilteredLastRevisions(int fromRevision, Collection<Class<?>> classes) {
        // Answers from the per-class revisions kept by LastRevisionsListener, so it reflects
        // flushed tasks rather than commits.
        return flushedLastRevisions.getLastModifiedRevisions(fromRevision, classes);
    }

    @Override
    public void waitForData(String clientType, int fromRevision, long timeoutMillis, boolean useRawEntities) {
        // A revision older than the committed cache will get a full update anyway, so the client
        // is not held.
        if (fromRevision < entitiesByRevisionCache.getStartRevision()) {
            return;
        }
        Timeout timeout = new Timeout(timeoutMillis);
        RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        while (runtimeManager.isWorking()) {
            // Client types and pending changes are recomputed on every pass, so a change that
            // arrived between passes is seen. The loop also ends when the runtime stops working.
            Collection<Class<? extends PersistedEntity>> classes = context.getIncludedTypesForClient(clientType);
            Collection<PersistedEntity> updatedEntities = getUpdatedEntities(fromRevision,
                    classes,
                    isOnlyFlushedUpdate(fromRevision, clientType)
            );
            boolean hasUpdates = !updatedEntities.isEmpty();
            if (hasUpdates) {
                return;
            }
            synchronized (entityChangeLock) {
                try {
                    // Each wait lasts at most MAX_SLEEP_MS. Flushed-cache changes never notify
                    // this lock, so they are noticed only when a pass repeats after the wait; an
                    // interrupt is rethrown as a RestoException.
                    timeout.waitOn(entityChangeLock, MAX_SLEEP_MS);
                    if (timeout.occured()) {
                        return;
                    }
                } catch (InterruptedException e) {
                    throw RestoException.rethrow(e);
                }
            }
        }
    }

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * Records each flush task's revision against the concrete data classes of the task's original
     * entities.
     */
    private class LastRevisionsListener implements FlushTaskListener {
        @Override
        public void entityFlushTaskDone(EntitiesFlushTask task) {
            int taskRevision = task.getRevision();
            // ревизия задачи запоминается для конкретных классов сброшенных сущностей
            Set<Class<?>> concreteClasses = task.getEntitiesOriginal().values().stream()
                    .map(TypesUtil::getDataClass)
                    .collect(Collectors.toSet());
            flushedLastRevisions.updateLastRevisions(taskRevision, concreteClasses);
        }
    }
}
