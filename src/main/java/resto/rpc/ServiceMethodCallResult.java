/*
 * An immutable pair of a service method's return value, which may be null, and the side-effect
 * information sent with it, such as an entity update.
 */
package resto.rpc;

import org.jetbrains.annotations.Nullable;

public class ServiceMethodCallResult {
    @Nullable
    private final Object result;
    private final ServiceResultSideEffectsInfo sideEffectsInfo;

    public ServiceMethodCallResult(@Nullable Object result, ServiceResultSideEffectsInfo sideEffectsInfo) {
        this.result = result;
        this.sideEffectsInfo = sideEffectsInfo;
    }

    @Nullable
    public Object getResult() {
        return result;
    }

    public ServiceResultSideEffectsInfo getSideEffectsInfo() {
        return sideEffectsInfo;
    }
}
