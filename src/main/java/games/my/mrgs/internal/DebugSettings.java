package games.my.mrgs.internal;

import androidx.annotation.RestrictTo;

/**
 * Process-wide debug switch, set from MRGServiceParams.isDebuggable() at init.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class DebugSettings {
    public static volatile boolean debuggable = false;

    private DebugSettings() {
    }
}
