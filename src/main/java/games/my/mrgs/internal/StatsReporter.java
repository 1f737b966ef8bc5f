package games.my.mrgs.internal;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.stats.StatsListener;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class StatsReporter {
    public static void logEvent(int v1, int v2, int v3, int v4) {
        StatsListener listener = getStatsListener();
        if (listener != null)
            listener.logEvent(v1, v2, v3, v4);
    }

    public static void logNamedEvent(String tag, int v1, int v2, int v3) {
        StatsListener listener = getStatsListener();
        if (listener != null)
            listener.logNamedEvent(tag, v1, v2, v3);
    }

    @Nullable
    private static StatsListener getStatsListener() {
        return ((MRGServiceImpl) MRGService.getInstance()).getConfigCache();
    }
}
