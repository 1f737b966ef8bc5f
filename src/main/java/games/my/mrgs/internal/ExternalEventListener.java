/*
 * Callback contract for forwarding metrics, events, counters, incoming intents and referrer
 * strings to an outside receiver; MRGServiceImpl gets it from its lifecycle dispatcher and tells
 * remote config at startup whether one exists.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ExternalEventListener {

    void reportMetric(String m, int a, int c, int r);

    void reportEvent(@NonNull String category, @NonNull String action, @NonNull String label);

    void handleIntent(Context context, Intent intent);

    void onReferralReceived(@Nullable String referrer);

    void reportCounter(int i, int e, int m, int l);

}
