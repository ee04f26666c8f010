/*
 * A mapped superclass that gives every entity a Guid id, new at construction, and a toString of
 * simple class name plus id.
 */
package resto.db;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import resto.db.hibernate.ComparableProperty;
import resto.utils.reflect.ReflectionUtil;

/**
 * The root of the server's entities: an object with a Guid id.
 */
@MappedSuperclass
public abstract class Entity {
    /**
     * Property handle on the id field, for use in queries.
     */
    public static final ComparableProperty<Guid> ID = new ComparableProperty<>("id");

    @Id
    protected Guid id = Guid.newGuid();

    public Guid getId() {
        return id;
    }

    /** A new instance of the class with the given id. */
    public static <T extends Entity> T create(Class<T> cls, Guid id) {
        // The instance is built by reflection, and the id it generated is then replaced, so the
        // result carries the given id.
        T entity = ReflectionUtil.createInstance(cls);
        entity.id = id;
        return entity;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
