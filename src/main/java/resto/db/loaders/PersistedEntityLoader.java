/*
 * Reads, writes and deletes persisted entities that are stored as serialized EntityRecord rows,
 * keyed by Guid and by a type name, through the current Hibernate session. A read turns a class
 * into the type names of the classes the ClassesRegistry reports for it, plus an OldName alias. It
 * then queries EntityRecord rows by those names (or by id) and deserializes each row through an
 * UpdatableConversionContext. A write first removes any DeletedEntity row for the id and then
 * merges a newly built record; a delete runs a bulk HQL DELETE. A LocalIdGenerator, whose local-id
 * map is registered with addIndexToSynchronize, gives entities local ids as they are added to the
 * indexes, and the untyped overrides at the end cast and hand off to the typed methods.
 */
package resto.db.loaders;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityCachingPolicy;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.LocalIdGenerator;
import resto.db.OldName;
import resto.db.PersistedEntity;
import resto.db.QueryBuilder;
import resto.db.UpdatableConversionContext;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.metadata.ClassesRegistry;
import resto.utils.DateInterval;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public class PersistedEntityLoader<T extends PersistedEntity>
        extends BaseEntityLoader<T> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Passed in by the two-argument constructor, so one generator can serve several loaders; the
     * other constructors create their own.
     */
    private final LocalIdGenerator<? super T> localidGenerator;

    /**
     * Stays true unless init finds an EntityCachingPolicy annotation on the data class;
     * addToIndexes reads it.
     */
    private boolean autoAssignLocalId = true;
    
    public PersistedEntityLoader(Class rootClass) {
        this(rootClass, new LocalIdGenerator<T>());
    }

    /**
     * Uses PersistedEntity itself as the root class, so this loader covers every persisted type.
     */
    public PersistedEntityLoader() {
        super(PersistedEntity.class);
        localidGenerator = new LocalIdGenerator<T>();

        addIndexToSynchronize(localidGenerator.getLocalidToEntity());

        setExcludeFromUpdateForAllClients(false);
    }

    public PersistedEntityLoader(Class<T> rootClass, LocalIdGenerator<? super T> localIdGenerator) {
        super(rootClass);
        this.localidGenerator = localIdGenerator;

        addIndexToSynchronize(localidGenerator.getLocalidToEntity());

        setExcludeFromUpdateForAllClients(false);
    }
    
    @Override
    public void init(Class dataClass, boolean inheritance) {
        super.init(dataClass, inheritance);

        // The annotation is read only once, here, so a policy change takes effect only when init
        // runs again.
        if (dataClass.isAnnotationPresent(EntityCachingPolicy.class)) {
            EntityCachingPolicy ann = (EntityCachingPolicy)dataClass.getAnnotation(EntityCachingPolicy.class);

            this.autoAssignLocalId = ann.autoAssignLocalId();
        }

    }

    @Nullable
    public <S extends T> S getEntity(@NotNull Class<S> cls, @NotNull Guid id) {
        EntityRecord entityRecord = HibernateUtil.getById(EntityRecord.class, id);
        if (entityRecord == null) {
            return null;
        } else {
            UpdatableConversionContext context = UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class));
            PersistedEntity persistedEntity = entityRecord.deserialize(context);
            return cls.cast(persistedEntity);
        }
    }

    public <S extends T> Collection<S> getAll(@NotNull Class<S> cls) {
        UpdatableConversionContext context = UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class));
        // The type names can include subclasses of cls and the OldName alias of the loader's data
        // class, so the records are narrowed to cls by filterElementsOfType afterwards.
        Collection<T> entities = loadEntities(getTypeNames(cls), null, context);
        return CollectionsUtil.filterElementsOfType(cls, entities);
    }

    @Override
    public Map<Guid, T> allocateAll(DateInterval dateInterval) {
        return Collections.emptyMap();
    }

    @Override
    public Collection<T> loadAll(DateInterval dateInterval, UpdatableConversionContext conversionContext) {
        try {
            return loadEntities(getTypeNames(dataClass), null, conversionContext);
        } catch (HibernateException e) {
            throw RestoException.wrap(e).format("Failed to load entities of class %s", getDataClass().getSimpleName());
        }
    }

    @NotNull
    private <S extends T> Set<String> getTypeNames(Class<S> cls) {
        Set<Class<? extends S>> classes = RestoServiceLocator.get(ClassesRegistry.class).getSubClasses(cls);
        if(classes.isEmpty()) {
            throw Exceptions.illegalArgument("Class is not persisted and has no persisted subclasses: %s", cls);
        }

        Set<String> typeNames = Sets.newHashSet();

        for (Class<? extends T> aClass : classes) {
            typeNames.add(EntityRecord.getTypeName(aClass));
        }

        if(getDataClass().isAnnotationPresent(OldName.class)) {
            String oldName = getDataClass().getAnnotation(OldName.class).value();
            if(LOG.isInfoEnabled()) {
                LOG.info(String.format("Loading old named entity of %s - %s", getDataClass().getSimpleName(), oldName));
            }
            typeNames.add(oldName);
        }

        return typeNames;
    }

    /**
     * At least one criterion must be given. When typeNames is set, PropertyUtil.split1 splits the
     * set into parts and runs the lambda on each part, so one query with its IN list is issued per
     * part.
     */
    private Collection<T> loadEntities(@Nullable final Set<String> typeNames, @Nullable final Guid id,
                                              @NotNull final UpdatableConversionContext conversionContext) {
        if(typeNames == null && id == null) {
            throw RestoException.format("All load criterias are null for %s", dataClass);
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Loading entities: %s", getDataClass().getSimpleName()));
        }

        Collection<T> entities = PropertyUtil.split1(typeNames, typeNamesPart -> {
            TypedCriteria<EntityRecord> criteria = TypedCriteria.forClass(EntityRecord.class)
                        .add(EntityRecord.TYPE.isIn(typeNamesPart));
            if(id != null) {
                criteria.add(EntityRecord.ID.isEqualTo(id));
            }

            // Iterators.transform is lazy, so Lists.newArrayList forces every record to be
            // deserialized while the lazy iterator is still open, inside the lambda.
            Iterator<EntityRecord> records = criteria.lazyList();
            return Lists.newArrayList(Iterators.transform(records,
                    entityRecord -> (T)entityRecord.deserialize(conversionContext)));
        });

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Loaded  entities: %s x %d", getDataClass().getSimpleName(), entities.size()));
        }

        return entities;
    }

    @Nullable
    public <S extends T> S load(Class<S> cls, Guid id, DateInterval dateInterval) {
        Collection<T> entities = loadEntities(null, id, UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class)));
        return entities.isEmpty() ? null : (S) entities.iterator().next();
    }

    @Override
    public boolean acceptsClass(Class cls) {
        return super.acceptsClass(cls) && PersistedEntity.class.isAssignableFrom(cls);
    }

    /**
     * The local id is assigned before the base indexing call, and only when autoAssignLocalId is
     * on.
     */
    public void addToIndexes(T entity, boolean created) {
        if(autoAssignLocalId) {
            localidGenerator.assignLocalId(entity);
        }
        super.addToIndexes(entity, created);
    }

    /**
     * save and update do the same thing: clear any deletion marker for the id, then merge.
     */
    public void save(@NotNull T entity) {
        removeDeletedEntity(entity);
        updateOrMerge(entity);
    }

    public void update(@NotNull T entity) {
        removeDeletedEntity(entity);
        updateOrMerge(entity);
    }

    /**
     * A bulk HQL delete of the DeletedEntity rows for this id; it does nothing when there are
     * none, and it keeps a saved entity from also being listed as deleted.
     */
    private void removeDeletedEntity(T entity) {
        Query query = HibernateSession.get().createQuery("DELETE FROM DeletedEntity WHERE deletedEntityId = :entityId");
        query.setParameter("entityId", entity.getId());
        query.executeUpdate();
    }

    /**
     * A missing row is only logged as a warning; nothing is thrown. deleteIfExists skips even the
     * warning.
     */
    public void delete(@NotNull T entity) {
        boolean deleted = tryDelete(entity);
        if (!deleted) {
            LOG.warn.format("Entity being deleted was not found in db: %s", entity);
        }
    }

    /**
     * A new EntityRecord is built from the entity on each call and merged, so Hibernate inserts or
     * updates the row by id. The method returns null, not the merged entity.
     */
    public <S extends T> S updateOrMerge(@NotNull S entity) {
        HibernateSession.get().merge(EntityRecord.createRecord(entity));
        return null;
    }

    public void deleteIfExists(@NotNull T entity) {
        tryDelete(entity);
    }

    /**
     * The extra criterion is ANDed with the type-name filter for each part of the split.
     * Lists.transform gives a lazy view, so each record is deserialized as filterElementsOfType
     * walks the list.
     */
    public <S extends T> Collection<S> findAll(Class<S> cls, final Criterion criterion, String rootAlias, final UpdatableConversionContext context) {
        Set<String> typeNames = getTypeNames(cls);

        return PropertyUtil.split1(typeNames, typeNamesPart -> {
            List<EntityRecord> records = TypedCriteria.forClass(EntityRecord.class)
                    .add(EntityRecord.TYPE.isIn(typeNamesPart))
                    .add(criterion).list();

            List<PersistedEntity> deserializedEntities = Lists.transform(records, record -> record.deserialize(context));
            
            return CollectionsUtil.filterElementsOfType(cls, deserializedEntities);
        });
    }

    /**
     * Uses a positional parameter and returns true when at least one row was removed.
     */
    private static boolean tryDelete(PersistedEntity entity) {
        Query query = new QueryBuilder("DELETE FROM EntityRecord WHERE id = ?", entity.getId()).createQuery(HibernateSession.get());
        int updated = query.executeUpdate();
        return updated > 0;
    }

    /**
     * Every entity of this loader counts as cached in memory, whatever its state.
     */
    public boolean isCachedInMemory(T entity) {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    /**
     * Reports the generator's maximum value, not a count of entities.
     */
    public int getLocalIdCounter() {
        return localidGenerator.getMaxValue();
    }

    /**
     * An unchecked cast: the generator is typed to a supertype of T, so a mismatch would surface
     * at the caller.
     */
    public T getEntityByLocalId(Integer localId) {
        return (T)localidGenerator.getEntityByLocalId(localId);
    }


    public LocalIdGenerator<? super T> getLocalidGenerator() {
        return localidGenerator;
    }

    // Untyped overloads of the base loader, delegating to the typed methods above

    @Override
    public void addToIndexes(CachedEntity entity, boolean created) {
        addToIndexes((T)entity, created);
    }

    @Override
    public boolean isCachedInMemory(CachedEntity entity) {
        return isCachedInMemory((T)entity);
    }

    @Override
    @Nullable
    public Entity get(@NotNull Class cls, @NotNull Guid id) {
        // The explicit checks throw IllegalArgumentException for null arguments before the typed
        // lookup runs; cls is raw, so the result is not checked against T.
        if (cls == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/PersistedEntityLoader.get must not be null");
        } else if (id == null) {
            throw new IllegalArgumentException("Argument 1 for @NotNull parameter of resto/db/loaders/PersistedEntityLoader.get must not be null");
        } else {
            return this.getEntity(cls, id);
        }
    }

    @Override
    public void deleteIfExists(@NotNull Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/PersistedEntityLoader.deleteIfExists must not be null");
        } else {
            // The cast to T checks only for a PersistedEntity (ClassCastException otherwise).
            this.deleteIfExists((T) entity);
        }
    }

    @Override
    public Entity updateOrMerge(@NotNull Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/PersistedEntityLoader.updateOrMerge must not be null");
        } else {
            // The cast to T erases to PersistedEntity, so any other Entity fails here with a
            // ClassCastException.
            return this.updateOrMerge((T) entity);
        }
    }

    @Override
    public void delete(@NotNull Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/PersistedEntityLoader.delete must not be null");
        } else {
            this.delete((T) entity);
        }
    }

    @Override
    public void update(@NotNull Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/PersistedEntityLoader.update must not be null");
        } else {
            this.update((T) entity);
        }
    }

    @Override
    public void save(@NotNull Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/PersistedEntityLoader.save must not be null");
        } else {
            this.save((T) entity);
        }
    }

}
