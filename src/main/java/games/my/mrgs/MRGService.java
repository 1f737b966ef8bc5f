package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Entry point of the SDK. A host app starts it once with one of the {@code service(...)} methods,
 * best from {@code Application.onCreate}.
 */
public abstract class MRGService {

    private static volatile MRGService instance;

    /**
     * Starts the SDK with the given params and module params.
     */
    public static void service(@NonNull Context context,
                               @NonNull MRGServiceParams params,
                               @Nullable List<MRGSModuleParams> modulesParams,
                               @Nullable MRGSServerData.MRGSServerDataDelegate dataDelegate) {
        MRGServiceImpl.service(context, params, modulesParams, dataDelegate);
    }

    /**
     * Starts the SDK with the params read from assets/MRGService.xml.
     *
     * @throws IllegalArgumentException when the config cannot be read
     */
    public static void service(@NonNull Context context,
                               @NonNull String appId,
                               @NonNull String appSecret,
                               @Nullable MRGSServerData.MRGSServerDataDelegate dataDelegate) {
        MRGServiceImpl.service(context, appId, appSecret, dataDelegate);
    }

    @NonNull
    public static MRGService getInstance() {
        MRGService ref = instance;
        if (ref == null) {
            synchronized (MRGService.class) {
                ref = instance;
                if (ref == null) {
                    instance = ref = new MRGServiceImpl();
                }
            }
        }
        return ref;
    }

    /**
     * The application context given at init; null before init.
     */
    @Nullable
    public static Context getAppContext() {
        return MRGServiceImpl.getAppContext();
    }

    public abstract void checkIntegration();

    public abstract void checkIntegration(@Nullable Consumer<MRGSIntegrationCheckResult> callback);

    @Nullable
    public abstract Activity getCurrentActivity();

    public abstract int getServerTime();

    public abstract boolean isAppActive();

    public abstract boolean isCrashReportEnabled();

    public abstract boolean isDebuggable();

    public abstract boolean isInitialized();

    public abstract boolean isTestDevice();

    /**
     * Asks for the country and region of this device; the callback runs on the main thread.
     */
    public abstract void requestGeoIp(@NonNull BiConsumer<MRGSGeoIpInfo, MRGSError> callback);
}
