/*
 * An immutable snapshot of a user map's id and two times. The values are copied at construction,
 * so later in-place changes to the map, such as a loginTime refresh, are not reflected. toMap
 * builds a new map with the same three keys.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUser;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MapBackedUser implements MRGSUser {

    private final String userId;
    private final int loginTime;
    private final int registerTime;

    @VisibleForTesting
    MapBackedUser(@NonNull MRGSMap usersInfo) {
        userId = (String) usersInfo.get("userId");
        // Missing times default to 0. Casting Object to int requires a stored Integer, so other
        // numeric types throw ClassCastException.
        loginTime = (int) usersInfo.get("loginTime", 0);
        registerTime = (int) usersInfo.get("registerTime", 0);
    }

    @NonNull
    public static MRGSUser create(@NonNull MRGSMap usersInfo) {
        return new MapBackedUser(usersInfo);
    }

    // getters

    @Override
    public int getLoginTime() {
        return loginTime;
    }

    @Override
    public int getRegistrationTime() {
        return registerTime;
    }

    @NonNull
    @Override
    public String getUserId() {
        return userId;
    }

    // utils

    @NonNull
    @Override
    public MRGSMap toMap() {
        // Returns a new map each call, so callers cannot change this snapshot through it.
        MRGSMap out = new MRGSMap();
        out.addObject("userId", userId);
        out.addObject("loginTime", loginTime);
        out.addObject("registerTime", registerTime);
        return out;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSUser{" +
                "userId='" + userId + '\'' +
                ", loginTime=" + loginTime +
                ", registrationTime=" + registerTime +
                '}';
    }

}
