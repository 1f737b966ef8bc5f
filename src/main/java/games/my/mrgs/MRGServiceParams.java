/*
 * Holds the settings the SDK starts with: an app id and secret that are fixed once made, and
 * optional server, debug, crash-report, test-device, traffic-source and platform values that
 * setters may change. The constructor is private, so the static init is the only way to build one
 * from outside, and copy gives a separate object so that later setters on one leave the other
 * unchanged.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Settings of the SDK. Made with {@link #init(String, String)}, or read from assets/MRGService.xml.
 */
public final class MRGServiceParams {
    private final String appId;
    private final String appSecret;
    /**
     * These fields start as null or false until a setter runs; no setter checks its input, so null
     * or an empty string is kept as given.
     */
    private String serverUrl;
    private boolean debuggable;
    private boolean crashReportEnabled;
    private boolean testDevice;
    private String utmSource;
    private String platform;

    private MRGServiceParams(@NonNull String appId, @NonNull String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @NonNull
    public static MRGServiceParams init(@NonNull String appId, @NonNull String appSecret) {
        return new MRGServiceParams(appId, appSecret);
    }

    @NonNull
    public MRGServiceParams copy() {
        // Every field is copied by reference; the strings are immutable, so sharing them is enough
        // for the two objects to stay independent.
        MRGServiceParams result = new MRGServiceParams(appId, appSecret);
        result.serverUrl = serverUrl;
        result.debuggable = debuggable;
        result.crashReportEnabled = crashReportEnabled;
        result.testDevice = testDevice;
        result.utmSource = utmSource;
        result.platform = platform;
        return result;
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getAppSecret() {
        return appSecret;
    }

    /**
     * The back-end base URL, e.g. "http://127.0.0.1:5555".
     */
    @Nullable
    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(@Nullable String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public boolean isCrashReportEnabled() {
        return crashReportEnabled;
    }

    public void setCrashReportEnabled(boolean crashReportEnabled) {
        this.crashReportEnabled = crashReportEnabled;
    }

    public boolean isTestDevice() {
        return testDevice;
    }

    public void setTestDevice(boolean testDevice) {
        this.testDevice = testDevice;
    }

    /**
     * Traffic source sent once as the vendor tracking source.
     */
    @Nullable
    public String getUtmSource() {
        return utmSource;
    }

    public void setUtmSource(@Nullable String utmSource) {
        this.utmSource = utmSource;
    }

    @Nullable
    public String getPlatform() {
        return platform;
    }

    public void setPlatform(@Nullable String platform) {
        this.platform = platform;
    }
}
