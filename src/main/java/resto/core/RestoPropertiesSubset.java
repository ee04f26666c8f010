package resto.core;

/**
 * Marks a group of the server's settings.
 */
public interface RestoPropertiesSubset {
}
