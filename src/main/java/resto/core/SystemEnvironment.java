/*
 * Gives each server run a fresh id, made when the object is built and unchanged afterwards.
 */
package resto.core;

import resto.db.Guid;

/**
 * Facts about this run of the server.
 */
public class SystemEnvironment {
    private final Guid instanceId = Guid.newGuid();

    /** Made once per server start. */
    public Guid getInstanceId() {
        return instanceId;
    }
}
