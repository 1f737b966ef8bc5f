package games.my.mrgs.internal.remoteconfig;

import androidx.annotation.RestrictTo;

/**
 * Remote config events raised to the modules.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum EEvent {
    /**
     * The "config" answer arrived and is kept in the ConfigCache.
     */
    CONFIG_LOADED,
    /**
     * The "config" request failed or its answer held no config.
     */
    CONFIG_FAILED
}
