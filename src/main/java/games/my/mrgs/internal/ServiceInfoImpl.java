package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.config.ServiceConfig;

/**
 * Builds every address on each call from the server URL of the current params, so a changed
 * setting is used at once.
 */
final class ServiceInfoImpl implements ServiceInfo {

    @NonNull
    private static String base() {
        final String url = ServiceConfig.getInstance().getParams().getServerUrl();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @NonNull
    @Override
    public String getUrl() {
        return base() + "/mobile/";
    }

    @NonNull
    @Override
    public String getSecureUrl() {
        return base() + "/mobile/";
    }

    @NonNull
    @Override
    public String getBaseUrl() {
        return base() + "/";
    }

    @NonNull
    @Override
    public String getGeoIpUrl() {
        return base() + "/geoip/";
    }
}
