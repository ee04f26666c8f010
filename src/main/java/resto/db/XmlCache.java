/*
 * Looks up the cached XML of an entity when read as a given class, and drops an entity's cached
 * XML.
 */
package resto.db;

/**
 * XML of entities kept for building updates.
 */
public interface XmlCache<T> {
    String get(T entity, Class<? super T> cls);

    void remove(T entity);
}
