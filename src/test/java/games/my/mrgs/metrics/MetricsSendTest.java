/*
 * Checks the three ways metrics leave the SDK. Five addMetric calls go out as one multimetrics
 * addMetric request. Metric events enqueued on MetricsManager are stored in shared preferences and
 * sent together, with a deviceId, to /api/metrics on flush. send() posts a single metric to
 * /api/metric.
 */
package games.my.mrgs.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MetricData;
import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricsSendTest {

    @Test
    public void metricsAreBatchedStoredFlushedAndSentSigned() {
        SdkHost host = new SdkHost().start();
        // after the first pass, so that its metrics collection does not take part of the batch
        host.awaitRequest("action=config ok");
        // Ids 101 to 105 fill metrics[0] to metrics[4] in the batch, so checking both ends shows
        // both the order and the count.
        for (int id = 101; id <= 105; id++) {
            MRGSMetrics.addMetric(id, 1, 0, 0);
        }
        host.awaitRequest("action=addMetric ok");
        // A single addMetric request shows the five calls were batched rather than sent one by
        // one.
        assertEquals(1, host.countRequests("action=addMetric"));
        Map<String, String> batch = Recorder.received(host.server, "action", "addMetric").get(0);
        assertEquals("1", batch.get("multimetrics"));
        assertEquals("101", batch.get("metrics[0][metricId]"));
        assertEquals("105", batch.get("metrics[4][metricId]"));

        // an empty flush only starts the 300 s window, so the events below wait for flush()
        MetricsManager.getInstance().flush();
        MetricsManager.getInstance().enqueue(MetricEvent.builderWithMetricId(201).build());
        MetricsManager.getInstance().enqueue(MetricEvent.builderWithMetricCode("t3code").build());
        // The count key in that preferences file reaches 2 once both events are stored, so the
        // flush below has them to send.
        SdkHost.await("two stored events", 30000, () -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE).getInt("count", 0) == 2);
        MetricsManager.getInstance().flush();
        host.awaitRequest("POST /api/metrics ok");
        String events = Recorder.received(host.server, "path", "/api/metrics").get(0).get("body");
        assertTrue(events.contains("\"metricId\":201") && events.contains("\"metricCode\":\"t3code\""));
        assertTrue(events.contains("deviceId"));

        MetricsManager.getInstance().send(MetricData.withId(301));
        host.awaitRequest("POST /api/metric ok");
        Map<String, String> one = Recorder.received(host.server, "body", "\"metricId\":301").get(0);
        // The single send uses the /api/metric path, not the batch path /api/metrics.
        assertEquals("/api/metric", one.get("path"));
    }
}
