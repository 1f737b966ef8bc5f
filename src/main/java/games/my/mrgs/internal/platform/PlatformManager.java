/*
 * Holds one process-wide platform string, possibly null, which setPlatform replaces and
 * getPlatform reads.
 */
package games.my.mrgs.internal.platform;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Holds the platform set in MRGServiceParams.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class PlatformManager {

    private static final PlatformManager instance = new PlatformManager();

    /**
     * Volatile, so a value set on one thread is seen by reads on any other without locking.
     */
    @Nullable
    private volatile String platform;

    private PlatformManager() {
    }

    @NonNull
    public static PlatformManager getInstance() {
        return instance;
    }

    public void setPlatform(@Nullable String platform) {
        this.platform = platform;
    }

    @Nullable
    public String getPlatform() {
        return platform;
    }
}
