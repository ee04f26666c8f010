/*
 * Numbers entity Guids from 1 upwards and maps those local ids back to entities; the two maps are
 * read without locking, while assignment is synchronized.
 */
package resto.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives each entity a small int id, once, and finds the entity by it.
 */
public class LocalIdGenerator<T extends Entity> {
    private final Map<Integer, T> localidToEntity = new ConcurrentHashMap<>();
    private final Map<Guid, Integer> idToLocalid = new ConcurrentHashMap<>();
    private int maxValue;

    public Map<Integer, T> getLocalidToEntity() {
        return localidToEntity;
    }

    public synchronized void assignLocalId(T entity) {
        // computeIfAbsent keeps the first number given to a Guid, so assigning again only replaces
        // the stored entity. E.g. ids A, B, A give 1, 2, then 1 again, and maxValue stays 2.
        Integer localId = idToLocalid.computeIfAbsent(entity.getId(), id -> ++maxValue);
        localidToEntity.put(localId, entity);
    }

    public T getEntityByLocalId(Integer localId) {
        return localidToEntity.get(localId);
    }

    public synchronized int getMaxValue() {
        return maxValue;
    }
}
