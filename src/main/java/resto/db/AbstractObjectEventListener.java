/*
 * Base class for commit listeners: create, update and delete events all go to one onAny hook
 * unless a subclass overrides a specific event.
 */
package resto.db;

/**
 * Hears of the entities a commit created, updated or deleted; each event calls {@link #onAny}.
 */
public abstract class AbstractObjectEventListener<T> {
    public void onCreate(T object) {
        onAny(object);
    }

    public void onUpdate(T object) {
        onAny(object);
    }

    public void onDelete(T object) {
        onAny(object);
    }

    protected abstract void onAny(T object);
}
