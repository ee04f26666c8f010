/*
 * Stores a PersistedEntity as one row of id, simple class name, XML from
 * XMLConverter.INSTANCE.toXml and revision; deserialize reads it back through a context that
 * resolves references.
 */
package resto.db;

import javax.persistence.Id;
import javax.persistence.Lob;

import resto.db.hibernate.ComparableProperty;

/**
 * A PersistedEntity stored as XML under its type name.
 */
@javax.persistence.Entity
public class EntityRecord {
    public static final ComparableProperty<String> TYPE = new ComparableProperty<>("typeName");
    public static final ComparableProperty<Guid> ID = new ComparableProperty<>("id");

    @Id
    private Guid id;
    private String typeName;
    @Lob
    private String xml;
    private int revision;

    protected EntityRecord() {
    }

    /**
     * Simple name without the package; EntitiesFlushTimer uses the same form for DeletedEntity
     * rows.
     */
    public static String getTypeName(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static EntityRecord createRecord(PersistedEntity entity) {
        EntityRecord record = new EntityRecord();
        record.id = entity.getId();
        // Uses the class without proxies, so a Hibernate proxy is never recorded under the proxy
        // class's name.
        record.typeName = getTypeName(TypesUtil.getDataClass(entity));
        // toXml writes with cutoff, so nested PersistedEntities appear only as references by id.
        record.xml = XMLConverter.INSTANCE.toXml(entity);
        record.revision = entity.getRevision();
        return record;
    }

    public PersistedEntity deserialize(UpdatableConversionContext context) {
        // The context resolves the references in the XML and notes when one is missing.
        return (PersistedEntity) context.read(xml);
    }
}
