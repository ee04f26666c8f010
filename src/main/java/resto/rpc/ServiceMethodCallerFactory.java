/*
 * Chooses the caller implementation for each method from the runtime context when the caller is
 * created. Every caller gets the one shared utility instance, so licence connections are recorded
 * in one place.
 */
package resto.rpc;

import java.lang.reflect.Method;

import resto.server.RuntimeContext;

/**
 * Makes the caller of a service method for the way the server runs: over the entity cache when it
 * is loaded, else over the database.
 */
public class ServiceMethodCallerFactory {
    private final ServiceMethodCallerUtility utility = new ServiceMethodCallerUtility();

    public ServiceMethodCaller create(ServiceCaller<?> serviceCaller, Method method) {
        return RuntimeContext.getRuntimeContext().needsLoadDatabase()
                ? new AemServiceMethodCaller(serviceCaller, method, utility)
                : new DbServiceMethodCaller(serviceCaller, method, utility);
    }
}
