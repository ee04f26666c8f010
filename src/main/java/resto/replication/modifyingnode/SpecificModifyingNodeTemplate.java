/*
 * Contract for processing that receives a flush hook and a Guid-mapping function.
 */
package resto.replication.modifyingnode;

import com.google.common.base.Function;

import resto.db.Guid;

public interface SpecificModifyingNodeTemplate {
    void processWith(Runnable onSavedGuidsFlushHook, Function<Guid, Guid> transformFunction);
}
