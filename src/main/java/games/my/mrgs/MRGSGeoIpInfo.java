package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Where the server places the device by its IP address.
 */
public interface MRGSGeoIpInfo {

    @NonNull
    String getCountry();

    @NonNull
    String getRegion();
}
