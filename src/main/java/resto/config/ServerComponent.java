/*
 * Declares the single initialize hook that a server part gives the start to run.
 */
package resto.config;

/**
 * A part of the server that the start initializes, inside RestoExecutor.
 */
public interface ServerComponent {
    void initialize();
}
