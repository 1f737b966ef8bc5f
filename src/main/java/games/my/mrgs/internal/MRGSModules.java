package games.my.mrgs.internal;

import androidx.annotation.RestrictTo;

/**
 * The modules ServiceConfig looks for on the class path, by class name.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum MRGSModules {
    ADVERTISING("MRGSAdvertising", "games.my.mrgs.advertising.internal.MRGSAdvertisingModule");

    public final String moduleName;
    public final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
