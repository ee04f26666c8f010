/*
 * A static, synchronized registry that maps data classes to their loaders in registration order.
 * The getters return copies, so callers can iterate while other threads register. getLoader
 * resolves any class to the closest registered ancestor and returns that class's loader, so
 * subclasses share the loader of their root class.
 */
package resto.db.loaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The registered loaders, by the data class each serves.
 */
public final class AllEntityLoaders {
    private static final Map<Class<?>, BaseEntityLoader<?>> LOADERS = new LinkedHashMap<>();

    private AllEntityLoaders() {
    }

    public static synchronized void register(Class<?> dataClass, BaseEntityLoader<?> loader) {
        // Registering the same class again replaces its loader but keeps its original position in
        // the order.
        LOADERS.put(dataClass, loader);
    }

    public static synchronized Map<Class<?>, BaseEntityLoader<?>> getRegistered() {
        return new LinkedHashMap<>(LOADERS);
    }

    public static synchronized Collection<BaseEntityLoader<?>> getLoaders() {
        return new ArrayList<>(LOADERS.values());
    }

    public static synchronized Collection<PersistedEntityLoader<?>> getPersistedEntityLoaders() {
        List<PersistedEntityLoader<?>> result = new ArrayList<>();
        for (BaseEntityLoader<?> loader : LOADERS.values()) {
            if (loader instanceof PersistedEntityLoader) {
                result.add((PersistedEntityLoader<?>) loader);
            }
        }
        return result;
    }

    /** The loader of the class's root class. */
    @Nullable
    public static synchronized BaseEntityLoader<?> getLoader(Class<?> cls) {
        Class<?> rootClass = getRootClass(cls);
        return rootClass == null ? null : LOADERS.get(rootClass);
    }

    /** The nearest registered data class the class is assignable to. */
    @Nullable
    @SuppressWarnings("rawtypes")
    public static synchronized Class getRootClass(Class<?> cls) {
        Class<?> best = null;
        for (Class<?> dataClass : LOADERS.keySet()) {
            // Keeps the most specific match: with A and B registered and B extending A, a class C
            // extending B yields B, because A is assignable from B.
            if (dataClass.isAssignableFrom(cls) && (best == null || best.isAssignableFrom(dataClass))) {
                best = dataClass;
            }
        }
        return best;
    }
}
