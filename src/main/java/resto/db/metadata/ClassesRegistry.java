/*
 * Scans the context class loader's class path with Guava's ClassPath, loads every class in package
 * resto or below it, and keeps the ones annotated @DataClass in discovery order. getSubClasses
 * answers type queries from that set, and getName names a class by its simple name. Nothing is
 * found until loadClasses runs.
 */
package resto.db.metadata;

import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import resto.RestoException;
import resto.db.DataClass;
import resto.utils.log4j.RestoLogger;

/**
 * The @DataClass classes under the package "resto", found on the class path at start.
 */
public class ClassesRegistry implements ClassResolver {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String ROOT_PACKAGE = "resto";

    private final Set<Class<?>> classes = new LinkedHashSet<>();

    /** Registers the @DataClass classes of the class path. */
    public void loadClasses() {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            for (ClassPath.ClassInfo info : ClassPath.from(loader).getAllClasses()) {
                // The added dot keeps out packages such as restofoo while still accepting resto
                // itself and its subpackages.
                if (info.getPackageName().equals(ROOT_PACKAGE) || info.getPackageName().startsWith(ROOT_PACKAGE + ".")) {
                    Class<?> cls = info.load();
                    if (cls.isAnnotationPresent(DataClass.class)) {
                        // The set is a set, so running loadClasses twice adds no duplicates.
                        classes.add(cls);
                    }
                }
            }
        } catch (IOException e) {
            throw RestoException.wrap(e).format("Failed to read the class path");
        }
        LOG.info(String.format("Registered %d data classes", classes.size()));
    }

    /** The registered classes assignable to the class, itself included. */
    @SuppressWarnings("unchecked")
    public <T> Set<Class<? extends T>> getSubClasses(Class<T> cls) {
        Set<Class<? extends T>> result = new LinkedHashSet<>();
        for (Class<?> registered : classes) {
            // The class itself is included when it is registered, and an interface matches its
            // registered implementors.
            if (cls.isAssignableFrom(registered)) {
                result.add((Class<? extends T>) registered);
            }
        }
        return result;
    }

    @Override
    public String getName(Class<?> cls) {
        return cls.getSimpleName();
    }
}
