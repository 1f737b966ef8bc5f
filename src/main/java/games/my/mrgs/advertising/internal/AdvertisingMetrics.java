/*
 * Static helpers that each record one campaign event through MRGSMetrics.addMetric with a fixed
 * negative code, a value of 1, a 0, and the campaign id as an integer. FileDownloadTask records
 * the -11 code when a file's hash does not match, and ZipDownloadTask records the -14 code through
 * addMetricMinus14OnUnzip when extraction fails.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMetrics;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertisingMetrics {

    /**
     * The campaign id must be a decimal integer string; Integer.parseInt throws
     * NumberFormatException for null, empty or non-numeric ids, so no metric is recorded and the
     * exception reaches the caller.
     */
    public static void addMetricMinus9(String campaignId) {
        MRGSMetrics.addMetric(-9, 1, 0,
                Integer.parseInt(campaignId));
    }

    public static void addMetricMinus8(String campaignId) {
        MRGSMetrics.addMetric(-8, 1, 0,
                Integer.parseInt(campaignId));
    }

    public static void addMetricMinus10(String campaignId) {
        MRGSMetrics.addMetric(-10, 1, 0,
                Integer.parseInt(campaignId));
    }

    public static void addMetricMinus11(String campaignId) {
        MRGSMetrics.addMetric(-11, 1, 0,
                Integer.parseInt(campaignId));
    }

    public static void addMetricMinus14(String campaignId) {
        MRGSMetrics.addMetric(-14, 1, 0,
                Integer.parseInt(campaignId));
    }

    public static void addMetricMinus12(String campaignId) {
        MRGSMetrics.addMetric(-12, 1, 0,
                Integer.parseInt(campaignId));
    }

    /**
     * Records the same -14 code as addMetricMinus14, for an archive that fails to extract.
     */
    public static void addMetricMinus14OnUnzip(String campaignId) {
        MRGSMetrics.addMetric(-14, 1, 0,
                Integer.parseInt(campaignId));
    }
}
