/*
 * Immutable holder that carries a call's entity update next to its result. The constructor stores
 * the update as given, null included, and the getter returns that same reference.
 */
package resto.rpc;

import org.jetbrains.annotations.Nullable;

import resto.back.cache.EntitiesUpdate;

/**
 * What a call brings beside its result: the client's entity update.
 */
public class ServiceResultSideEffectsInfo {
    @Nullable
    private final EntitiesUpdate entitiesUpdate;

    public ServiceResultSideEffectsInfo(@Nullable EntitiesUpdate entitiesUpdate) {
        this.entitiesUpdate = entitiesUpdate;
    }

    @Nullable
    public EntitiesUpdate getEntitiesUpdate() {
        return entitiesUpdate;
    }
}
