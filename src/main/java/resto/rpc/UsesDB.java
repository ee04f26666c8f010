package resto.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The service method works on the database directly, in a transaction of its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UsesDB {
    /** Whether the method writes; otherwise its transaction is rolled back. */
    boolean write() default false;

    /** The session stays open after the call, for the result to be read lazily. */
    boolean lazyResult() default false;

    /** Wait until the client's revision is flushed before the call. */
    boolean requiresSync() default false;
}
