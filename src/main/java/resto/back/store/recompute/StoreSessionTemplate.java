/*
 * Holds store session settings, built fluently from create(); exec makes them the current thread's
 * settings while one callable runs, so code called inside can read them through getCurrent().
 */
package resto.back.store.recompute;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of a store session: while {@link #exec} runs they are the thread's current ones.
 */
public class StoreSessionTemplate {
    /**
     * Kept per thread, so sessions on different threads never see each other's settings.
     */
    private static final ThreadLocal<StoreSessionTemplate> CURRENT = new ThreadLocal<>();

    private boolean permissionsEnabled;
    private boolean enableWarnings;

    private StoreSessionTemplate() {
    }

    public static StoreSessionTemplate create() {
        return new StoreSessionTemplate();
    }

    /** The settings of the store session running on this thread, null outside one. */
    @Nullable
    public static StoreSessionTemplate getCurrent() {
        return CURRENT.get();
    }

    public StoreSessionTemplate enablePermissions() {
        permissionsEnabled = true;
        return this;
    }

    public StoreSessionTemplate setEnableWarnings(boolean enableWarnings) {
        this.enableWarnings = enableWarnings;
        return this;
    }

    public boolean isPermissionsEnabled() {
        return permissionsEnabled;
    }

    public boolean isEnableWarnings() {
        return enableWarnings;
    }

    public <T> T exec(Callable<T> callable) throws Exception {
        // The previous value is kept and restored in finally, so nested exec calls on one thread
        // return to the outer settings even when the callable throws.
        StoreSessionTemplate previous = CURRENT.get();
        CURRENT.set(this);
        try {
            return callable.call();
        } finally {
            CURRENT.set(previous);
        }
    }
}
