/*
 * getRevision meets the Replicatable contract and is what OptionalXmlCache matches entries against
 * and what EntityRecord stores.
 */
package resto.db;

import javax.persistence.MappedSuperclass;

import resto.replication.Replicatable;

/**
 * A cached entity that carries the revision of its last change; the cache stamps it on commit.
 */
@MappedSuperclass
public abstract class PersistedEntity extends CachedEntity implements Replicatable {
    protected int revision;

    @Override
    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }
}
