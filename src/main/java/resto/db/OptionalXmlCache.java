/*
 * Reads and writes the entries map of XmlCacheHolder directly, keyed by entity id, so whoever
 * shares the holder shares the cache.
 */
package resto.db;

/**
 * An XML cache of PersistedEntities: a hit needs the same id and revision, a miss converts the
 * entity and keeps the result.
 */
public class OptionalXmlCache implements XmlCache<PersistedEntity> {
    private final XmlCacheHolder holder;
    private final XMLConverter converter;

    public OptionalXmlCache(XmlCacheHolder holder, XMLConverter converter) {
        this.holder = holder;
        this.converter = converter;
    }

    @Override
    public String get(PersistedEntity entity, Class<? super PersistedEntity> cls) {
        // An entry from another revision counts as a miss and is overwritten below. E.g. entry at
        // revision 3, entity at 4: the entity is converted again and the entry replaced with
        // revision 4.
        XmlCacheHolder.Entry entry = holder.entries.get(entity.getId());
        if (entry != null && entry.revision == entity.getRevision()) {
            return entry.xml;
        }
        String xml = converter.toXml(entity);
        holder.entries.put(entity.getId(), new XmlCacheHolder.Entry(entity.getRevision(), xml));
        return xml;
    }

    @Override
    public void remove(PersistedEntity entity) {
        // The next get for this entity then converts it again.
        holder.entries.remove(entity.getId());
    }
}
