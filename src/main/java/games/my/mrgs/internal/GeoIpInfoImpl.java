/*
 * Holds a country and region read from a JSON text and exposes them read-only through
 * MRGSGeoIpInfo. copy() hands out a separate instance built by the copy constructor, so callers
 * never receive this object itself.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONException;
import org.json.JSONObject;

final class GeoIpInfoImpl implements MRGSGeoIpInfo {

    @NonNull
    private final String country;
    @NonNull
    private final String region;

    /**
     * Throws JSONException when the text does not parse as a JSON object. Absent keys do not
     * throw, because each field is read through MRGSJson.optString.
     */
    GeoIpInfoImpl(@NonNull String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        country = MRGSJson.optString(jsonObject, "country");
        region = MRGSJson.optString(jsonObject, "region");
    }

    @NonNull
    MRGSGeoIpInfo copy() {
        return new GeoIpInfoImpl(this);
    }

    @NonNull
    public String getCountry() {
        return country;
    }

    @NonNull
    public String getRegion() {
        return region;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSGeoIpInfo{" +
                "country='" + country + '\'' +
                ", region='" + region + '\'' +
                '}';
    }

    /**
     * Only references are copied. Both fields are immutable Strings, so the copy and the source
     * share no mutable state.
     */
    @VisibleForTesting
    GeoIpInfoImpl(@NonNull GeoIpInfoImpl other) {
        this.country = other.country;
        this.region = other.region;
    }

}
