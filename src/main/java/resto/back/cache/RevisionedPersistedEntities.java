/*
 * Keeps the newest copy of each entity, grouped by the revision that copy carries, in two maps
 * that must stay in step: byRevision orders the revision buckets, and revisionById tells which
 * bucket holds an id. put moves an entity into its new bucket and trims the oldest buckets.
 * getModifiedAfter reads every bucket above a revision. All of this runs under the object's lock.
 */
package resto.back.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import resto.db.Guid;
import resto.db.PersistedEntity;

/**
 * The latest copy of each entity at its revision, for the last revisions only: past the maximum
 * number of distinct revisions the oldest are dropped and the start revision moves up to the
 * newest dropped one. Thread-safe.
 */
public class RevisionedPersistedEntities {
    private final int maxRevisionsToRemember;
    private int startRevision;
    private final NavigableMap<Integer, Map<Guid, PersistedEntity>> byRevision = new TreeMap<>();
    private final Map<Guid, Integer> revisionById = new HashMap<>();

    public RevisionedPersistedEntities(int maxRevisionsToRemember) {
        this(0, maxRevisionsToRemember);
    }

    public RevisionedPersistedEntities(int startRevision, int maxRevisionsToRemember) {
        this.startRevision = startRevision;
        this.maxRevisionsToRemember = maxRevisionsToRemember;
    }

    public synchronized void put(PersistedEntity entity) {
        // Records the new revision and gets the old one back, so the stale copy can be taken out
        // of its bucket before the new copy is added.
        Integer oldRevision = revisionById.put(entity.getId(), entity.getRevision());
        if (oldRevision != null) {
            Map<Guid, PersistedEntity> old = byRevision.get(oldRevision);
            old.remove(entity.getId());
            // Empty buckets are dropped so that byRevision's size counts only revisions still
            // holding entities.
            if (old.isEmpty()) {
                byRevision.remove(oldRevision);
            }
        }
        byRevision.computeIfAbsent(entity.getRevision(), revision -> new LinkedHashMap<>()).put(entity.getId(), entity);
        // Example: with a maximum of 2 and buckets 5 and 6, adding revision 7 drops bucket 5,
        // forgets its ids and sets the start to 5, because changes up to 5 are no longer held.
        while (byRevision.size() > maxRevisionsToRemember) {
            Map.Entry<Integer, Map<Guid, PersistedEntity>> oldest = byRevision.pollFirstEntry();
            revisionById.keySet().removeAll(oldest.getValue().keySet());
            startRevision = oldest.getKey();
        }
    }

    public synchronized void putAll(Collection<? extends PersistedEntity> entities) {
        entities.forEach(this::put);
    }

    /** The entities with a revision higher than the given one. */
    public synchronized List<PersistedEntity> getModifiedAfter(int revision) {
        List<PersistedEntity> result = new ArrayList<>();
        // Exclusive tail: revision 5 gives buckets 6 and up, in revision order.
        byRevision.tailMap(revision, false).values().forEach(entities -> result.addAll(entities.values()));
        return result;
    }

    public synchronized int getStartRevision() {
        return startRevision;
    }

    /** The highest revision held, or the start revision when empty. */
    public synchronized int getLastRevision() {
        return byRevision.isEmpty() ? startRevision : byRevision.lastKey();
    }

    public int getMaxRevisionsToRemember() {
        return maxRevisionsToRemember;
    }
}
