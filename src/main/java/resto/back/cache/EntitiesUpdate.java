/*
 * Collects the entity items sent to a client, together with the revision they bring it up to, the
 * server instance that produced them and whether they replace the client's whole cache.
 */
package resto.back.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import resto.db.EntitiesUpdateItem;
import resto.db.Guid;

/**
 * The entities a client gets, up to a revision.
 */
public class EntitiesUpdate {
    private final int revision;
    private final Guid serverInstanceId;
    private final boolean fullUpdate;
    /**
     * Filled by addEntity and addEntities in call order; getItems returns this same list, so
     * changes made through it show in the update.
     */
    private final List<EntitiesUpdateItem> items = new ArrayList<>();

    public EntitiesUpdate(int revision, Guid serverInstanceId, boolean fullUpdate) {
        this.revision = revision;
        this.serverInstanceId = serverInstanceId;
        this.fullUpdate = fullUpdate;
    }

    public void addEntity(EntitiesUpdateItem item) {
        items.add(item);
    }

    public void addEntities(Collection<EntitiesUpdateItem> newItems) {
        items.addAll(newItems);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int getRevision() {
        return revision;
    }

    public Guid getServerInstanceId() {
        return serverInstanceId;
    }

    public boolean isFullUpdate() {
        return fullUpdate;
    }

    public List<EntitiesUpdateItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        // The server instance id is left out of the text.
        return String.format("EntitiesUpdate{revision=%d, full=%b, items=%s}", revision, fullUpdate, items);
    }
}
