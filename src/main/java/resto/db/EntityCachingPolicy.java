package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the entity cache treats the entities of the class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityCachingPolicy {
    /** Whether a local id is given to each entity that enters the indexes. */
    boolean autoAssignLocalId() default true;
}
