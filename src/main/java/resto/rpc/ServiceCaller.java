/*
 * Builds, for one @RemoteService class, a name-keyed table of ServiceMethodCaller objects from its
 * public @Op methods and supplies the instance those callers invoke on. of() is the entry point:
 * it scans the methods, rejects duplicate names, and notes whether any @Op method is non-static.
 * It then fills the table through ServiceMethodCallerFactory. The instance is created lazily on
 * first request: a registration in the service locator is used if present, otherwise a new one is
 * made by reflection.
 */
package resto.rpc;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

public class ServiceCaller<T> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * A TreeMap, so getMethodNames lists operations in alphabetical order; it is filled only
     * inside of().
     */
    private final NavigableMap<String, ServiceMethodCaller> methodCallers = new TreeMap<>();
    private final Class<T> serviceClass;
    private final boolean instanceRequired;
    private volatile T serviceImpl;
    private final String serviceName;

    private ServiceCaller(Class<T> serviceClass, String serviceName, boolean instanceRequired) {
        this.serviceClass = serviceClass;
        this.serviceName = serviceName;
        this.instanceRequired = instanceRequired;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Nullable
    synchronized T getServiceImpl() {
        // Static-only services return null here, and the reflective invoke then runs the static
        // method without a target.
        if (instanceRequired && serviceImpl == null) {
            serviceImpl = createImpl();
        }

        return serviceImpl;
    }

    @NotNull
    private synchronized T createImpl() {
        // A null from the locator means no registered service, so a new instance is built
        // reflectively.
        T result = RestoServiceLocator.getInstance().tryGetService(serviceClass);
        if (result != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Service %s loaded from service locator", serviceClass));
            }

            return result;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Creating new instance of service %s", serviceClass));
        }

        return ReflectionUtil.createInstance(serviceClass);
    }

    public ServiceMethodCaller getMethodCaller(String methodName) {
        return methodCallers.get(methodName);
    }

    public List<String> getMethodNames() {
        return new ArrayList<>(methodCallers.keySet());
    }

    public Collection<ServiceMethodCaller> getMethods() {
        // Returns the map's values view, not a copy.
        return methodCallers.values();
    }

    public Class<T> getServiceClass() {
        return serviceClass;
    }

    public static <T> ServiceCaller<T> of(Class<T> serviceClass) {
        boolean hasNonStaticMethods = false;
        final Map<String, Method> opMethods = new HashMap<>();
        // getMethods covers public methods only, including inherited ones, so a non-public @Op
        // method is never registered.
        for (Method method : serviceClass.getMethods()) {
            if (method.isAnnotationPresent(Op.class)) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    hasNonStaticMethods = true;
                }

                // The map is keyed by name alone, so overloads of one @Op name fail even with
                // different parameters.
                if (opMethods.containsKey(method.getName())) {
                    throw RestoException.format("Duplicate method name '%s' in %s", method.getName(), serviceClass);
                }

                opMethods.put(method.getName(), method);
            }
        }

        if (!hasNonStaticMethods && LOG.isTraceEnabled()) {
            LOG.trace(String.format("Service %s does not require instance", serviceClass));
        }

        // getServiceName throws for a class without @RemoteService before any method caller is
        // made.
        final ServiceCaller<T> result = new ServiceCaller<>(serviceClass, getServiceName(serviceClass), hasNonStaticMethods);
        final ServiceMethodCallerFactory factory = RestoServiceLocator.get(ServiceMethodCallerFactory.class);
        // Each caller gets the finished ServiceCaller, whose getServiceImpl it later uses to find
        // the target.
        opMethods.forEach((opName, opMethod) -> result.methodCallers.put(opName, factory.create(result, opMethod)));
        return result;
    }

    public static String getServiceName(Class<?> service) {
        if (!service.isAnnotationPresent(RemoteService.class)) {
            throw RestoException.format("Service class must be annotated as @RemoteService: %s", service);
        }
        return service.getAnnotation(RemoteService.class).name();
    }

    public static String[] getArgumentNames(Method method) {
        final Annotation[][] ann = method.getParameterAnnotations();
        String[] argNames = new String[ann.length];
        for (int i = 0; i < ann.length; i++) {
            for (Annotation annotation : ann[i]) {
                if (annotation instanceof Arg) {
                    argNames[i] = ((Arg)annotation).value();
                }
            }

            if (argNames[i] == null) {
                throw RestoException.format("Annotation @Arg not present for parameter #%s of method %s", i, method);
            }
        }
        return argNames;
    }
}
