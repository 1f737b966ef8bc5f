package games.my.mrgs.advertising.internal;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMetrics;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertisingMetrics {

    public static void addMetricMinus9(String link) {
        MRGSMetrics.addMetric(-9, 1, 0,
                Integer.valueOf(link).intValue());
    }

    public static void addMetricMinus8(String link) {
        MRGSMetrics.addMetric(-8, 1, 0,
                Integer.valueOf(link).intValue());
    }

    public static void addMetricMinus10(String link) {
        MRGSMetrics.addMetric(-10, 1, 0,
                Integer.valueOf(link).intValue());
    }

    public static void addMetricMinus11(String link) {
        MRGSMetrics.addMetric(-11, 1, 0,
                Integer.valueOf(link).intValue());
    }

    public static void addMetricMinus14(String link) {
        MRGSMetrics.addMetric(-14, 1, 0,
                Integer.valueOf(link).intValue());
    }

    public static void addMetricMinus12(String link) {
        MRGSMetrics.addMetric(-12, 1, 0,
                Integer.valueOf(link).intValue());
    }

    /**
     * Records the same -14 code as addMetricMinus14.
     */
    public static void addMetricMinus14Again(String link) {
        MRGSMetrics.addMetric(-14, 1, 0,
                Integer.valueOf(link).intValue());
    }
}
