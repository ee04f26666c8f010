/*
 * A Hibernate entity holding the id, type name and revision of a removed entity;
 * EntitiesFlushTimer saves one each time it deletes a PersistedEntity.
 */
package resto.db;

import javax.persistence.Id;

/**
 * Marks an entity deleted at a revision, so that clients learn of it after a restart.
 */
@javax.persistence.Entity
public class DeletedEntity {
    /**
     * The row's own id is a fresh Guid, separate from deletedEntityId, so one entity id may appear
     * in several rows.
     */
    @Id
    private Guid id = Guid.newGuid();
    private Guid deletedEntityId;
    private String typeName;
    private int revision;

    protected DeletedEntity() {
    }

    public DeletedEntity(Guid deletedEntityId, String typeName, int revision) {
        this.deletedEntityId = deletedEntityId;
        this.typeName = typeName;
        this.revision = revision;
    }

    public Guid getDeletedEntityId() {
        return deletedEntityId;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getRevision() {
        return revision;
    }
}
