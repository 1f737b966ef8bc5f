/*
 * Reports the network as available whenever MRGSDevice's reachability value is above zero.
 */
package games.my.mrgs.internal.helpers;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class NetworkUtils {

    private NetworkUtils() {}

    public static boolean isNetworkAvailable() {
        return MRGSDevice.getInstance().getReachability() > 0;
    }
}
