/*
 * Abstract base of the per-root-class loaders. Subclasses supply loading, allocation and the save,
 * update and delete operations. The base keeps the data class, the inheritance flag, whether
 * clients get updates, and a list of maps to purge when entities leave. dataClass and inheritance
 * are set only by init, so they stay null and false until the start calls it.
 */
package resto.db.loaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.UpdatableConversionContext;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;

/**
 * Loads and writes the entities of one root class. The start calls {@link #init} with the class
 * the loader is registered for.
 */
public abstract class BaseEntityLoader<T extends CachedEntity> {
    /**
     * Fixed at construction and used by acceptsClass; it is separate from dataClass, which init
     * sets later.
     */
    private final Class rootClass;
    protected Class<T> dataClass;
    protected boolean inheritance;
    /**
     * Defaults to true, so isUpdateClientsOfType returns false for every client type until the
     * setter clears it.
     */
    private boolean excludeFromUpdateForAllClients = true;
    private final List<Map<?, ?>> indexesToSynchronize = new ArrayList<>();

    protected BaseEntityLoader(Class rootClass) {
        this.rootClass = rootClass;
    }

    @SuppressWarnings("unchecked")
    public void init(Class dataClass, boolean inheritance) {
        this.dataClass = dataClass;
        this.inheritance = inheritance;
    }

    public Class<T> getDataClass() {
        return dataClass;
    }

    @SuppressWarnings("unchecked")
    public boolean acceptsClass(Class cls) {
        // Accepts the root class and every subclass or implementor of it.
        return rootClass.isAssignableFrom(cls);
    }

    public boolean isCacheable() {
        return true;
    }

    /** Whether clients of the type get the changes of this loader's entities. */
    public boolean isUpdateClientsOfType(String clientType) {
        // The client type is not consulted here; only the loader-wide flag decides.
        return !excludeFromUpdateForAllClients;
    }

    public void setExcludeFromUpdateForAllClients(boolean excludeFromUpdateForAllClients) {
        this.excludeFromUpdateForAllClients = excludeFromUpdateForAllClients;
    }

    /** The map is kept in step with this loader's indexes. */
    protected void addIndexToSynchronize(Map<?, ?> index) {
        indexesToSynchronize.add(index);
    }

    /** Called for each entity the cache loads or commits; the loaders with indexes add to them. */
    public void addToIndexes(CachedEntity entity, boolean created) {
    }

    /** Removes the entity from the synchronized maps. */
    public void removeFromIndexes(CachedEntity entity) {
        for (Map<?, ?> index : indexesToSynchronize) {
            // Matches by id rather than identity, so any copy of the entity is dropped. Values
            // that are not Entity are left alone, and every matching value is removed, not just
            // the first.
            index.values().removeIf(value -> value instanceof Entity && ((Entity) value).getId().equals(entity.getId()));
        }
    }

    public boolean isInInterval(T entity, IntervalCriteria<Date> dateInterval) {
        return true;
    }

    @Nullable
    public abstract <S extends T> S load(Class<S> cls, Guid id, DateInterval dateInterval);

    /** Instances with only their ids set, by id. */
    public abstract Map<Guid, T> allocateAll(DateInterval dateInterval);

    public abstract Collection<T> loadAll(DateInterval dateInterval, UpdatableConversionContext conversionContext);

    public abstract boolean isCachedInMemory(CachedEntity entity);

    @Nullable
    public abstract Entity get(@NotNull Class cls, @NotNull Guid id);

    public abstract void save(@NotNull Entity entity);

    public abstract void update(@NotNull Entity entity);

    public abstract Entity updateOrMerge(@NotNull Entity entity);

    public abstract void delete(@NotNull Entity entity);

    public abstract void deleteIfExists(@NotNull Entity entity);
}
