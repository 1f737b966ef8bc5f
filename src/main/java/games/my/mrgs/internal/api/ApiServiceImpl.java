/*
 * Turns metric data into JSON request bodies and queues them with the worker; nothing is sent on
 * the calling thread. Both methods catch JSONException and log it, so a body that cannot be built
 * is dropped instead of being thrown to the caller.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MetricData;
import games.my.mrgs.internal.ServerConfig;
import games.my.mrgs.internal.TransferWorker;
import games.my.mrgs.metrics.MetricEvent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the metric requests: POST {base}api/metric with {"appId", "metric": {...}} and POST
 * {base}api/metrics with {"appId", "events": [...]}, both JSON, and hands them to
 * {@link TransferWorker}, which sends, retries and stores them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ApiServiceImpl implements ApiService {

    private final String appId;
    /**
     * The base address is asked for each time a request is built, so it is fixed when the request
     * is queued, not when it is sent.
     */
    private final ServerConfig serverConfig;

    public ApiServiceImpl(@NonNull String appId, @NonNull ServerConfig serverConfig) {
        this.appId = appId;
        this.serverConfig = serverConfig;
    }

    @Override
    public void sendMetric(@NonNull MetricData metric, @NonNull String userId, @Nullable String deviceId,
                           @Nullable String country, @Nullable String idfa, @Nullable String idfv,
                           @Nullable String pushToken) {
        try {
            // putOpt leaves a key out when its value is null, so only whichever of metricId and
            // metricCode is present is sent, and null device details drop out. eventTime is the
            // time of queuing, in seconds.
            final JSONObject json = new JSONObject()
                    .putOpt("metricId", metric.getMetricId())
                    .putOpt("metricCode", metric.getMetricCode())
                    .put("value", metric.getValue())
                    .put("level", metric.getLevel())
                    .put("objectId", metric.getObjectId())
                    .put("eventTime", MRGSHelper.getCurrentTimeSeconds())
                    .put("userId", userId)
                    .putOpt("deviceId", deviceId)
                    .putOpt("country", country)
                    .putOpt("idfa", idfa)
                    .putOpt("idfv", idfv)
                    .putOpt("appsflyerId", pushToken);
            final String body = new JSONObject().put("appId", appId).put("metric", json).toString();
            TransferWorker.addToSendingBufferFirst(new Request(serverConfig.getBaseUrl() + "api/metric", "metric", body, true));
        } catch (JSONException e) {
            MRGSLog.error("sendMetric failed", e);
        }
    }

    @Override
    public void sendMetrics(@NonNull List<MetricEvent> events) {
        final JSONArray array = new JSONArray();
        // An event whose toJson fails is logged and left out while the rest still go; an empty
        // list still queues a request with "events": [].
        for (MetricEvent event : events) {
            try {
                array.put(event.toJson());
            } catch (JSONException e) {
                MRGSLog.error("sendMetrics skipped an event", e);
            }
        }
        try {
            final String body = new JSONObject().put("appId", appId).put("events", array).toString();
            // Goes behind everything already waiting, unlike sendMetric.
            TransferWorker.addToSendingBuffer(new Request(serverConfig.getBaseUrl() + "api/metrics", "metrics", body, true));
        } catch (JSONException e) {
            MRGSLog.error("sendMetrics failed", e);
        }
    }
}
