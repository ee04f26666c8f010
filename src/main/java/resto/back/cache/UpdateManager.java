/*
 * Declares what the update builder offers clients: entity updates since a revision for a set of
 * classes, the last flush revision of each class, and a blocking wait for new data. It works over
 * the context it keeps and an EntityManager that the subclass supplies.
 */
package resto.back.cache;

import java.util.Collection;
import java.util.Map;

import resto.db.EntityManager;
import resto.db.PersistedEntity;

/**
 * Builds the entity updates that clients get.
 */
public abstract class UpdateManager {
    protected final Context context;

    protected UpdateManager(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The entities of the classes changed after the revision. */
    public abstract EntitiesUpdate getUpdate(int fromRevision, Collection<Class<? extends PersistedEntity>> classes,
                                             String clientType, boolean useRawEntities);

    /** Class to the revision of its last flush, for the classes changed after the revision. */
    public abstract Map<Class<?>, Integer> getFilteredLastRevisions(int fromRevision, Collection<Class<?>> classes);

    /** Returns when there are changes for the client after the revision, or at the timeout. */
    public abstract void waitForData(String clientType, int fromRevision, long timeoutMillis, boolean useRawEntities);

    /**
     * Subclasses supply the entity source that the updates are built from.
     */
    protected abstract EntityManager getEntityManager();
}
