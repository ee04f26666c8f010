/*
 * A revision accessor shared by replicated objects, with a comparator that orders them by it.
 */
package resto.replication;

import java.util.Comparator;

/**
 * An object that carries the revision of its last change.
 */
public interface Replicatable {
    /** Ascending revision. */
    Comparator<Replicatable> REVISION_COMPARATOR = Comparator.comparingInt(Replicatable::getRevision);

    int getRevision();
}
