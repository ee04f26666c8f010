/*
 * A single predicate over a value's class, consulted by XMLConverter's reference converter.
 */
package resto.db;

/**
 * Tells which values inside a serialized entity are written as references by id.
 */
public interface EntitiesCutoffStrategy {
    boolean isCutoff(Class<?> type);
}
