/*
 * Keeps the modules whose init succeeded and hands app lifecycle callbacks and remote config
 * events to each of them in init order. init must come first: until it runs the list is empty, so
 * every dispatch does nothing and getConfigCache gives null. It also holds the push token in
 * memory, backed by a preferences file of its own, so the token can still be found after the
 * process restarts.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.BaseModule;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.cache.ConfigCache;
import games.my.mrgs.internal.remoteconfig.EEvent;
import games.my.mrgs.utils.PrefsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Initializes the modules and hands the app lifecycle and remote config events on to them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class LifecycleDispatcher {

    private static final String PREFS_NAME = "MRGServiceLifecycle";
    private static final String PUSH_TOKEN_KEY = "pushToken";

    /**
     * Only ServiceModule instances that passed init; init fills it and each dispatch method walks
     * it.
     */
    private final List<ServiceModule> modules = new ArrayList<>();
    @Nullable
    private ConfigCache configCache = null;
    @Nullable
    private final ExternalEventListener externalListener = null;
    /**
     * volatile so a token set on one thread is seen by a read on another.
     */
    @Nullable
    private volatile String pushToken = null;

    /**
     * Calls init on every module; those whose init returns true get the later calls.
     */
    void init(@NonNull MRGService service,
              @NonNull MRGServiceParams params,
              @NonNull Map<Class<? extends BaseModule>, BaseModule> modules,
              @NonNull Map<String, JSONObject> settings) {
        for (BaseModule module : modules.values()) {
            // A BaseModule that is not a ServiceModule gets no init call and no events here.
            if (!(module instanceof ServiceModule)) {
                continue;
            }
            ServiceModule serviceModule = (ServiceModule) module;
            // Each module sees the whole module and settings maps; a false return logs a warning
            // and leaves the module out of every later call.
            if (serviceModule.init(service, params, modules, settings)) {
                MRGSLog.d("Module " + serviceModule.getName() + " " + serviceModule.getVersionString() + " initialized");
                this.modules.add(serviceModule);
            } else {
                MRGSLog.warning("Module " + serviceModule.getName() + " failed to initialize");
            }
        }
        // Taken only after every module has run its init.
        configCache = ConfigCache.getInstance();
    }

    /**
     * The modules whose init succeeded, in init order.
     */
    @NonNull
    public List<ServiceModule> getModules() {
        // A copy, so changing the returned list never alters the list used for dispatch.
        return new ArrayList<>(modules);
    }

    void onActivityStarted(@NonNull Activity activity) {
        for (ServiceModule module : modules) {
            module.onActivityStarted(activity);
        }
    }

    void onActivityStopped(@NonNull Activity activity) {
        for (ServiceModule module : modules) {
            module.onActivityStopped(activity);
        }
    }

    void onAppStarted(@NonNull Activity activity) {
        for (ServiceModule module : modules) {
            module.onAppStarted(activity);
        }
    }

    void onAppClosed(@NonNull Activity activity) {
        for (ServiceModule module : modules) {
            module.onAppClosed(activity);
        }
    }

    void dispatchEvent(@NonNull EEvent event) {
        for (ServiceModule module : modules) {
            module.onEvent(event);
        }
    }

    /**
     * Keeps the token in memory and, once the SDK has a context, in preferences.
     */
    void setPushToken(@NonNull String token) {
        // Memory is set first, so getPushToken returns the token even before a context exists and
        // while nothing has been stored.
        pushToken = token;
        Context context = MRGService.getAppContext();
        if (context != null) {
            PrefsWrapper.create(context, PREFS_NAME).edit().putString(PUSH_TOKEN_KEY, token).apply();
        }
    }

    @Nullable
    String getPushToken(@Nullable Context context) {
        String token = pushToken;
        // Preferences are read only when memory holds no token, such as after a restart; a token
        // found there is cached so later calls skip the read.
        if (token == null && context != null) {
            token = PrefsWrapper.create(context, PREFS_NAME).getString(PUSH_TOKEN_KEY, null);
            pushToken = token;
        }
        return token;
    }

    /**
     * Null until init has run.
     */
    @Nullable
    ConfigCache getConfigCache() {
        return configCache;
    }

    @Nullable
    ExternalEventListener getExternalListener() {
        return externalListener;
    }
}
