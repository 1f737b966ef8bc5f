package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSHelper;

/**
 * Keeps the last user id set, in the preferences.
 */
final class UserIdStore {

    private static final String USER_ID_KEY = "MRGSUserId";

    private UserIdStore() {}

    static void save(@NonNull String userId) {
        MRGSHelper.putString(USER_ID_KEY, userId);
    }
}
