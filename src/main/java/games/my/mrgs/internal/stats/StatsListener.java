package games.my.mrgs.internal.stats;

import androidx.annotation.RestrictTo;

/**
 * Receives the events of StatsReporter.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface StatsListener {

    void logEvent(int v1, int v2, int v3, int v4);

    void logNamedEvent(String tag, int v1, int v2, int v3);
}
