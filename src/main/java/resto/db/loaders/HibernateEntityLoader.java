/*
 * Loads and persists entities of one data class through the current Hibernate session, which
 * HibernateSession.get() returns. Bulk reads build their query with createLoadEntitiesCriteria,
 * which adds the filter from the subclass-overridable createFilterCriterion; load, allocateAll and
 * loadAll all use it. allocateAll creates bare instances keyed by id from an id-only projection,
 * and when inheritance is set it picks each row's concrete subclass from its discriminator.
 * Updates and deletes either go directly (update, HQL DELETE) or go through merge or
 * load-then-delete, and isForceMerge chooses which for each entity class. The Entity-typed
 * overrides reject null, cast to T and delegate to the typed methods.
 */
package resto.db.loaders;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.DiscriminatorValue;

import org.hibernate.Criteria;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.classic.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TypesUtil;
import resto.db.UpdatableConversionContext;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionListCached;
import resto.db.hibernate.TypedCriteria;
import resto.db.metadata.ClassesRegistry;
import resto.utils.DateInterval;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * NOTE: Do not use {@link #updateOrMerge} on cached entities - if they are not in the session they will be
 * merged => the entity itself will not be updated but its copy will be persisted!
 */
public abstract class HibernateEntityLoader<T extends CachedEntity> extends BaseEntityLoader<T> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected HibernateEntityLoader(Class rootClass) {
        super(rootClass);
    }

    public <S extends T> S getTyped(@NotNull Class<S> cls, @NotNull Guid id) {
        if (cls == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'cls' of resto/db/loaders/HibernateEntityLoader.get must not be null");
        }
        if (id == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'id' of resto/db/loaders/HibernateEntityLoader.get must not be null");
        }
        // Looks the row up by id through HibernateUtil, so cls selects the mapped class queried;
        // unlike load, no createFilterCriterion filter is applied.
        return HibernateUtil.getById(cls, id);
    }

    public <S extends T> Collection<S> getAll(@NotNull Class<S> cls) {
        if (cls == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'cls' of resto/db/loaders/HibernateEntityLoader.getAll must not be null");
        }
        // Lists every persisted row of cls, with no filter from createFilterCriterion.
        return TypedCriteria.forClass(cls).list();
    }

    public void save(@NotNull T entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'entity' of resto/db/loaders/HibernateEntityLoader.save must not be null");
        }
        // persist makes the entity managed by the current session, so the INSERT is issued when
        // the session flushes rather than necessarily here.
        HibernateSession.get().persist(entity);
    }

    public void update(@NotNull T entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'entity' of resto/db/loaders/HibernateEntityLoader.update must not be null");
        }
        // Goes through updateTransient, so classes with (cascade) associations are merged rather
        // than reattached.
        updateTransient(entity);
    }

    public void delete(@NotNull T entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'entity' of resto/db/loaders/HibernateEntityLoader.delete must not be null");
        }
        // ifExists false means a missing row is logged as a warning; no exception is thrown.
        deleteTransient(entity, false);
    }

    public <S extends T> S updateOrMerge(@NotNull S entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'entity' of resto/db/loaders/HibernateEntityLoader.updateOrMerge must not be null");
        }
        Session session = HibernateSession.get();
        // An attached instance is updated and returned itself; otherwise merge copies its state
        // onto a session-managed instance and that copy is returned, which is why the class note
        // warns about cached entities.
        if (session.contains(entity)) {
            update(entity);
            return entity;
        }

        return (S) session.merge(entity);
    }

    public void deleteIfExists(@NotNull T entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'entity' of resto/db/loaders/HibernateEntityLoader.deleteIfExists must not be null");
        }
        // ifExists true only silences the not-found warning.
        deleteTransient(entity, true);
    }

    @Override
    @Nullable
    public <S extends T> S load(Class<S> cls, Guid id, DateInterval dateInterval) {
        // The createFilterCriterion filter still applies, so an entity outside dateInterval yields
        // null even though its row exists.
        Criteria criteria = createLoadEntitiesCriteria(dateInterval);
        criteria.add(Entity.ID.isEqualTo(id));
        List<S> result = criteria.list();
        // More than one row for a single id is an error; NonUniqueResultException carries the row
        // count, e.g. 2.
        switch (result.size()) {
            case 0:
                return null;
            case 1:
                return result.get(0);
            default:
                throw new NonUniqueResultException(result.size());
        }
    }

    @Override
    public boolean acceptsClass(Class cls) {
        // Narrows the base acceptance to classes TypesUtil reports as Hibernate-persisted.
        return super.acceptsClass(cls) && TypesUtil.isHibernatePersisted(cls);
    }

    public <S extends T> Collection<S> findAll(Class<S> cls, Criterion criterion,
                                               String rootAlias, UpdatableConversionContext context)
    {
        // rootAlias names the root entity so that criterion can refer to its properties through
        // that alias.
        Criteria criteria = HibernateSession.get().createCriteria(cls, rootAlias);
        criteria.add(criterion);

        List<S> list = criteria.list();
        // A criteria query with joins can return the same root entity once per joined row, so the
        // list passes through CollectionsUtil.filterDuplicates.
        return CollectionsUtil.filterDuplicates(list);
    }

