/*
 * Holds the one shared strategy, which treats PersistedEntity and every subtype as a reference;
 * XMLConverter.INSTANCE is built with it.
 */
package resto.db;

public final class EntitiesCutoffStrategies {
    private static final EntitiesCutoffStrategy PERSISTED_ENTITY = PersistedEntity.class::isAssignableFrom;

    private EntitiesCutoffStrategies() {
    }

    /** Cuts at nested PersistedEntity values. */
    public static EntitiesCutoffStrategy getPersistedEntityStrategy() {
        return PERSISTED_ENTITY;
    }
}
