package resto.caller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a remote service that clients may call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Op {
    /** Wait until the call's changes are flushed to the database before answering. */
    boolean waitFlush() default false;

    /** Send the client no entity update with the result. */
    boolean dontSendEntityUpdates() default false;
}
