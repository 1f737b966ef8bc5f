package games.my.mrgs.internal.mygames;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * The user id of an account signed in through a separate account module. No such module is part
 * of this library, so there is none.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MyGamesUserInfo {

    private MyGamesUserInfo() {
    }

    @Nullable
    public static String getUserId() {
        return null;
    }
}
