package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * A user of the host app as set by {@link MRGSUsers#setUserId(String)}.
 */
public interface MRGSUser {

    @NonNull
    String getUserId();

    /**
     * @return the time of the last login, in seconds.
     */
    int getLoginTime();

    /**
     * @return the time the user was first set on this device, in seconds.
     */
    int getRegistrationTime();

    @NonNull
    MRGSMap toMap();
}
