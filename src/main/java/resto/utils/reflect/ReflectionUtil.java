/*
 * Reflection helpers. One creates an instance through a class's no-argument constructor even when
 * it is private; the other reads the stack to find who called the calling method.
 */
package resto.utils.reflect;

import java.lang.reflect.Constructor;

import resto.RestoException;

public final class ReflectionUtil {
    private ReflectionUtil() {
    }

    /** A new instance made by the class's no-argument constructor, accessible or not. */
    public static <T> T createInstance(Class<T> cls) {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // Checked reflection failures, such as a missing no-argument constructor, go to
            // RestoException.rethrow, and its result is thrown.
            throw RestoException.rethrow(e);
        }
    }

    /** The stack element of the method that called the caller of this one. */
    public static StackTraceElement getCallerStackElement() {
        // Index 0 is this method, 1 is its caller, and 2 is the caller's caller.
        return new Throwable().getStackTrace()[2];
    }
}
