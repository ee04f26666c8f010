/*
 * Groups one commit's created, updated and deleted entities by id and snapshots each with
 * XMLConverter.deepClone when constructed. EntitiesFlushTimer writes the snapshots rather than the
 * live entities, and its listeners receive the whole task afterwards.
 */
package resto.db;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The changes of one commit, to be written to the database. The persisted copies are taken at
 * commit, so later changes of the cached entities do not reach this write.
 */
public class EntitiesFlushTask {
    private final int revision;
    private final Map<Guid, CachedEntity> toCreate;
    private final Map<Guid, CachedEntity> toUpdate;
    private final Map<Guid, CachedEntity> toDelete;
    private final Map<Guid, CachedEntity> originals = new LinkedHashMap<>();
    private final Map<Guid, CachedEntity> persistedCopies = new HashMap<>();

    public EntitiesFlushTask(int revision, Map<Guid, CachedEntity> toCreate, Map<Guid, CachedEntity> toUpdate,
                             Map<Guid, CachedEntity> toDelete) {
        this.revision = revision;
        this.toCreate = toCreate;
        this.toUpdate = toUpdate;
        this.toDelete = toDelete;
        // When an id sits in more than one map, the entity from the later map (delete last)
        // replaces the value, but the id keeps the position where it was first inserted.
        originals.putAll(toCreate);
        originals.putAll(toUpdate);
        originals.putAll(toDelete);
        // Cloning without cutoff copies nested entities whole, so a snapshot shares no objects
        // with the cached entity.
        originals.forEach((id, entity) -> persistedCopies.put(id, XMLConverter.INSTANCE.deepClone(entity, false)));
    }

    public int getRevision() {
        return revision;
    }

    public Collection<Guid> getEntitiesToCreateIds() {
        return toCreate.keySet();
    }

    public Collection<Guid> getEntitiesToUpdateIds() {
        return toUpdate.keySet();
    }

    public Collection<Guid> getEntitiesToDeleteIds() {
        return toDelete.keySet();
    }

    public CachedEntity getEntityPersistedCopy(Guid id) {
        return persistedCopies.get(id);
    }

    public Map<Guid, CachedEntity> getEntitiesOriginal() {
        return originals;
    }
}
