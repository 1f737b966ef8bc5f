/*
 * Forwards the Application's activity started and stopped callbacks to a given Callback and
 * ignores the other lifecycle events. register wraps the callback in an ActivityLifecycleCallbacks
 * and installs it on the SDK's application context, so from then on it hears about every activity
 * of the app.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGService;

/**
 * Hands the Application's activity start and stop callbacks on to registered callbacks.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ActivityLifecycleTracker {

    private static final ActivityLifecycleTracker instance = new ActivityLifecycleTracker();

    /**
     * Android calls activity lifecycle callbacks on the main thread, so these run there.
     */
    public interface Callback {
        void onActivityStarted(@NonNull Activity activity);

        void onActivityStopped(@NonNull Activity activity);
    }

    private ActivityLifecycleTracker() {
    }

    @NonNull
    public static ActivityLifecycleTracker getInstance() {
        return instance;
    }

    /**
     * Registers the callback on the application context of the SDK, so it needs init to have set
     * that context.
     */
    public void register(@NonNull final Callback callback) {
        // The cast needs getAppContext to return the Application object itself; any other Context
        // throws ClassCastException, and a null one throws on the next line.
        Application application = (Application) MRGService.getAppContext();
        // Each call adds another registration and none is removed, so registering the same
        // callback twice delivers every event to it twice.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                callback.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                callback.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }
}
