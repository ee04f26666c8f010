/*
 * Records, for each entity class, the highest revision at which it was flushed, and answers which
 * classes of a given set changed after a client's revision.
 */
package resto.back.cache;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The revision of the last flush of each class.
 */
public class EntityLastRevisions {
    private final int startRevision;
    private final Map<Class<?>, Integer> lastRevisions = new ConcurrentHashMap<>();

    public EntityLastRevisions(int startRevision) {
        this.startRevision = startRevision;
    }

    public void updateLastRevisions(int revision, Set<Class<?>> classes) {
        for (Class<?> cls : classes) {
            // Merging with max keeps the highest revision, so a late call carrying an older
            // revision never moves a class back.
            lastRevisions.merge(cls, revision, Math::max);
        }
    }

    /**
     * Class to last revision, for the classes changed after the revision; a class not flushed
     * since the start counts as changed at the start revision.
     */
    public Map<Class<?>, Integer> getLastModifiedRevisions(int fromRevision, Collection<Class<?>> classes) {
        // Insertion order keeps the caller's class order.
        Map<Class<?>, Integer> result = new LinkedHashMap<>();
        for (Class<?> cls : classes) {
            // Example: with start 100 and a class never flushed, fromRevision 90 gives 100 and the
            // class is listed, while fromRevision 100 leaves it out.
            int revision = lastRevisions.getOrDefault(cls, startRevision);
            if (revision > fromRevision) {
                result.put(cls, revision);
            }
        }
        return result;
    }
}
