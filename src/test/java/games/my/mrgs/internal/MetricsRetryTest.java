/*
 * Checks which failed metric sends are retried. Each pass forces one of 400, 404 and 500 and sends
 * a metric whose id equals that code, so the received bodies show how often each one went out.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MetricData;
import games.my.mrgs.metrics.MetricsManager;
import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricsRetryTest {

    @Test
    public void badRequestAndNotFoundAreNotRetriedOtherFailuresAre() {
        SdkHost host = new SdkHost().start();
        for (int code : new int[]{400, 404, 500}) {
            host.server.forceResponse(code, "{}");
            MetricsManager.getInstance().send(MetricData.withId(code));
            host.awaitRequest("POST /api/metric ok forced " + code);
        }
        SdkHost.await("a retry", 30000, () -> host.countRequests("POST /api/metric ok forced 500") >= 2);
        // After the forced answers end, the test waits for a normal ok line, which is the retried
        // 500 metric getting through.
        host.server.forceResponse(0, null);
        SdkHost.await("the retried metric", 30000, () -> host.server.requests().contains("POST /api/metric ok"));

        assertEquals(1, Recorder.received(host.server, "body", "\"metricId\":400").size());
        assertEquals(1, Recorder.received(host.server, "body", "\"metricId\":404").size());
        // Two or more forced 500 sends plus the final ok send give at least three bodies with id
        // 500, while 400 and 404 went out exactly once.
        assertTrue(Recorder.received(host.server, "body", "\"metricId\":500").size() >= 3);
    }
}