// ------------------------------------- Static utils --------------------------------------------------------

    /**
     * Saves given {@code entity} with {@link Session#update}, or with {@link Session#merge} if its class
     * requires merging (see {@link #isForceMerge}) or if another instance with same id is already
     * in the Session.
     */
    public static void updateTransient(Entity entity) {
        Session session = HibernateSession.get();
        // Classes that need merging skip update entirely, so their associations are handled by
        // merge.
        if (isForceMerge(entity)) {
            session.merge(entity);
        }
        else {
            try {
                // update reattaches this very instance; if the session already holds another
                // instance with the same id it throws NonUniqueObjectException, and the catch
                // merges into that instance instead.
                session.update(entity);
            } catch (NonUniqueObjectException e) {
                LOG.warn.format(e,
                    "Entity was already in first-level cache - wrong entities update order? Saving entity using merge: %s",
                    entity);
                session.merge(entity);
            }
        }
    }

    /**
     * Deletes given {@code entity}:
     * <p/>
     * directly - with HQL DELETE statement. Fastest way, but will not operate properly over associations
     * <p/>
     * OR
     * <p/>
     * by loading the instance with same id from db - then if such entity was found, deletes found instance
     * instead. Somewhat slower way.
     * <p/>
     * Way is determined by presence of associations in class - see
     * {@link #isForceMerge}
     *
     * @see #isForceMerge
     */
    public static void deleteTransient(Entity entity, boolean ifExists) {
        // Loading first lets Hibernate process the associations of the loaded instance, which a
        // bulk HQL DELETE would bypass.
        if (isForceMerge(entity)) {
            Entity dbEntity = HibernateUtil.getById(entity.getClass(), entity.getId());
            if (dbEntity != null) {
                HibernateSession.get().delete(dbEntity);
            }
            else {
                if (!ifExists) {
                    LOG.warn.format("Entity being deleted was not found in db: %s", entity);
                }
            }
        }
        else {
            QueryBuilder qb = new QueryBuilder(
                "DELETE FROM " + entity.getClass().getName() + " _this where _this.id = ?", entity.getId());
            Query query = qb.createQuery(HibernateSession.get());
            int count = query.executeUpdate();
            // count is the number of rows deleted; 0 means the row was absent, and any value other
            // than 1 warns unless ifExists is set.
            if (count != 1 && !ifExists) {
                LOG.warn.format("Entity being deleted was not found in db: %s", entity);
            }
        }
    }

    /**
     * Whether the entity has to be merged (or loaded before deletion) instead of being updated or deleted
     * directly: true if its class has cascade associations, or any associations when force merge of all
     * entities with associations is enabled.
     *
     * @see HibernateUtil#isClassWithAssociations(Class)
     */
    private static boolean isForceMerge(Entity entity) {
        Class<? extends Entity> entityClass = entity.getClass();
        // For example, a class with a plain association but no cascades is updated directly unless
        // this property is on.
        return RestoServiceLocator.get(RestoCoreProperties.class).isForceMergeAllEntitiesWithAssociations()
            ? HibernateUtil.isClassWithAssociations(entityClass)
            : HibernateUtil.isClassWithCascadeAssociations(entityClass);
    }

    @Override
    public Map<Guid, T> allocateAll(DateInterval dateInterval) {
        // Creates one bare instance per row that passes the filter, selecting only ids (plus the
        // discriminator under inheritance), so no other column is read here.
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Allocating instances: %s", dataClass.getSimpleName()));
        }

        Criteria criteria = createLoadEntitiesCriteria(dateInterval);
        if (inheritance) {
            // Each row becomes an Object[] of {id, discriminator}; Hibernate's special "class"
            // property yields the row's discriminator value, read below as a String.
            criteria.setProjection(ProjectionListCached.build()
                .add(Entity.ID.value())
                .add(Projections.property("class")));
        }
        else {
            // With a single projected column, list() returns Guid values rather than arrays.
            criteria.setProjection(Entity.ID.value());
        }

        Map<Guid, T> temporaryLoadMap = new HashMap<Guid, T>();
        int count;
        if (inheritance) {
            Map<String, Class<? extends T>> discriminatorToType = new HashMap<String, Class<? extends T>>();
            // Maps each subclass's @DiscriminatorValue to its class; subclasses without the
            // annotation are left out, so rows carrying their discriminator fail below.
            for (Class<?> cls : RestoServiceLocator.get(ClassesRegistry.class).getSubClasses(dataClass)) {
                Class<? extends T> entityClass = (Class<? extends T>) cls;
                DiscriminatorValue discriminator = cls.getAnnotation(DiscriminatorValue.class);
                if (discriminator != null) {
                    Class<?> oldClass = discriminatorToType.put(discriminator.value(), entityClass);
                    // Two subclasses with one discriminator would make rows ambiguous, so this
                    // fails before any row is read.
                    if (oldClass != null) {
                        throw RestoException.format("Two classes for same discriminator '%s': %s and %s",
                            discriminator.value(), oldClass.getSimpleName(), cls.getSimpleName());
                    }
                }
            }

            List<Object[]> rows = criteria.list();
            for (Object[] row : rows) {
                Guid id = (Guid) row[0];
                String discriminator = (String) row[1];
                Class<? extends T> entityClass = discriminatorToType.get(discriminator);
                // A discriminator missing from the map has no class to instantiate; the error
                // lists the valid keys.
                if (entityClass == null) {
                    throw RestoException.format("Unknown discriminator for '%s': '%s'. "
                        + "Database probably corrupted. Valid values: %s",
                        dataClass.getSimpleName(), discriminator, discriminatorToType.keySet());
                }
                T entity = Entity.create(entityClass, id);
                // A repeated id replaces the earlier instance, so the map can hold fewer entries
                // than count.
                temporaryLoadMap.put(id, entity);
            }
            // count is the number of rows returned, which is what the final log line reports.
            count = rows.size();
        }
        else {
            List<Guid> ids = criteria.list();
            for (Guid id : ids) {
                // Every row becomes an instance of dataClass itself.
                T entity = (T) Entity.create(dataClass, id);
                temporaryLoadMap.put(id, entity);
            }
            count = ids.size();
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Allocated  instances: %s x %d", dataClass.getSimpleName(), count));
        }

        return temporaryLoadMap;
    }

    protected final Criteria createLoadEntitiesCriteria(DateInterval dateInterval) {
        // Builds a new Criteria on the current session for each call; subclasses narrow what loads
        // by overriding createFilterCriterion rather than this method.
        return HibernateSession.get().createCriteria(dataClass)
            .add(createFilterCriterion(dateInterval));
    }

    @NotNull
    protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
        // An empty conjunction matches every row, so by default dateInterval is ignored (null
        // included) and everything loads.
        return Restrictions.conjunction();
    }

    @Override
    public Collection<T> loadAll(DateInterval dateInterval, UpdatableConversionContext conversionContext) {
        if (LOG.isTraceEnabled()) {
            // At trace level a separate count query with the same filter runs before the real
            // load.
            Criteria countCriteria = createLoadEntitiesCriteria(dateInterval);
            countCriteria.setProjection(Projections.rowCount());
            Number count = (Number) countCriteria.uniqueResult();
            LOG.trace(String.format("Loading instances: %s x %s", dataClass.getSimpleName(), count));
        }
        else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Loading instances: %s", dataClass.getSimpleName()));
        }

        Criteria criteria = createLoadEntitiesCriteria(dateInterval);
        // The LinkedHashSet also keeps the order the query returned entities in.
        Set<T> loaded = new LinkedHashSet<T>(criteria.list()); // filtering duplicates

        int loadedItemsCount = 0;
        for (T entity : loaded) {
            // Sums each entity's own item count for the log; e.g. three entities with 2, 0 and 5
            // items give 7.
            loadedItemsCount += entity.getItemsCount();
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Loaded  instances: %s", EntityUtil.toStringEntitiesCount(dataClass, loaded.size(), loadedItemsCount)));
        }
        return loaded;
    }

    @Override
    public boolean isCachedInMemory(CachedEntity entity) {
        // Every entity gets the same answer, the loader's own cacheability.
        return isCacheable();
    }

    @Override
    public Entity get(@NotNull Class cls, @NotNull Guid guid) {
        if (cls == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/HibernateEntityLoader.get must not be null");
        }
        if (guid == null) {
            throw new IllegalArgumentException("Argument 1 for @NotNull parameter of resto/db/loaders/HibernateEntityLoader.get must not be null");
        }
        // Same lookup as getTyped, for callers holding only a raw Class.
        return getTyped(cls, guid);
    }

    @Override
    public void deleteIfExists(@NotNull Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/HibernateEntityLoader.deleteIfExists must not be null");
        }
        // Unchecked cast: the entity is taken to be a T and dispatched to the typed overload.
        deleteIfExists((T) entity);
    }

    @Override
    public Entity updateOrMerge(@NotNull Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/HibernateEntityLoader.updateOrMerge must not be null");
        }
        // Returns whichever instance is persistent afterwards: the argument if it was attached,
        // otherwise the merged copy.
        return updateOrMerge((T) entity);
    }

    @Override
    public void delete(@NotNull Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/HibernateEntityLoader.delete must not be null");
        }
        // Routes to the typed delete, so a subclass overriding that overload changes this path as
        // well.
        delete((T) entity);
    }

    @Override
    public void update(@NotNull Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/HibernateEntityLoader.update must not be null");
        }
        // Routes to the typed update, hence to updateTransient.
        update((T) entity);
    }

    @Override
    public void save(@NotNull Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/HibernateEntityLoader.save must not be null");
        }
        // Routes to the typed save, so an override of that overload also governs this entry point.
        save((T) entity);
    }

}
