/*
 * Static helpers over the thread's Hibernate session and the factory's class metadata, plus
 * shorthand for combining criteria. getById opens the thread's session when it has none; the
 * metadata checks only need the factory to be built.
 */
package resto.db.hibernate;

import java.util.Arrays;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.CascadeStyle;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

public final class HibernateUtil {
    private HibernateUtil() {
    }

    /** The entity with the id from the thread's session, null when there is none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> T getById(Class<T> cls, Guid id) {
        return (T) HibernateSession.get().get(cls, id);
    }

    /** Whether the mapped class has association or collection properties. */
    public static boolean isClassWithAssociations(Class<?> cls) {
        ClassMetadata metadata = HibernateSession.getSessionFactory().getClassMetadata(cls);
        // Unmapped classes give false. A class counts when any property type, whether a collection
        // or a single reference, is an association type.
        return metadata != null && Arrays.stream(metadata.getPropertyTypes()).anyMatch(Type::isAssociationType);
    }

    /** Whether the mapped class has properties whose operations cascade. */
    public static boolean isClassWithCascadeAssociations(Class<?> cls) {
        ClassMetadata metadata = HibernateSession.getSessionFactory().getClassMetadata(cls);
        // Cascade styles are read only when the metadata is an EntityPersister; otherwise, and for
        // unmapped classes, the answer is false.
        return metadata instanceof EntityPersister && Arrays.stream(((EntityPersister) metadata).getPropertyCascadeStyles())
                .anyMatch(style -> style != CascadeStyle.NONE);
    }

    public static Criterion and(Criterion left, Criterion right) {
        return Restrictions.and(left, right);
    }

    public static Criterion or(Criterion left, Criterion right) {
        return Restrictions.or(left, right);
    }
}
