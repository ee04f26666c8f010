/*
 * Class helpers for entities: unwrapping Hibernate proxies and checking for the JPA entity
 * annotation.
 */
package resto.db;

import org.hibernate.Hibernate;
import org.jetbrains.annotations.NotNull;

public final class TypesUtil {
    private TypesUtil() {
    }

    /** The entity's class, without a Hibernate proxy. */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> getDataClass(@NotNull T entity) {
        return Hibernate.getClass(entity);
    }

    public static boolean isHibernatePersisted(Class<?> cls) {
        // True only for a class that carries @Entity itself, as the annotation is not inherited; a
        // @MappedSuperclass returns false.
        return cls.isAnnotationPresent(javax.persistence.Entity.class);
    }
}
