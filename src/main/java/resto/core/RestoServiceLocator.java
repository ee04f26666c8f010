/*
 * A single process-wide map from service class to instance. The start registers each service under
 * one or more classes, and callers look a service up by that same class: strictly through get, or
 * through tryGetService, which may return null.
 */
package resto.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.Exceptions;

/**
 * The one registry of the server's services, filled by the start.
 */
public class RestoServiceLocator {
    private static final RestoServiceLocator INSTANCE = new RestoServiceLocator();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static RestoServiceLocator getInstance() {
        return INSTANCE;
    }

    /**
     * Throws IllegalStateException when no service is registered for the class.
     */
    @NotNull
    public static <T> T get(@NotNull Class<T> serviceClass) {
        T service = INSTANCE.tryGetService(serviceClass);
        if (service == null) {
            throw Exceptions.illegalState("Service is not registered: %s", serviceClass.getName());
        }
        return service;
    }

    @Nullable
    public <T> T tryGetService(@NotNull Class<T> serviceClass) {
        // Lookup is by exact key, not by subtype: an instance registered under an implementation
        // class is found under its interface only if it was also registered there.
        return serviceClass.cast(services.get(serviceClass));
    }

    public <T> void register(@NotNull Class<T> serviceClass, @NotNull T service) {
        // A second registration under the same class replaces the first.
        services.put(serviceClass, service);
    }
}
