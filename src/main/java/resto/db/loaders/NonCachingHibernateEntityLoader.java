package resto.db.loaders;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.Entity;

/**
 * This loader always reports itself as not cacheable. The no-arg constructor roots it at
 * CachedEntity.
 */
public class NonCachingHibernateEntityLoader<T extends CachedEntity> extends HibernateEntityLoader {
    public NonCachingHibernateEntityLoader() {
        super(CachedEntity.class);
    }

    public NonCachingHibernateEntityLoader(Class rootClass) {
        super(rootClass);
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public void save(@NotNull CachedEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter '" + "entity" + "' of " + "resto/db/loaders/NonCachingHibernateEntityLoader" + "" + "." + "save"
                + " must not be null");
        }
        super.updateOrMerge(entity);
    }

    @Override
    public void save(@NotNull Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter of %s.%s must not be null",
                0, "resto/db/loaders/NonCachingHibernateEntityLoader", "save"));
        }
        save((T) entity);
    }
}
