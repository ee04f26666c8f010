/*
 * Base for entities the cache may hold, each counting as one item in the load statistics unless a
 * subclass overrides getItemsCount.
 */
package resto.db;

import javax.persistence.MappedSuperclass;

/**
 * An entity that the entity cache may hold.
 */
@MappedSuperclass
public abstract class CachedEntity extends Entity {
    /** How many items the entity counts for in the load statistics. */
    public int getItemsCount() {
        return 1;
    }
}
