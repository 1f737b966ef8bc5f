/*
 * Runs the SDK as a singleton: a one-shot initialization sets up config, platform, modules,
 * transfers and remote config, and afterwards activity start and stop callbacks keep a stack and a
 * count of started activities. The count going from 0 to 1 marks the app as started (transfers
 * stopped and paused, session and start metric reported), and going from 1 to 0 marks it as closed
 * (transfers resumed, server time offset cleared). Server responses arrive in onLoaded and
 * failures in onLoadFailed, and both look up listeners by the request's action name. ServerData
 * and PromoBanners payloads are posted to the main thread for the server-data delegate. The
 * action-listener map is guarded by this object's lock, and the activity-result list by its own
 * monitor.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.AppInfoBase;
import games.my.mrgs.CrashReporter;
import games.my.mrgs.MRGSBroadcastReceiver;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.cache.ConfigCache;
import games.my.mrgs.internal.config.ServiceConfig;
import games.my.mrgs.internal.integration.IntegrationChecker;
import games.my.mrgs.internal.integration.IntegrationResults;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleTracker;
import games.my.mrgs.internal.platform.PlatformEndpoints;
import games.my.mrgs.internal.platform.PlatformManager;
import games.my.mrgs.internal.platform.PlatformSettings;
import games.my.mrgs.internal.remoteconfig.EEvent;
import games.my.mrgs.internal.remoteconfig.RemoteConfig;
import games.my.mrgs.internal.remoteconfig.RemoteConfigImpl;
import games.my.mrgs.internal.validation.Checks;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.StringUtils;
import games.my.mrgs.utils.ThreadUtils;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * MRGS implementation
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGServiceImpl extends MRGService implements MRGSTransferManager.LoadListener, RemoteConfig.Listener {

    // service info
    private final ServiceInfoImpl serviceInfo = new ServiceInfoImpl();
    // activities tracker
    private final ActivityStack activityTracker = new ActivityStack();
    // events dispatcher
    private final LifecycleDispatcher lifecycleDispatcher = new LifecycleDispatcher();
    // activity result listeners
    private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
    /**
     * Keyed by action name, such as "config" or "Tracking", as found in a response's "action"
     * field or a failed request's GET params; add, remove and copy all hold this object's lock.
     */
    private final Map<String, List<MRGSTransferManager.LoadListener>> actionListeners =
        new HashMap<>();
    // application context
    private Context appContext;
    // handler for call functions from other thread
    private Handler uiHandler = null;
    // flag for detected situation we call initialization twice
    private boolean initStarted = false;
    // flag for detected initialization complete
    private boolean initialized = false;
    // Attribute for setting as server test server.
    private boolean debuggable = false;
    private boolean testDevice = false;
    private boolean crashReportEnabled = false;
    // Attribute to identify the traffic source
    private String utmSource = null;
    // attribute to detect first running of application in current session
    private Object firstStartMarker = null;
    // flags to distinguish app state
    private boolean appActive = false;
    // server time
    private volatile Integer serverTimeOffset = null;
    // current number of running activities
    private int activitiesCount;
    // listener for clients loading
    @Nullable
    private MRGSServerData.MRGSServerDataDelegate serverDataDelegate = null;

    // Must be called only once; a repeated call is only reported.
    private synchronized void initializeService(@NonNull final Context context,
                                                @NonNull final MRGServiceParams params,
                                                @Nullable final List<MRGSModuleParams> modulesParams,
                                                @Nullable final MRGSServerData.MRGSServerDataDelegate dataDelegate) {
        // The method is synchronized, so two threads cannot both get past this check; a second
        // call is logged and reported to the integration checker but changes nothing.
        if (initStarted) {
            MRGSLog.warning("MRGService initialization method was called more than once!");
            IntegrationChecker.getInstance().onDuplicateInit();
            return;
        }

        // Set before any real work, so if a later step throws (for example checkVersion),
        // initialized stays false and every further call is rejected here as a duplicate.
        initStarted = true;
        long timeMark = System.currentTimeMillis();

        MRGSLog.function();

        // The integration checker gets the package name before it is told that initialization
        // started.
        IntegrationChecker.getInstance().setPackageName(context.getPackageName());
        IntegrationChecker.getInstance().onInitStarted();

        MRGSLog.d(String.format("MRGS Initialization (%s:%s)", "6.2.0", 11370));

        // Keeps the application context rather than the passed one, which may be an Activity.
        appContext = context.getApplicationContext();
        serverDataDelegate = dataDelegate;

        // app info
        AppInfo appInfo = (AppInfo) AppInfoBase.getInstance();
        // The public app id and secret are stored as the game id and client id that the rest of
        // the SDK reads from AppInfo.
        appInfo.setGameId(params.getAppId());
        appInfo.setClientId(params.getAppSecret());

        // init config
        final ServiceConfig config = ServiceConfig.getInstance();
        // The config keeps params.copy(), while applyParams just below reads the caller's object;
        // checkIntegration later reads the config's params.
        config.setParams(params.copy());
        config.setModuleParams(modulesParams);
        config.init(appContext);

        // apply params
        this.applyParams(params);

        // setup platform
        PlatformSettings.setPlatform(params.getPlatform());
        // The same platform value is pushed into all three platform holders before the modules are
        // created below.
        PlatformEndpoints.setPlatform(params.getPlatform());
        PlatformManager.getInstance().setPlatform(params.getPlatform());

        // save modules data
        Map modules = config.getModules();
        // Module classes and their JSON settings from the config are handed to the lifecycle
        // dispatcher, which creates and initializes the modules.
        Map<String, JSONObject> settings = config.getModuleSettings();

        // create service dispatcher and initialize modules
        lifecycleDispatcher.init(this, config.getParams(), modules, settings);
        // create handler to deliver results on the main thread
        this.createHandler();
        // The main-thread handler is created just above, before MRGSTransferManager.init receives
        // this service, so a response reaching onLoaded finds uiHandler set.
        CrashReporter.init(Thread.currentThread());
        MRGSLog.d("initialization MRGService!");

        // Throws on a version mismatch; because initStarted is already true, initialization then
        // cannot be retried in this process.
        this.checkVersion();

        // start transfer manager
        MRGSTransferManager.init(this);
        // set up and start background transfers
        TransferWorker.setupAndStart(this);
        // track vendor
        this.trackVendorSource(context);
        // enable server data
        if (dataDelegate != null) {
            // Server data is switched on only when a delegate was given; without one, onLoaded
            // logs an error for ServerData and PromoBanners responses instead of posting them.
            MRGSServerData.getInstance().enable();
        }
        // track activity cycle
        this.registerActivityCallbacks();
        // Remote config learns whether an external listener exists and gets this service as its
        // listener, so its events reach the modules through onEvent.
        RemoteConfigImpl remoteConfig = (RemoteConfigImpl) RemoteConfig.getInstance();
        remoteConfig.setExternalListenerPresent(null != this.getExternalListener());
        remoteConfig.setListener(this);
        // Registered for "config" before load() starts, so the response to that load is routed
        // through notifyLoadData to remote config.
        this.addActionListener("config", remoteConfig);
        remoteConfig.load();

        // Set only after every step above succeeded; until then checkIntegration reports FAILED.
        initialized = true;

        IntegrationChecker.getInstance().onInitFinished();
        MRGSLog.d("[TIMING] MRGS.service() took " + (System.currentTimeMillis() - timeMark) + " ms");
    }

    /**
     * Stores the application context on the singleton: an Application is kept as is, any other
     * context is replaced by its application context, and null is only logged. It may overwrite
     * the context set during initialization.
     */
    public static void setAppContext(Context context) {
        if (context != null) {
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();

            if (context instanceof Application) {
                service.appContext = context;
            } else {
                service.appContext = context.getApplicationContext();
            }
        } else {
            MRGSLog.error("setAppContext value is null!!!");
        }
    }

    /**
     * Registered once per process, since initializeService cannot run twice; every later start and
     * stop of an activity goes through the two handlers below.
     */
    private void registerActivityCallbacks() {
        ActivityLifecycleTracker.getInstance().register(new ActivityLifecycleTracker.Callback() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                handleActivityStarted(activity);
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                handleActivityStopped(activity);
            }
        });
    }

    /**
     * Sends the traffic source once: the persisted MRGSIsSourceSent flag stops it for good, and
     * onLoaded sets that flag after a successful Tracking response to a request marked VENDOR. The
     * utmSource param wins; otherwise the vendor app's string resource named after this app's
     * package is used, e.g. for package com.example.game the string called com.example.game.
     */
    private void trackVendorSource(Context context) {
        if (MRGSHelper.getBoolean("MRGSIsSourceSent", false))
            return;

        String source;
        if (StringUtils.isNotEmpty(this.utmSource)) {
            source = this.utmSource;
        } else {
            source = null;
            String vendorPackage = "com.my.games.vendorapp";
            try {
                Context vendorContext = context.createPackageContext(vendorPackage, Context.CONTEXT_RESTRICTED);
                String current = context.getPackageName();
                Resources r = vendorContext.getResources();
                // getIdentifier returns 0 when no such resource exists, which leaves source null.
                int id = r.getIdentifier(current, "string", vendorContext.getPackageName());
                if (id > 0)
                    source = vendorContext.getResources().getString(id);
            } catch (PackageManager.NameNotFoundException exception) {
                MRGSLog.d(String.format("Could not find source app %s", vendorPackage));
            }
        }

        // A null or empty source sends nothing and sets no flag, so the next initialization tries
        // again.
        if (source != null && source.length() > 0) {
            MRGSMap params = new MRGSMap();
            params.put("GET", new MRGSMap("action", "Tracking"));
            params.put("POST", new MRGSMap("tracking", new MRGSMap("utm_source", source)));
            // SEND_NOW asks for immediate sending; VENDOR is read back from the request in
            // onLoaded to decide whether MRGSIsSourceSent is stored.
            params.put("SENDING_PARAMS", (new MRGSMap("SEND_NOW", Boolean.TRUE)).addObject("VENDOR", Boolean.TRUE));
            MRGSTransferManager.enqueueRequest(params);
            // The source is persisted and broadcast as soon as the request is queued, before the
            // server has answered.
            MRGSHelper.putString("MRGSUtmSource", source);
            MRGSBroadcastReceiver.onVendorReceive(context, source);
        }
    }

    /**
     * Copies the caller's flags into fields read by the is... getters; only debuggable is mirrored
     * into DebugSettings.
     */
    private void applyParams(@NonNull MRGServiceParams params) {
        MRGSLog.function();
        this.debuggable = params.isDebuggable();
        this.crashReportEnabled = params.isCrashReportEnabled();
        this.testDevice = params.isTestDevice();
        // Attribute to identify the traffic source
        this.utmSource = params.getUtmSource();
        DebugSettings.debuggable = this.debuggable;
    }

    /**
     * Listeners are matched by the failed request's action name and called on a copy of the list,
     * outside the lock, so a listener may add or remove listeners while it runs.
     */
    private void notifyUploadFailed(MRGSMap params, String errorText, MRGSMap meta, String action) {
        final List<MRGSTransferManager.LoadListener> listeners = copyActionListeners(action);
        if (listeners != null) {
            for (MRGSTransferManager.LoadListener l : listeners) {
                l.onLoadFailed(params, errorText, meta);
            }
        }
    }

    /**
     * The third argument selects the listeners: onLoaded passes the response's action name there,
     * the raw response text as the first argument and the request map as the second.
     */
    private void notifyLoadData(String action, MRGSMap result, String data) {
        final List<MRGSTransferManager.LoadListener> listeners = copyActionListeners(data);
        if (listeners != null) {
            for (MRGSTransferManager.LoadListener l : listeners) {
                l.onLoaded(action, result);
            }
        }

    }

    /**
     * A copy of the action's listeners, taken under the lock that add and remove hold.
     */
    @Nullable
    private synchronized List<MRGSTransferManager.LoadListener> copyActionListeners(String action) {
        // Returns null when nothing was ever registered for the action, and an empty copy when
        // every listener was removed, because removal leaves the empty list in the map.
        final List<MRGSTransferManager.LoadListener> listeners = this.actionListeners.get(action);
        return listeners != null ? new ArrayList<>(listeners) : null;
    }

    /**
     * Check MRGService & MRGServiceDependencies version
     */
    private void checkVersion() {
        // Compares this library's version string with the one reported by VersionChecker; any
        // difference stops initialization with a RuntimeException.
        boolean actual = VersionChecker.isSameVersion("6.2.0");
        if (!actual) {
            throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
        }
    }

    /**
     * Create handler to process messages from other threads
     */
    private void createHandler() {
        Handler.Callback localHandlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // arg1 is 1000 for ServerData and 1001 for PromoBanners, as set in onLoaded, which
                // posts only when serverDataDelegate is non-null; any other message returns false,
                // so it counts as unhandled.
                if (msg.arg1 == 1000 && msg.obj != null && msg.obj instanceof MRGSMap) {
                    MRGSMap message = (MRGSMap) msg.obj;
                    serverDataDelegate.loadServerDataDidFinished(message);
                    return true;
                }

                if (msg.arg1 == 1001 && msg.obj != null && msg.obj instanceof MRGSMap) {
                    MRGSMap message = (MRGSMap) msg.obj;
                    serverDataDelegate.loadPromoBannersDidFinished(message);
                    return true;
                }

                return false;
            }
        };

        // Bound to the main looper, so delegate callbacks run on the UI thread whatever thread the
        // transfer response arrived on.
        this.uiHandler = new Handler(Looper.getMainLooper(), localHandlerCallback);
    }

    /**
     * Reads params for this id and secret from the service config; when read returns false it
     * throws IllegalArgumentException, otherwise it continues with an empty module-params list.
     */
    public static void service(@NonNull Context context, @NonNull String applicationId, @NonNull String applicationSecret,
                               @Nullable MRGSServerData.MRGSServerDataDelegate dataDelegate) {
        Checks.checkNotNull(context, "context cannot be null");
        Checks.checkNotEmpty(applicationId, "MRGS appId cannot be null or empty");
        Checks.checkNotEmpty(applicationSecret, "MRGS appSecret cannot be null or empty");

        final ServiceConfig config = ServiceConfig.getInstance();
        final boolean isConfigRead = config.read(context, applicationId, applicationSecret);

        if (!isConfigRead) {
            throw new IllegalArgumentException("Couldn't read MRGService.xml config! \n" +
                "Make sure you put your xml config in root assets folder or use MRGService.service(Context, MRGServiceParams, List<MRGSModuleParams>, MRGSServerDataDelegate);" +
                " to initialise MRGService through code. \n" +
                "Learn more: https://sdk-docs.example/Doc/ru/install/android/#2-");
        }

        service(context, config.getParams(), Collections.<MRGSModuleParams>emptyList(), dataDelegate);
    }

    /**
     * Some preparations during application start.
     */
    private void onAppStarted(Activity a) {
        // Runs when the count of started activities goes from 0 to 1: the transfer manager is
        // stopped and background transfers paused while the app is in front, a session run is
        // reported and the modules are told.
        MRGSLog.d("App is starting");
        this.appActive = true;
        MRGSTransferManager.stop();
        // pause background transfers
        TransferWorker.pause();
        final AppInfo appInfo = (AppInfo) AppInfoBase.getInstance();
        appInfo.reportSessionRun();
        // dispatch app start to modules
        lifecycleDispatcher.onAppStarted(a);

        // The start metric is chosen off the main thread: 1 when registerOnce returns true,
        // otherwise 3 if no start was seen yet in this process (firstStartMarker still null) and 2
        // for later starts. Example: coming back from background in the same process, the marker
        // exists and 2 is reported.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (appInfo.registerOnce()) {
                    MRGSMetrics.addMetric(-1, 1, 0, 1);
                } else {
                    if (null == firstStartMarker) {
                        MRGSMetrics.addMetric(-1, 1, 0, 3);
                    } else {
                        MRGSMetrics.addMetric(-1, 1, 0, 2);
                    }
                }

                firstStartMarker = new Object();
            }
        });
    }

    /**
     * Some preparations during application exit.
     */
    private void onAppClosed(Activity a) {
        // Runs when the count of started activities drops to 0, reversing onAppStarted: device and
        // session exit are reported, transfers are started and background transfers resumed.
        MRGSLog.d("App is closing");
        ((MRGSDeviceImpl) MRGSDevice.getInstance()).onAppClosed();
        ((AppInfo) AppInfoBase.getInstance()).reportSessionExit();
        MRGSTransferManager.start();
        // start background transfers
        TransferWorker.resume();

        // Cleared so getServerTime returns 0 until a later response carries currentTime.
        serverTimeOffset = null;

        // report app pause to modules
        lifecycleDispatcher.onAppClosed(a);
        // Set last, so modules still see isAppActive true while handling onAppClosed.
        appActive = false;
    }

    /**
     * !!! Do not call it manually !!!
     *
     * Listener for events, knows as `onStart` of Activity
     */
    private void handleActivityStarted(@NonNull Activity activity) {
        // A start for the activity already on top is ignored before anything is counted. Example:
        // start A (count 1), a repeated start of A (still 1), stop A (0, app closed); without the
        // check the count would stay at 1 and the app would never be treated as closed.
        IntegrationChecker.getInstance().onActivityStarted();
        MRGSLog.d("MRGService.onStart() called for: " + activity.getClass().getName());

        // check current state
        Activity top = activityTracker.getTop();
        // some times we get duplicated calls
        if (null != top && top.equals(activity)) {
            MRGSLog.vp("MRGService.onStart() trying to call onStart for previous Activity");
            return;
        }

        long timeMark = System.currentTimeMillis();
        // Pushed before onAppStarted, so getCurrentActivity already returns this activity while
        // the modules handle the app start.
        activityTracker.push(activity);

        // Example: A starts (0, app started, then 1), B starts (1 to 2, nothing more), A stops (2
        // to 1).
        if (activitiesCount == 0) {
            // app has been restored
            this.onAppStarted(activity);
        }

        // dispatch start in any case
        lifecycleDispatcher.onActivityStarted(activity);

        // Incremented after both dispatches, so the count is still 0 while onAppStarted runs.
        activitiesCount++;
        MRGSLog.d("MRGService.onStart() activitiesCount: " + activitiesCount);
        MRGSLog.d("[TIMING] MRGS.onStart() took " + (System.currentTimeMillis() - timeMark) + " ms");
    }

    /**
     * !!! Do not call it manually !!!
     *
     * Listener for events, knows as `onStop` of Activity
     */
    private void handleActivityStopped(@NonNull Activity activity) {
        // Unlike the start handler, there is no check for a repeated call here: every stop
        // decrements the count, and it returns to 0 only when stops match the counted starts.
        IntegrationChecker.getInstance().onActivityStopped();
        MRGSLog.d("MRGService.onStop() called for: " + activity.getClass().getName());

        this.activityTracker.remove(activity);
        this.lifecycleDispatcher.onActivityStopped(activity);

        // This mirrors the increment in handleActivityStarted. Reaching 0 means no started
        // activities are left, and the app is treated as closed.
        --this.activitiesCount;
        MRGSLog.d("MRGService.onStop() activitiesCount: " + activitiesCount);

        if (this.activitiesCount == 0) {
            this.onAppClosed(activity);
        }
    }

    /**
     * perform setting push token
     *
     * @param pushToken push token
     */
    public void setPushToken(@NonNull String pushToken) {
        // The token is only handed to the lifecycle dispatcher, which distributes it to the
        // modules.
        lifecycleDispatcher.setPushToken(pushToken);
    }

    /**
     * Remove activity result listener
     *
     * @param callback listener
     */
    public void removeActivityResultListener(ActivityResultListener callback) {
        // Uses the list's own monitor, separate from the object lock that guards the action
        // listeners.
        synchronized (activityResultListeners) {
            activityResultListeners.remove(callback);
        }
    }

    /**
     * Remove listener for the given action
     *
     * @param action   action string
     * @param delegate listener
     */
    public synchronized void removeActionListener(String action, MRGSTransferManager.LoadListener delegate) {
        // The emptied list stays in the map; an unknown action is ignored.
        List<MRGSTransferManager.LoadListener> targets = this.actionListeners.get(action);
        if (targets == null)
            return;

        targets.remove(delegate);
    }

    /**
     * Called by remote config, which got this service as its listener during initialization.
     */
    @Override
    public void onEvent(@NonNull EEvent event) {
        // dispatch event to modules
        this.lifecycleDispatcher.dispatchEvent(event);
    }

    /**
     * Call back from server data manager
     *
     * @param result result data from server
     * @param action request params
     */
    @Override
    public void onLoaded(String result, MRGSMap action) {
        // The response is acted on only if it parses as JSON with an "action" field. Listeners for
        // that action are notified before the time offset and tracking flags are applied, and the
        // server-data branches below run only when the response has no errorText.
        MRGSLog.function();
        MRGSLog.d("loadData = " + result);

        MRGSMap respMap = MRGSJson.mapWithString(result);
        if (null != respMap && null != respMap.valueForKey("action")) {
            boolean needTrack = false;

            // Check test server
            if (respMap.containsKey("isTest")) {
                // isTest is read as a string; only "1" counts, which can turn debuggable on but
                // never off, while the test-server setting follows each response.
                String isTest = (String) respMap.get("isTest");
                this.debuggable = this.debuggable || isTest.equals("1");
                ServerSettings.getInstance().setTestServer(isTest.equals("1"));
            }

            String act = respMap.valueForKey("action").toString();
            notifyLoadData(result, action, act);

            if (respMap.containsKey("currentTime")) {
                // The offset is server seconds minus local seconds: server 1000 and local 990 give
                // 10, and a later local 995 makes getServerTime return 1005. A currentTime that is
                // not an integer makes parseInt throw out of onLoaded.
                int time = Integer.parseInt(respMap.valueForKey("currentTime").toString());
                serverTimeOffset = time - MRGSHelper.currentTimeSeconds();
            }

            // Any successful Tracking response clears the stored referral params and marks the
            // referrer as checked; only a request whose SENDING_PARAMS hold VENDOR true (sent by
            // trackVendorSource, not trackReferral) also stores MRGSIsSourceSent.
            if (act.equals("Tracking")) {
                if (respMap.containsKey("response") && respMap.get("response").equals("OK")) {
                    MRGSBroadcastReceiver.removeReferralParams();
                    MRGSHelper.putBoolean("MRGSIsRefferChecked", true);
                    Object isVendor = action.getFromPath("SENDING_PARAMS", "VENDOR");
                    needTrack = isVendor != null ? (Boolean) isVendor : false;

                    if (needTrack) {
                        MRGSHelper.putBoolean("MRGSIsSourceSent", true);
                    }
                }
            }

            // With an errorText the response is only logged, and ServerData or PromoBanners
            // payloads in it are dropped; the tracking and time handling above has already run.
            Object errorText = respMap.valueForKey("errorText");
            if (null != errorText) {
                String err = errorText.toString();
                MRGSLog.d("action = " + act);
                MRGSLog.d("errorText = " + err);
            } else if (act.equals("ServerData")) {
                if (respMap != null) {
                    MRGSMap response = (MRGSMap) respMap.valueForKey("response");
                    if (response != null) {
                        MRGSMap client = (MRGSMap) response.valueForKey("client");
                        if (this.serverDataDelegate != null) {
                            if (client != null) {
                                Message message = new Message();
                                message.arg1 = 1000;
                                message.obj = client;
                                this.uiHandler.sendMessage(message);
                            }
                        } else {
                            MRGSLog.error("_loadDelegate is null");
                        }
                    }
                }
            } else if (act.equals("PromoBanners")) {
                // Same as ServerData but with code 1001, and here the delegate is checked before
                // the response is read.
                if (this.serverDataDelegate != null) {
                    MRGSMap response = (MRGSMap) respMap.valueForKey("response");
                    MRGSMap client = response != null ? (MRGSMap) response.valueForKey("client") : null;
                    if (client != null) {
                        Message message = new Message();
                        message.arg1 = 1001;
                        message.obj = client;
                        this.uiHandler.sendMessage(message);
                    }
                } else {
                    MRGSLog.error("_loadDelegate is null");
                }
            }
        }
    }

    /**
     * Failed upload transfer
     *
     * @param action       request params
     * @param errorText    error text
     * @param responseData server response if any
     */
    @Override
    public void onLoadFailed(MRGSMap action, String errorText, MRGSMap responseData) {
        // The action name is taken from action.params.GET.action; if any of these levels is
        // missing, only the first error is logged and no listener is notified.
        MRGSLog.error("uploadFailed error = " + errorText);
        if (null != action) {
            MRGSMap params = (MRGSMap) action.valueForKey("params");
            if (null != params) {
                MRGSMap getParams = (MRGSMap) params.valueForKey("GET");
                if (null != getParams) {
                    String actionParam = (String) getParams.valueForKey("action");
                    MRGSLog.error("action = " + actionParam + " uploadFailed error = " + errorText);
                    this.notifyUploadFailed(action, errorText, responseData, actionParam);
                }
            }
        }
    }

    @Override
    public void checkIntegration() {
        // With no callback the result is only logged by the checker.
        checkIntegration(null);
    }

    @Override
    @Nullable
    public Activity getCurrentActivity() {
        // Top of the activity stack, or null when no activity is started.
        return this.activityTracker.getTop();
    }

    @Override
    public int getServerTime() {
        // Without an offset, that is before any server response and after the app closes, this
        // returns 0, not local time.
        final Integer offset = this.serverTimeOffset;
        // The volatile offset is read once into a local, so onAppClosed clearing it from another
        // thread cannot make it null between the check and the addition.
        return offset != null ? MRGSHelper.currentTimeSeconds() + offset : 0;
    }

    @Override
    public boolean isAppActive() {
        return this.appActive;
    }

    @Override
    public boolean isCrashReportEnabled() {
        return this.crashReportEnabled;
    }

    @Override
    public boolean isDebuggable() {
        // Can be true even when params said false, once a server response carried isTest "1".
        return this.debuggable;
    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public boolean isTestDevice() {
        return this.testDevice;
    }

    @Override
    public void requestGeoIp(@NonNull BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        GeoIpFetcher.getInstance().requestGeoIp(callback);
    }

    /**
     * Returns false before any app context is set, when no referral params are stored, or when
     * they hold the _mrgs_removed marker; otherwise it queues a Tracking request with those params
     * and returns true. The request has no VENDOR flag, so a successful answer does not set
     * MRGSIsSourceSent.
     */
    public boolean trackReferral() {
        if (this.appContext == null) {
            return false;
        } else {
            Map<String, String> referralParams = MRGSBroadcastReceiver.retrieveReferralParams();
            MRGSMap params = new MRGSMap();
            params.putAll(referralParams);
            if (params.size() > 0) {
                if (params.containsKey("_mrgs_removed")) {
                    return false;
                } else {
                    MRGSMap trackingRequest = new MRGSMap();
                    trackingRequest.put("GET", new MRGSMap("action", "Tracking"));
                    trackingRequest.put("POST", new MRGSMap("tracking", params));
                    trackingRequest.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.TRUE));
                    MRGSTransferManager.enqueueRequest(trackingRequest);
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    @Nullable
    public String getPushToken() {
        // Passes the stored context, which is null before initialization or setAppContext.
        return this.lifecycleDispatcher.getPushToken(this.appContext);
    }

    @Nullable
    ConfigCache getConfigCache() {
        return this.lifecycleDispatcher.getConfigCache();
    }

    public static Context getAppContext() {
        // Null until initialization or setAppContext has stored a context.
        return ((MRGServiceImpl) getInstance()).appContext;
    }

    /**
     * Return service info.
     *
     * @return service info.
     */
    @NonNull
    public ServiceInfo getServiceInfo() {
        return this.serviceInfo;
    }

    @Nullable
    ExternalEventListener getExternalListener() {
        // Its presence is passed to remote config during initialization.
        return this.lifecycleDispatcher.getExternalListener();
    }

    /**
     * Отправка кук на сервер
     *
     * @param cookies массив кук для обработки
     */
    public void sendCookies(String[] cookies) {
        // Данные присылаются в виде массива key -> value
        // где [ 0 => cookie1, 1 => cookie2, .... ]
        // Для ключа используется порядковый номер
        MRGSMap cookieList = new MRGSMap();
        for (int i = 0; i < cookies.length; i++) {
            cookieList.addObject("" + i, cookies[i]);
        }

        // Same request layout as tracking: GET names the action, POST carries the payload and
        // SENDING_PARAMS the flags; this one asks for SECURE sending in addition to SEND_NOW.
        MRGSMap params = new MRGSMap();
        params.put("GET", new MRGSMap("action", "mmCookieSend"));
        params.put("POST", new MRGSMap("cookie", cookieList));
        MRGSMap innerParams = new MRGSMap();
        innerParams.put("SEND_NOW", Boolean.TRUE);
        innerParams.put("SECURE", Boolean.TRUE);
        params.put("SENDING_PARAMS", innerParams);

        MRGSTransferManager.enqueueRequest(params);
    }

    public void dispatchActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The log line calls activity.getComponentName(), so the activity must be non-null or this
        // throws before any listener runs.
        MRGSLog.d(String.format("MRGService.onActivityResult(%s, %d, %d, %s)", activity.getComponentName().flattenToShortString(), requestCode, resultCode, data));
        synchronized (this.activityResultListeners) {
            // Listeners run on a copy while the lock is held: another thread adding or removing
            // waits until dispatch ends, and a listener removing itself on this thread does not
            // disturb the loop.
            for (ActivityResultListener l : new ArrayList<>(this.activityResultListeners)) {
                l.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    public void addActivityResultListener(ActivityResultListener callback) {
        synchronized (this.activityResultListeners) {
            // Null and already-present listeners are ignored, and dispatch follows the order of
            // adding.
            if (null != callback && !this.activityResultListeners.contains(callback)) {
                this.activityResultListeners.add(callback);
            }
        }
    }

    /**
     * Add listener for the given action
     *
     * @param action   action string
     * @param delegate listener
     */
    public synchronized void addActionListener(String action, MRGSTransferManager.LoadListener delegate) {
        // The list is created on the first registration for an action; the same delegate is kept
        // once per action but may be registered under several actions.
        List<MRGSTransferManager.LoadListener> targets = this.actionListeners.get(action);
        if (targets == null) {
            targets = new LinkedList<>();
        }

        if (!targets.contains(delegate)) {
            targets.add(delegate);
        }

        this.actionListeners.put(action, targets);
    }

    @Override
    public void checkIntegration(@Nullable Consumer<MRGSIntegrationCheckResult> callback) {
        // Fails whenever initialization has not completed, including after it threw partway
        // through.
        if (!initialized) {
            MRGSLog.error("MRGService#checkIntegration failed: MRGService wasn't initialised");
            if (callback != null) {
                callback.accept(IntegrationResults.create(MRGSIntegrationCheckResult.Status.FAILED, "MRGService wasn't initialised"));
            }

            return;
        }

        final MRGServiceParams params = ServiceConfig.getInstance().getParams();
        // Checks against the params stored in the config, not the object the caller passed to
        // service().
        IntegrationChecker.getInstance().check(params, this.lifecycleDispatcher, callback);
    }

    public static synchronized void service(@NonNull Context context,
                                            @NonNull MRGServiceParams params,
                                            @Nullable List<MRGSModuleParams> modulesParams,
                                            @Nullable MRGSServerData.MRGSServerDataDelegate dataDelegate) {
        // These checks run before initializeService, so input they reject never sets initStarted
        // and a later correct call can still initialize; the method locks the class, and
        // initializeService then also locks the instance.
        Checks.checkNotNull(context, "context cannot be null");
        Checks.checkNotNull(params, "MRGServiceParams cannot be null");
        ((MRGServiceImpl) getInstance()).initializeService(context, params, modulesParams, dataDelegate);
    }

}
