package games.my.mrgs.internal.remoteconfig;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Loads the remote config of the app from the server (action "config").
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class RemoteConfig {

    private static final RemoteConfig instance = new RemoteConfigImpl();

    public interface Listener {
        void onEvent(@NonNull EEvent event);
    }

    @NonNull
    public static RemoteConfig getInstance() {
        return instance;
    }

    public abstract void load();
}
