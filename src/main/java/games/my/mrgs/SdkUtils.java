package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The MRGSHelper work under the names some callers use.
 */
public final class SdkUtils {
    private SdkUtils() {
    }

    /**
     * The current Unix time in seconds ({@link MRGSHelper#currentTimeSeconds()}).
     */
    public static int currentTimestamp() {
        return MRGSHelper.currentTimeSeconds();
    }

    @Nullable
    public static byte[] encrypt(@Nullable byte[] data, @Nullable byte[] key) {
        return MRGSHelper.encrypt(data, key);
    }

    @Nullable
    public static byte[] decrypt(@Nullable byte[] data, @Nullable byte[] key) {
        return MRGSHelper.decrypt(data, key);
    }

    @NonNull
    public static String hash(@Nullable String value) {
        return MRGSHelper.computeHash(value);
    }
}
