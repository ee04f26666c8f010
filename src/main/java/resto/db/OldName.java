/*
 * XMLConverter's mapper reads the value and, for names it cannot resolve, compares them with the
 * class's full name whose simple name is swapped for this value.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The type name under which records of the class were stored before it was renamed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OldName {
    String value();
}
