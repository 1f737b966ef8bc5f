/*
 * Holds one metric as a flat key-to-value map that is filled with defaults, stamped with a time
 * and converted to and from JSON. A Builder seeds value 1, level 0 and objectId 0, adds either
 * metricId or metricCode, and build() writes eventTime before handing its map to the new event.
 * fromJson and toBuilder let a stored or existing event be read back and extended with more keys,
 * and building such a builder stamps eventTime again.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MetricEvent {

    /**
     * Package-visible so Builder(MetricEvent) can copy these entries into a fresh builder map.
     */
    final Map<String, Object> params;

    /**
     * Keys written by {@link #toJson()}:
     * <ul>
     * <li> metricId: {@link Integer}
     * <li> metricCode: {@link String}
     * <li> level: {@link Integer}
     * <li> objectId: {@link Integer}
     * <li> value: {@link Integer}
     * <li> eventTime: [autofill]
     * </ul>
     */
    private MetricEvent(@NonNull Builder builder) {
        // The event keeps the builder's map itself, not a copy, so further setter calls on that
        // same builder also change this event.
        this.params = builder.params;
    }

    private MetricEvent(@NonNull JSONObject metricEventJson) throws JSONException {
        params = new HashMap<>();
        Iterator<String> keys = metricEventJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = metricEventJson.opt(key);
            // A JSON null is read by opt as the JSONObject.NULL object, not Java null, so it is
            // kept; only absent values are skipped.
            if (key != null && value != null) {
                params.put(key, value);
            }
        }
    }

    @NonNull
    public static Builder builderWithMetricId(int metricId) {
        return new Builder(metricId);
    }

    @NonNull
    public static Builder builderWithMetricCode(@NonNull String metricCode) {
        return new Builder(metricCode);
    }

    @NonNull
    static MetricEvent fromJson(@NonNull JSONObject metricEventJson) throws JSONException {
        return new MetricEvent(metricEventJson);
    }

    @NonNull
    Builder toBuilder() {
        return new Builder(this);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // putOpt skips null keys and values; Builder.put and the JSON constructor already keep
            // Java nulls out of the map.
            result.putOpt(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * @see #builderWithMetricId(int)
     * @see #builderWithMetricCode(String)
     */
    public static class Builder {

        private final Map<String, Object> params = new HashMap<>();

        /**
         * Defaults that every new builder starts from; the setters below overwrite them.
         */
        private Builder() {
            params.put("value", 1);
            params.put("level", 0);
            params.put("objectId", 0);
        }

        private Builder(@NonNull String metricCode) {
            this();

            params.put("metricCode", metricCode);
        }

        private Builder(int metricId) {
            this();

            params.put("metricId", metricId);
        }


        /**
         * No defaults here: the copied entries, including the old eventTime, are taken as they
         * are, and build() then replaces eventTime with the current time.
         */
        private Builder(@NonNull MetricEvent metricEvent) {
            params.putAll(metricEvent.params);
        }

        @NonNull
        public MetricEvent build() {
            // Runs on every build, so the time reflects when build() was called, not when the
            // builder was created.
            params.put("eventTime", MRGSHelper.getCurrentTimeSeconds());
            return new MetricEvent(this);
        }

        /**
         * Level to report; 0 by default
         */
        @NonNull
        public Builder setLevel(int level) {
            params.put("level", level);
            return this;
        }

        /**
         * Object id to report; 0 by default
         */
        @NonNull
        public Builder setObjectId(int objectId) {
            params.put("objectId", objectId);
            return this;
        }

        /**
         * Counter value to report; 1 by default
         */
        @NonNull
        public Builder setValue(int value) {
            params.put("value", value);
            return this;
        }

        @NonNull
        Builder put(@Nullable String key, @Nullable Object value) {
            // Null keys or values are dropped silently, so callers can pass lookups that may
            // return null without checking.
            if (key != null && value != null) {
                params.put(key, value);
            }
            return this;
        }
    }
}
