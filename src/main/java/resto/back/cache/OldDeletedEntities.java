/*
 * Keeps the deletions read from the DeletedEntity table after a given revision, so updates for
 * clients older than the cache can still report removed entities. load fills the list once, and
 * getDeleted filters it for each request.
 */
package resto.back.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import resto.db.DeletedEntity;
import resto.db.EntitiesUpdateItem;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;

/**
 * The deletions recorded in the database before the start, for updates from older revisions.
 */
public class OldDeletedEntities {
    private volatile int startRevision;
    private volatile List<DeletedEntity> deleted = new ArrayList<>();

    /** Reads the deletions after the revision, which becomes the start. */
    @SuppressWarnings("unchecked")
    public void load(int fromRevision) {
        // The query sorts by revision. The whole list is put into the volatile field at once, so a
        // reader holds either the old list or the new one.
        deleted = HibernateSession.exec(() -> (List<DeletedEntity>) new QueryBuilder(
                "FROM DeletedEntity WHERE revision > ? ORDER BY revision", fromRevision)
                .createQuery(HibernateSession.get()).list(), true, true, false, null);
        startRevision = fromRevision;
    }

    public void initEmpty() {
        deleted = new ArrayList<>();
    }

    public int getStartRevision() {
        return startRevision;
    }

    /** The deletions after the revision, as items without XML. */
    public Collection<EntitiesUpdateItem> getDeleted(int fromRevision) {
        List<EntitiesUpdateItem> result = new ArrayList<>();
        for (DeletedEntity entity : deleted) {
            // Strictly greater, so a deletion at exactly fromRevision counts as already known to
            // the client.
            if (entity.getRevision() > fromRevision) {
                // The items are built from the id and type name only, with no XML.
                result.add(EntitiesUpdateItem.newItem(entity.getDeletedEntityId(), entity.getTypeName(), null, true));
            }
        }
        return result;
    }
}
