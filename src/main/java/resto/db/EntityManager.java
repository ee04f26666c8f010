package resto.db;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.Nullable;

/**
 * Access to the entities.
 */
public interface EntityManager {
    <T> Collection<T> getAll(Class<T> cls);

    /** Null when there is no such entity. */
    @Nullable
    <T> T get(Class<T> cls, Guid id);

    <T> T callTransacted(Callable<T> callable);
}
