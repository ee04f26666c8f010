/*
 * Maps a Java class to the name under which its type reaches clients.
 */
package resto.db.metadata;

/**
 * Names the types sent to clients.
 */
public interface ClassResolver {
    String getName(Class<?> cls);
}
