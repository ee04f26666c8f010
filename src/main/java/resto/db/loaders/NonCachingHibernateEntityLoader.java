/*
 * Hibernate loader that reports itself non-cacheable and saves through update-or-merge instead of
 * persist, with CachedEntity as its default root class.
 */
package resto.db.loaders;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.Entity;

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
            throw new IllegalArgumentException("Argument for @NotNull parameter 'entity' of resto/db/loaders/NonCachingHibernateEntityLoader.save must not be null");
        }
        // An attached instance is updated, and any other is merged, so saving an entity whose row
        // already exists updates it.
        super.updateOrMerge(entity);
    }

    @Override
    public void save(@NotNull Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Argument 0 for @NotNull parameter of resto/db/loaders/NonCachingHibernateEntityLoader.save must not be null");
        }
        // Casts and routes to the overload above, so both save entry points use updateOrMerge.
        save((T) entity);
    }
}
