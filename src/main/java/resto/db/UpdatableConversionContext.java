package resto.db;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the entity references met while reading XML, by id, through an entity manager.
 */
public class UpdatableConversionContext {
    @Nullable
    private final EntityManager entityManager;

    private UpdatableConversionContext(@Nullable EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public static UpdatableConversionContext newInstance(@Nullable EntityManager entityManager) {
        return new UpdatableConversionContext(entityManager);
    }

    /** Null when the manager does not hold the entity. */
    @Nullable
    public <T> T resolve(Class<T> cls, Guid id) {
        return entityManager == null ? null : entityManager.get(cls, id);
    }
}
