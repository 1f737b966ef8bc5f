package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.FileUserManager;
import games.my.mrgs.utils.optional.Optional;

/**
 * The current user of the host app. The user id is kept on the device and sent with every
 * request.
 */
public abstract class MRGSUsers {

    private static final class Holder {
        static final MRGSUsers INSTANCE = new FileUserManager();
    }

    @NonNull
    public static MRGSUsers getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Sets the current user, stores it and tells the server. An empty id is refused.
     */
    public abstract void setUserId(@Nullable String userId);

    @Nullable
    public abstract MRGSUser getCurrentUser();

    @Nullable
    public abstract String getCurrentUserId();

    @NonNull
    public abstract Optional<String> getCurrentUserIdOptional();

    /**
     * Forgets the current user and deletes the stored one.
     */
    public abstract void logoutCurrentUser();

    /**
     * @return a new random id on each call.
     */
    public abstract String generateUserIdentifier();

    public abstract void markUserAsCheater(int want, int have);

    public abstract void markUserAsCheater(int want, int have, String comment);

    public abstract void sendUserJsonData(String jsonData);
}
