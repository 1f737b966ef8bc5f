package games.my.mrgs.internal.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.stats.StatsListener;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsManager;

/**
 * Keeps the last remote config answer, and hands stats events on as metric events.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ConfigCache implements StatsListener {

    private static final ConfigCache instance = new ConfigCache();

    @Nullable
    private volatile MRGSMap config = null;

    private ConfigCache() {
    }

    @NonNull
    public static ConfigCache getInstance() {
        return instance;
    }

    public void setConfig(@NonNull MRGSMap config) {
        this.config = config;
    }

    /**
     * The last "config" answer; null until one arrived in this process.
     */
    @Nullable
    public MRGSMap getConfig() {
        return config;
    }

    /**
     * The values are the metric id, value, level and object id, in the order of
     * MRGSMetrics.addMetric.
     */
    @Override
    public void logEvent(int metricId, int value, int level, int objectId) {
        MetricsManager.getInstance().enqueue(MetricEvent.builderWithMetricId(metricId)
                .setValue(value)
                .setLevel(level)
                .setObjectId(objectId)
                .build());
    }

    /**
     * The tag is the metric code; then value, level and object id.
     */
    @Override
    public void logNamedEvent(String tag, int value, int level, int objectId) {
        MetricsManager.getInstance().enqueue(MetricEvent.builderWithMetricCode(tag)
                .setValue(value)
                .setLevel(level)
                .setObjectId(objectId)
                .build());
    }
}
