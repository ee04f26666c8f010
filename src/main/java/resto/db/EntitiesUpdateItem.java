/*
 * A fixed carrier of one entity change for clients, built only through the two factories: newItem
 * sets the XML, which may be null, and no object, while newRawItem sets the object and no XML, so
 * getEntity is null on XML items and getXml is null on raw ones.
 */
package resto.db;

import org.jetbrains.annotations.Nullable;

/**
 * One entity of an update sent to a client: as XML, or as the object itself (raw).
 */
public class EntitiesUpdateItem {
    private final Guid id;
    private final String type;
    @Nullable
    private final String xml;
    @Nullable
    private final Object entity;
    private final boolean deleted;

    /**
     * Private, so that no item carries both XML and an object.
     */
    private EntitiesUpdateItem(Guid id, String type, @Nullable String xml, @Nullable Object entity, boolean deleted) {
        this.id = id;
        this.type = type;
        this.xml = xml;
        this.entity = entity;
        this.deleted = deleted;
    }

    public static EntitiesUpdateItem newItem(Guid id, String type, @Nullable String xml, boolean deleted) {
        return new EntitiesUpdateItem(id, type, xml, null, deleted);
    }

    public static EntitiesUpdateItem newRawItem(Guid id, String type, Object entity, boolean deleted) {
        return new EntitiesUpdateItem(id, type, null, entity, deleted);
    }

    public Guid getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public String getXml() {
        return xml;
    }

    @Nullable
    public Object getEntity() {
        return entity;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        // E.g. type Order, deleted: "Order[<id>] deleted"; the suffix is empty when the item is
        // not deleted.
        return String.format("%s[%s]%s", type, id, deleted ? " deleted" : "");
    }
}
