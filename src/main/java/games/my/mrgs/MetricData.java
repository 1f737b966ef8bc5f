package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One metric that is sent at once, not stored and batched: a metric id or a metric code, with a
 * value (1 by default), a level and an object id (0 by default).
 */
public final class MetricData {

    private final Integer metricId;
    private final String metricCode;
    private int value = 1;
    private int level = 0;
    private int objectId = 0;

    private MetricData(@Nullable Integer metricId, @Nullable String metricCode) {
        this.metricId = metricId;
        this.metricCode = metricCode;
    }

    @NonNull
    public static MetricData withId(int metricId) {
        return new MetricData(metricId, null);
    }

    @NonNull
    public static MetricData withCode(@NonNull String metricCode) {
        return new MetricData(null, metricCode);
    }

    @NonNull
    public MetricData setValue(int value) {
        this.value = value;
        return this;
    }

    @NonNull
    public MetricData setLevel(int level) {
        this.level = level;
        return this;
    }

    @NonNull
    public MetricData setObjectId(int objectId) {
        this.objectId = objectId;
        return this;
    }

    /**
     * null for a metric made with a code.
     */
    @Nullable
    public Integer getMetricId() {
        return metricId;
    }

    /**
     * null for a metric made with an id.
     */
    @Nullable
    public String getMetricCode() {
        return metricCode;
    }

    public int getValue() {
        return value;
    }

    public int getLevel() {
        return level;
    }

    public int getObjectId() {
        return objectId;
    }
}
