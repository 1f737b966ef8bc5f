package games.my.mrgs.internal;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class VersionChecker {
    /**
     * Version of this build of the SDK's shared parts.
     */
    static final String VERSION = "6.2.0";

    private VersionChecker() {
    }

    public static boolean isSameVersion(String version) {
        return VERSION.equals(version);
    }
}
