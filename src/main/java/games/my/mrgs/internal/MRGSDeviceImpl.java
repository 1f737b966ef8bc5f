/*
 * Answers questions about the device (name, model, OS version, locale, screen and app size,
 * memory, network type and identifiers) by asking Android through the context MRGService holds.
 * getSendDictionary gathers these into one map under a "device" key for requests. The openUDID is
 * the one value kept between calls: a random UUID made once, stored through MRGSHelper and then
 * held in a field guarded by the instance lock.
 */
package games.my.mrgs.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;

import java.util.Locale;
import java.util.UUID;

/**
 * Reads every value from Android when asked. Before MRGService has a context the values read as
 * 0 or "".
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSDeviceImpl extends MRGSDevice {

    /**
     * Key of the stored openUDID; under a different key the stored id would not be found and a new
     * one would be made.
     */
    private static final String OPEN_UDID_KEY = "MRGSOpenUDID";

    @Nullable
    private String openUDID = null;

    @Override
    public boolean isAdvertisingIdSet() {
        // True only when IdfaValues.getIdfa returns a non-null id.
        return IdfaValues.hasIdfa();
    }

    @Override
    public int getReachability() {
        final Context ctx = MRGService.getAppContext();
        if (ctx == null) {
            return 0;
        }
        final ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        // getActiveNetworkInfo is null when there is no default network, so both no network and a
        // network not yet connected give 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // 1 for Wi-Fi, 2 for any other connected type such as mobile data; 0 covers offline or no
        // context.
        return (info.getType() == ConnectivityManager.TYPE_WIFI) ? 1 : 2;
    }

    @Override
    public void getOpenUDID(@NonNull CallbackOpenUDID callback) {
        // The callback runs on the caller's thread before this method returns.
        callback.result(openUDID());
    }

    /**
     * synchronized so two first calls on different threads cannot each make and store a different
     * UUID.
     */
    private synchronized String openUDID() {
        if (openUDID == null) {
            String stored = MRGSHelper.getString(OPEN_UDID_KEY, null);
            // A stored id keeps the value the same across launches; only when none is stored is a
            // new one made and saved.
            if (stored == null) {
                stored = UUID.randomUUID().toString();
                MRGSHelper.putString(OPEN_UDID_KEY, stored);
                MRGSLog.d("MRGSDevice new openUDID: " + stored);
            }
            openUDID = stored;
        }
        return openUDID;
    }

    @NonNull
    @Override
    public String getAndroidId() {
        final Context ctx = MRGService.getAppContext();
        if (ctx == null) {
            return "";
        }
        final String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure can return null; it becomes "" so the result is never null.
        return (androidId != null) ? androidId : "";
    }

    @NonNull
    @Override
    public String getName() {
        // Maker "X" and model "Y 2" give "X Y 2".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @NonNull
    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @NonNull
    @Override
    public String getPlatform() {
        return "Android";
    }

    @NonNull
    @Override
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @NonNull
    @Override
    public String getCountry() {
        // Read from the default locale at each call, so a locale change shows on the next call; a
        // locale without a country gives "".
        return Locale.getDefault().getCountry();
    }

    @NonNull
    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public long getHwMemoryMax() {
        final ActivityManager.MemoryInfo info = memoryInfo();
        return (info != null) ? info.totalMem : 0;
    }

    @Override
    public long getHwMemoryUse() {
        final ActivityManager.MemoryInfo info = memoryInfo();
        // Used memory in bytes is total minus available: 4,000,000,000 total and 1,500,000,000
        // available give 2,500,000,000.
        return (info != null) ? info.totalMem - info.availMem : 0;
    }

    @Nullable
    private ActivityManager.MemoryInfo memoryInfo() {
        final Context ctx = MRGService.getAppContext();
        if (ctx == null) {
            return null;
        }
        final ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the passed object in place.
        manager.getMemoryInfo(info);
        return info;
    }

    @Override
    public int getApplicationWidth() {
        final DisplayMetrics metrics = applicationMetrics();
        return (metrics != null) ? metrics.widthPixels : 0;
    }

    @Override
    public int getApplicationHeight() {
        final DisplayMetrics metrics = applicationMetrics();
        return (metrics != null) ? metrics.heightPixels : 0;
    }

    /**
     * The size the app draws in, without the system bars.
     */
    @Nullable
    private DisplayMetrics applicationMetrics() {
        final Context ctx = MRGService.getAppContext();
        return (ctx != null) ? ctx.getResources().getDisplayMetrics() : null;
    }

    @Override
    public int getScreenWidth() {
        final DisplayMetrics metrics = screenMetrics();
        return (metrics != null) ? metrics.widthPixels : 0;
    }

    @Override
    public int getScreenHeight() {
        final DisplayMetrics metrics = screenMetrics();
        return (metrics != null) ? metrics.heightPixels : 0;
    }

    /**
     * The size of the whole display.
     */
    @Nullable
    private DisplayMetrics screenMetrics() {
        final Context ctx = MRGService.getAppContext();
        if (ctx == null) {
            return null;
        }
        final WindowManager manager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return null;
        }
        final DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the system bars too, so these sizes can be larger than the
        // application sizes on the same device.
        manager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    @Override
    public void getSendDictionary(@NonNull Callback callback) {
        // Each getter runs again here, so the map is a snapshot of this moment; before a context
        // exists the numeric values are 0.
        final MRGSMap device = new MRGSMap();
        device.addObject("deviceName", getName());
        device.addObject("localizedModel", getModel());
        device.addObject("platform", getPlatform());
        device.addObject("systemVersion", getSystemVersion());
        device.addObject("country", getCountry());
        device.addObject("language", getLanguage());
        device.addObject("screenWidth", getScreenWidth());
        device.addObject("screenHeight", getScreenHeight());
        device.addObject("applicationWidth", getApplicationWidth());
        device.addObject("applicationHeight", getApplicationHeight());
        device.addObject("memoryMax", getHwMemoryMax());
        device.addObject("memoryUse", getHwMemoryUse());
        device.addObject("reachability", getReachability());
        // The values are nested under one "device" key; the callback runs before this method
        // returns.
        callback.callback(new MRGSMap("device", device));
    }

    /**
     * Called when the last activity stops. Nothing is held for a session here: every value is
     * read again when asked.
     */
    void onAppClosed() {
    }
}
