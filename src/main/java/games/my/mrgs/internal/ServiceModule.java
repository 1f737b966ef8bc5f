package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.BaseModule;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.remoteconfig.EEvent;

import java.util.Map;

import org.json.JSONObject;

/**
 * A module that {@link LifecycleDispatcher} initializes and keeps informed. The lifecycle methods
 * do nothing unless a module overrides them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ServiceModule extends BaseModule {

    String getName();

    String getVersionString();

    /**
     * @return false when the module could not start; it then gets no lifecycle calls.
     */
    boolean init(@NonNull MRGService service,
                 @NonNull MRGServiceParams serviceParams,
                 @NonNull Map<Class<? extends BaseModule>, BaseModule> modules,
                 @NonNull Map<String, JSONObject> moduleParams);

    default void onActivityStarted(@NonNull Activity activity) {
    }

    default void onActivityStopped(@NonNull Activity activity) {
    }

    default void onAppStarted(@NonNull Activity activity) {
    }

    default void onAppClosed(@NonNull Activity activity) {
    }

    default void onEvent(@NonNull EEvent event) {
    }
}
