/*
 * read clears the missed flag and converts through XMLConverter.INSTANCE with this context, and
 * the converter calls resolve for each reference, so a single null marks the result. Such results
 * are kept with their XML in insertion order, so that readUnresolvedAgain can fill the same
 * objects again once the referenced entities exist.
 */
package resto.db;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the entity references met while reading XML, by id, through an entity manager. It notes
 * what it read with a reference that it could not resolve, so that it can be read again.
 */
public class UpdatableConversionContext {
    @Nullable
    private final EntityManager entityManager;
    private final Map<Object, String> unresolved = new LinkedHashMap<>();
    private boolean missed;

    private UpdatableConversionContext(@Nullable EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public static UpdatableConversionContext newInstance(@Nullable EntityManager entityManager) {
        return new UpdatableConversionContext(entityManager);
    }

    /** Null when the manager does not hold the entity. */
    @Nullable
    public <T> T resolve(Class<T> cls, Guid id) {
        // With no manager, every reference is a miss.
        T entity = entityManager == null ? null : entityManager.get(cls, id);
        // The OR keeps the flag set once any reference in the current read has failed.
        missed |= entity == null;
        return entity;
    }

    /** Reads an object from XML, noting it when a reference in it was not resolved. */
    public Object read(String xml) {
        missed = false;
        Object result = XMLConverter.INSTANCE.fromXml(xml, this, null);
        if (missed) {
            // The object itself is the key, so the map depends on the result's equals and
            // hashCode.
            unresolved.put(result, xml);
        }
        return result;
    }

    /** Reads what had an unresolved reference again, into the same instances. */
    public void readUnresolvedAgain() {
        // Entries stay in the map after the second read, so each later call reads all of them
        // again.
        unresolved.forEach((object, xml) -> XMLConverter.INSTANCE.fromXml(xml, this, object));
    }
}
