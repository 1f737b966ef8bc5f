package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Counters sent to the back-end. Metrics are batched: up to five go out together as one
 * addMetric request.
 */
public final class MRGSMetrics {

    private MRGSMetrics() {}

    public static void addMetric(int metricId, int value, int level, int objectId) {
        final MRGSMap getParams = new MRGSMap("action", "addMetric")
                .addObject("metricId", metricId)
                .addObject("value", value)
                .addObject("level", level)
                .addObject("objectId", objectId);
        MRGSTransferManager.enqueueRequest(new MRGSMap("GET", getParams));
    }
}
