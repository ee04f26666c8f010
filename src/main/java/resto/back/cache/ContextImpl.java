/*
 * Derives the classes each client type receives from the registered entity loaders and their
 * registry subclasses, and delegates root-class lookup to AllEntityLoaders.
 */
package resto.back.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.PersistedEntity;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.PersistedEntityLoader;
import resto.db.metadata.ClassesRegistry;

/**
 * Посредством реализации позволяет задавать множество обрабатываемых классов.
 *
 */
class ContextImpl implements Context {

    /**
     * For each loader that updates this client type, adds the registry's subclasses of the
     * loader's data class. A new list is built on every call and is empty when no loader matches.
     */
    @Override
    public Collection<Class<? extends PersistedEntity>> getIncludedTypesForClient(@NotNull String clientType) {
        ClassesRegistry classesRegistry = RestoServiceLocator.get(ClassesRegistry.class);
        Collection<Class<? extends PersistedEntity>> persistentEntityTypes = new ArrayList<>();

        for (PersistedEntityLoader<?> loader : AllEntityLoaders.getPersistedEntityLoaders()) {
            if (loader.isUpdateClientsOfType(clientType)) {
                Set<? extends Class<? extends PersistedEntity>>subClasses = classesRegistry.getSubClasses(
                        loader.getDataClass().asSubclass(PersistedEntity.class));

                persistentEntityTypes.addAll(subClasses);
            }
        }
        return persistentEntityTypes;
    }

    @Nullable
    @Override
    public <T extends PersistedEntity> Class<? extends PersistedEntity> getRootClass(Class<T> cls) {
        return AllEntityLoaders.getRootClass(cls);
    }
}
