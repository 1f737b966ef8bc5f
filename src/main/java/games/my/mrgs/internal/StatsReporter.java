/*
 * Static entry points that forward numeric and named stats events to the StatsListener supplied by
 * the service's config cache; events are dropped while that listener is null.
 */
package games.my.mrgs.internal;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.stats.StatsListener;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class StatsReporter {
    public static void logEvent(int metricId, int value, int level, int objectId) {
        StatsListener listener = getStatsListener();
        if (listener != null)
            listener.logEvent(metricId, value, level, objectId);
    }

    public static void logNamedEvent(String tag, int value, int level, int objectId) {
        StatsListener listener = getStatsListener();
        if (listener != null)
            listener.logNamedEvent(tag, value, level, objectId);
    }

    @Nullable
    private static StatsListener getStatsListener() {
        // Looked up on each call, so events start to flow once the config cache becomes available.
        return ((MRGServiceImpl) MRGService.getInstance()).getConfigCache();
    }
}
