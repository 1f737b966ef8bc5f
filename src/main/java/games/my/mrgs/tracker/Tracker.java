package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * The background worker's hook for tracked events: start() when the background send window
 * opens, flush() on every pass. This build tracks no events of its own, so neither has anything
 * to send.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Tracker {

    private static final Tracker instance = new Tracker();

    private Tracker() {}

    @NonNull
    public static Tracker getInstance() {
        return instance;
    }

    public void start() {
    }

    public void flush() {
    }
}
