package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * The server addresses requests go to.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ServerConfig {

    /**
     * @return the address of the action requests.
     */
    @NonNull
    String getUrl();

    /**
     * @return the address of the action requests flagged SECURE.
     */
    @NonNull
    String getSecureUrl();

    /**
     * @return the server base address, ending in "/".
     */
    @NonNull
    String getBaseUrl();

    @NonNull
    String getGeoIpUrl();
}
