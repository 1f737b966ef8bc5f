/*
 * Callback interface with two event methods, one keyed by a numeric metric id, one by a string
 * tag.
 */
package games.my.mrgs.internal.stats;

import androidx.annotation.RestrictTo;

/**
 * Receives the events of StatsReporter.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface StatsListener {

    void logEvent(int metricId, int value, int level, int objectId);

    void logNamedEvent(String tag, int value, int level, int objectId);
}
