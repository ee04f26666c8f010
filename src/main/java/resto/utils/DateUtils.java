/*
 * Static helpers that copy a Date into a new instance, so callers don't share a mutable date, and
 * convert nanoseconds to milliseconds.
 */
package resto.utils;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DateUtils {
    private DateUtils() {
    }

    @Nullable
    public static Date copyDate(@Nullable Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    @NotNull
    public static Date copyDateNotNull(@NotNull Date date) {
        return new Date(date.getTime());
    }

    public static double convertNanosToMillis(long nanos) {
        // Floating-point division keeps the fraction: 1_500_000 ns gives 1.5 ms.
        return nanos / 1_000_000.0;
    }
}
