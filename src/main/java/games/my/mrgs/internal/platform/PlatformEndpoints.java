package games.my.mrgs.internal.platform;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * The platform value is kept once, in {@link PlatformManager}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class PlatformEndpoints {

    private PlatformEndpoints() {
    }

    public static void setPlatform(@Nullable String platform) {
        PlatformManager.getInstance().setPlatform(platform);
    }
}
