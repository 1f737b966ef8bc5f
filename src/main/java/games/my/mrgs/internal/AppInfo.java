/*
 * Holds the host app's identity and session bookkeeping: game and client ids, plus a bundle id,
 * label, version name and build number that are read lazily from the app context and cached.
 * Session timing uses epoch seconds from MRGSHelper and the persisted counters currentDayKey,
 * allSessionKey and todaySessionKey. reportSessionRun marks a session start and sends
 * applicationRun once device data arrives. updateSessionTotals rolls the counters over on a day
 * change, and reportSessionExit adds the elapsed session and enqueues applicationExit.
 * registerOnce keeps an encrypted, Base64-encoded archive of register and login times under
 * MRGServiceApplication, which getRegisterTime reads back.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.AppInfoBase;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.StringUtils;


@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class AppInfo extends AppInfoBase {
    private String gameId = null;
    private String clientId = null;
    private String displayName;
    private String versionName;
    private String buildNumber;
    /**
     * Empty until generateNewSessionId runs with an app context; after that it holds the hashed
     * id.
     */
    private String sessionId = "";
    private String bundleId;

    /**
     * Epoch seconds at which the current session started, set by reportSessionRun; it is 0 before
     * the first run.
     */
    private int lastSessionTime = 0;
    private int currentDayKey = 0;
    private boolean updated = false;
    private long updateTime = 0;

    private int totalSessionTime = 0;
    private int todaySessionTime = 0;
    /**
     * Epoch seconds of the last reportSessionExit; reportSessionRun compares against it to decide
     * whether to make a new session id.
     */
    private int lastSyncTime = 0;

    /**
     * Builds the raw id from the device's ANDROID_ID plus the current milliseconds, so ids differ
     * across launches on the same device; without a context the previous id is kept.
     */
    private void generateNewSessionId() {
        final Context ctx = MRGService.getAppContext();
        if (ctx == null) {
            return;
        }

        String androidId;
        try {
            androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // Falls back to the System settings table, and then to an empty prefix if that also
            // fails, so an id is still produced from the timestamp alone.
            try {
                androidId = Settings.System.getString(ctx.getContentResolver(), Settings.System.ANDROID_ID);
            } catch (Exception ex) {
                ex.printStackTrace();
                androidId = "";
            }
        }
        setSessionId(androidId + System.currentTimeMillis());
        MRGSLog.d("generateNewSessionId: " + getSessionId());
    }

    private void setSessionId(String sessionId) {
        // Stores the hash of the raw value rather than the raw value itself.
        this.sessionId = MRGSHelper.hashString(sessionId);
    }

    /**
     * Session requests send app info without the version and build keys; buildInfoMap itself keeps
     * them.
     */
    private MRGSMap buildApplicationInfo() {
        final MRGSMap map = buildInfoMap();
        map.remove("applicationVersion");
        map.remove("applicationBuild");
        return map;
    }

    @Nullable
    private MRGSMap loadStoredMap(String value) {
        final Object object;
        // Reverses saveStoredMap: Base64-decode, decrypt with the key built from keyPartB, then
        // unarchive; anything that does not decode to an MRGSMap yields null.
        final byte[] bytes = MRGSHelper.decrypt(Base64.decode(value, Base64.DEFAULT),
                StringXorUtils.xorToString(StringXorUtils.keyPartB).getBytes());
        object = MRGSArchive.decode(bytes);
        return (object instanceof MRGSMap) ? (MRGSMap) object : null;
    }

    private void saveStoredMap(MRGSMap map) {
        final byte[] bytes = MRGSArchive.fromObject(map).toBytes();
        final byte[] encrypted = MRGSHelper.encrypt(bytes, StringXorUtils.xorToString(StringXorUtils.keyPartB).getBytes());
        // Overwrites the single persisted entry; encrypt and decrypt build the same key, so the
        // stored data stays readable across launches.
        MRGSHelper.putString("MRGServiceApplication",
                Base64.encodeToString(encrypted, Base64.DEFAULT));
    }

    @Override
    public String getGameId() {
        return (gameId == null) ? "" : gameId;
    }

    @NonNull
    @Override
    public String getClientId() {
        return (clientId == null) ? "" : clientId;
    }

    @Nullable
    @Override
    public String getBuildNumber() {
        // Looked up once and then cached; if the lookup fails the field stays null, so the next
        // call tries again.
        if (buildNumber == null) {
            try {
                final Context ctx = MRGService.getAppContext();
                if (ctx != null) {
                    final PackageManager packageManager = ctx.getPackageManager();
                    if (packageManager != null) {
                        final PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
                        // versionCode is converted to its decimal string, so 42 becomes "42".
                        buildNumber = packageInfo.versionCode + "";
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                buildNumber = null;
            } catch (Throwable e) {
                Log.e("MRGSApplication", "getApplicationBuild " + e.getMessage(), e);
            }
        }
        return buildNumber;
    }

    @Nullable
    @Override
    public String getVersionName() {
        if (versionName == null) {
            try {
                final Context ctx = MRGService.getAppContext();
                if (ctx != null) {
                    final String name = ctx.getPackageName();
                    final PackageManager packageManager = ctx.getPackageManager();
                    if (packageManager != null) {
                        versionName = packageManager.getPackageInfo(name, 0).versionName;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                versionName = null;
            } catch (Throwable e) {
                MRGSLog.error("Exception on getApplicationVersion - " + e.getMessage(), e);
            }
        }
        return versionName;
    }

    // Internal methods for UsersManager
    void updateSessionTotals() {
        currentDayKey = MRGSHelper.getInt("currentDayKey", 0);
        // Does work only when the stored day key differs from today's. It then stores the new key,
        // adds the current session's elapsed seconds to the persisted all-session total, and
        // persists a today total of zero.
        if (currentDayKey != MRGSHelper.todayKey()) {
            currentDayKey = MRGSHelper.todayKey();
            MRGSHelper.putInt("currentDayKey", currentDayKey);
            totalSessionTime = MRGSHelper.getInt("allSessionKey", 0);
            float currentSessionDuration = MRGSHelper.nowSeconds() - lastSessionTime;

            // Elapsed times over one day (86400 s) or below zero count as 0. For instance, while
            // lastSessionTime is still 0 the difference is the whole epoch time, and it is
            // dropped.
            if (currentSessionDuration > 86400 || currentSessionDuration < 0) {
                currentSessionDuration = 0;
            }

            totalSessionTime += currentSessionDuration;
            todaySessionTime += currentSessionDuration;

            todaySessionTime = 0;

            MRGSHelper.putInt("todaySessionKey", todaySessionTime);
            MRGSHelper.putInt("allSessionKey", totalSessionTime);
        }
    }

    void reportSessionExit() {
        final int nowSeconds = MRGSHelper.nowSeconds();
        // Whole session length in seconds. A session started at 1000 and exiting at 1600 gives
        // 600, which is added to both persisted totals, so a stored all-session value of 5000
        // becomes 5600.
        final int currentSessionTime = nowSeconds - lastSessionTime;
        // Recording the exit time lets the next reportSessionRun keep the session id if it comes
        // within 300 seconds.
        lastSyncTime = nowSeconds;

        // Totals are reloaded from storage before adding, so the persisted values rather than the
        // in-memory fields decide the result.
        totalSessionTime = MRGSHelper.getInt("allSessionKey", 0);
        todaySessionTime = MRGSHelper.getInt("todaySessionKey", 0);

        totalSessionTime += currentSessionTime;
        todaySessionTime += currentSessionTime;

        MRGSHelper.putInt("allSessionKey", totalSessionTime);
        MRGSHelper.putInt("todaySessionKey", todaySessionTime);

        final MRGSMap requestInfo = new MRGSMap();
        // The request carries the action in its GET part and the counters plus app info in its
        // POST part, then goes to the transfer queue to be sent asynchronously.
        requestInfo.put("GET", new MRGSMap("action", "applicationExit"));

        final MRGSMap data = new MRGSMap();
        data.addObject("session", currentSessionTime);
        data.addObject("allSession", totalSessionTime);
        data.addObject("todaySession", todaySessionTime);

        final MRGSMap app = buildApplicationInfo();
        data.addObject("application", app);
        requestInfo.put("POST", data);

        MRGSTransferManager.enqueueRequest(requestInfo);
    }

    @NonNull
    public String getDisplayName() {
        // A cached non-empty label is returned directly; otherwise it is read from the application
        // label, and "" is returned when there is no context or label.
        if (StringUtils.isNotEmpty(displayName)) {
            return displayName;
        }

        final Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.d("Context is null, looks like MRGService wasn't initialised.");
            return "";
        }

        try {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                final ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                displayName = packageManager.getApplicationLabel(info).toString();
            }
        } catch (Throwable e) {
            MRGSLog.error("Exception on getApplicationBundleName - " + e.getMessage(), e);
        }
        return (displayName != null) ? displayName : "";
    }

    @NonNull
    public MRGSMap buildInfoMap() {
        // Each key is added only when its value is available, so the map may be partial.
        final MRGSMap result = new MRGSMap();

        final String bundleId = getBundleId();
        if (bundleId != null) {
            result.put("applicationBundleIdentifier", this.bundleId);
        }

        final String displayName = getDisplayName();
        if (StringUtils.isNotEmpty(displayName)) {
            result.put("applicationBundleName", displayName);
            result.put("applicationBundleDisplayName", displayName);
        }

        if (getVersionName() != null) {
            result.put("applicationVersion", versionName);
        }

        if (getBuildNumber() != null) {
            result.put("applicationBuild", buildNumber);
        }

        if (updated) {
            result.put("updated", updateTime);
        }

        return result;
    }

    public long getRegisterTime() {
        // Returns the stored register time converted from seconds to milliseconds, so 1000 becomes
        // 1000000. A null map or a null value surfaces as a NullPointerException and yields -1.
        final String stored = MRGSHelper.getString("MRGServiceApplication", null);
        final int timeSeconds;
        try {
            timeSeconds = (Integer) loadStoredMap(stored).get("applicationRegisterTime");
        } catch (NullPointerException e) {
            return -1;
        }

        // Multiplying by a long literal avoids int overflow for values above 2147483 seconds.
        return timeSeconds * 1000L;
    }

    /**
     * @return the applicationBundleIdentifier of the host app.
     */
    @Nullable
    public String getBundleId() {
        // Cached after the first successful read. A missing context throws inside the try, is
        // logged, and leaves the result null so the next call tries again.
        if (bundleId == null) {
            try {
                final Context context = MRGService.getAppContext();
                bundleId = context.getPackageName();
            } catch (Throwable e) {
                MRGSLog.error("getPackageName", e);
            }
        }

        return bundleId;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    boolean registerOnce() {
        // Returns true only when nothing was stored yet, writing the bundle id with register and
        // login times both set to now. Later calls only refresh the login time and return false,
        // even when the stored value can no longer be decoded.
        final int now = MRGSHelper.nowSeconds();
        final String stored = MRGSHelper.getString("MRGServiceApplication", null);
        if (stored != null) {
            final MRGSMap map = loadStoredMap(stored);
            if (map != null) {
                map.addObject("applicationLoginTime", now);
                saveStoredMap(map);
            }
            return false;
        }

        final MRGSMap data = new MRGSMap();
        data.addObject("applicationBundleIdentifier", getBundleId());
        data.addObject("applicationRegisterTime", now);
        data.addObject("applicationLoginTime", now);
        saveStoredMap(data);

        return true;
    }

    void setGameId(String gameId) {
        this.gameId = gameId;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    void reportSessionRun() {
        // Выставить идентификаторы сессии
        lastSessionTime = MRGSHelper.nowSeconds();
        // A run within 300 seconds of the last exit keeps the previous session id: with an exit at
        // 1000, a run at 1250 keeps it and a run at 1400 makes a new one. On the first run
        // lastSyncTime is 0, so a new id is made.
        if (lastSessionTime - lastSyncTime >= 300) {
            generateNewSessionId();
        }

        // Проверить день
        currentDayKey = MRGSHelper.getInt("currentDayKey", 0);
        // On a new day the today counter is reset before the session is reported.
        if (currentDayKey != MRGSHelper.todayKey()) {
            currentDayKey = MRGSHelper.todayKey();
            MRGSHelper.putInt("currentDayKey", currentDayKey);
            MRGSHelper.putInt("todaySessionKey", 0);
        }

        // Captured before the asynchronous device callback runs; it is true when no register time
        // can be read.
        final boolean isFirstLaunch = getRegisterTime() <= 0;

        final MRGSDevice.Callback callback = new MRGSDevice.Callback() {
            @Override
            public void callback(Object data) {
                // Only map data produces a request; any other callback value sends nothing.
                if (data instanceof MRGSMap) {
                    final MRGSMap requestInfo = new MRGSMap();
                    requestInfo.put("GET", new MRGSMap("action", "applicationRun"));
                    final MRGSMap postMap = (MRGSMap) data;
                    final MRGSMap app = buildApplicationInfo();
                    if (isFirstLaunch) {
                        app.put("isFirstLaunch", 1);
                    }
                    postMap.addObject("application", app);
                    requestInfo.put("POST", postMap);
                    MRGSTransferManager.enqueueRequest(requestInfo);
                }
            }
        };
        MRGSDevice.getInstance().getSendDictionary(callback);
    }

}
