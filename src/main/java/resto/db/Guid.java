/*
 * A fixed id wrapping a UUID; equality, hashing, ordering and text all come from that UUID, so a
 * Guid parsed from its toString equals the original.
 */
package resto.db;

import java.io.Serializable;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * An entity's id over a UUID. Hibernate stores it as a serializable value.
 */
public final class Guid implements Serializable, Comparable<Guid> {
    private static final long serialVersionUID = 1L;

    private final UUID uuid;

    /**
     * Private, so instances come only from the random and parsing factories.
     */
    private Guid(UUID uuid) {
        this.uuid = uuid;
    }

    public static Guid newGuid() {
        return new Guid(UUID.randomUUID());
    }

    public static Guid fromString(String value) {
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID.
        return new Guid(UUID.fromString(value));
    }

    @Override
    public boolean equals(Object o) {
        // False for null and for any object that is not a Guid.
        return o instanceof Guid && uuid.equals(((Guid) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public int compareTo(@NotNull Guid o) {
        return uuid.compareTo(o.uuid);
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
