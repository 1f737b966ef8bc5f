package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MetricData;
import games.my.mrgs.metrics.MetricEvent;

import java.util.List;

/**
 * The back-end calls the background worker sends.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ApiService {

    /**
     * Queues one metric ahead of everything else waiting. Null details are left out.
     */
    void sendMetric(@NonNull MetricData metric, @NonNull String userId, @Nullable String deviceId,
                    @Nullable String country, @Nullable String idfa, @Nullable String idfv,
                    @Nullable String pushToken);

    /**
     * Queues the stored events as one request.
     */
    void sendMetrics(@NonNull List<MetricEvent> events);
}
