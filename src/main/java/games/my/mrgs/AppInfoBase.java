package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.AppInfo;

/**
 * Identity of the host app as the SDK sends it: the app id and secret given at start, and the
 * version name and build number of the installed package.
 */
public abstract class AppInfoBase {

    private static final class Holder {
        static final AppInfoBase INSTANCE = new AppInfo();
    }

    @NonNull
    public static AppInfoBase getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @return the app id given at start ("" before start).
     */
    public abstract String getGameId();

    /**
     * @return the app secret given at start ("" before start).
     */
    @NonNull
    public abstract String getClientId();

    @Nullable
    public abstract String getBuildNumber();

    @Nullable
    public abstract String getVersionName();

    /**
     * The same value as {@link #getGameId()}.
     */
    public final String getAppId() {
        return getGameId();
    }

    /**
     * The same value as {@link #getClientId()}.
     */
    @NonNull
    public final String getSecret() {
        return getClientId();
    }

    /**
     * The same value as {@link #getVersionName()}.
     */
    @Nullable
    public final String getAppVersion() {
        return getVersionName();
    }

    /**
     * The same value as {@link #getBuildNumber()}.
     */
    @Nullable
    public final String getAppBuild() {
        return getBuildNumber();
    }
}
