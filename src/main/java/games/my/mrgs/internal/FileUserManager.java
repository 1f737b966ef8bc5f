/*
 * Keeps the current user's record (id, login time, registration time) as a map cached in memory
 * and stored as an encrypted file in the service directory, and queues user-related requests to
 * the server. Reads load the map lazily from the file through double-checked locking on this
 * instance. setUserId validates and stores the id, builds a fresh map or refreshes loginTime,
 * saves it, then queues a userLogin request and notifies the server-data registry. Logout clears
 * the cache and deletes the file, so later reads find no user. Cheater reports and JSON data are
 * queued as separate requests.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.SdkUtils;
import games.my.mrgs.utils.FileUtils;
import games.my.mrgs.utils.StringUtils;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Function;
import games.my.mrgs.utils.optional.Optional;
import games.my.mrgs.utils.optional.Supplier;

import java.io.File;
import java.util.UUID;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FileUserManager extends MRGSUsers {

    /**
     * Volatile so that the unlocked first check in getUsersInfo sees a map assigned inside the
     * lock. Empty means no user has been set or loaded.
     */
    private volatile Optional<MRGSMap> usersInfo = Optional.empty();

    @NonNull
    private MRGSMap buildUserMap(String userId) {
        MRGSLog.function();

        MRGSMap users = new MRGSMap();
        users.addObject("userId", userId);
        // Each timestamp comes from its own currentTimestamp call, so on a new user both times
        // mark the moment the id was first applied.
        users.addObject("loginTime", SdkUtils.currentTimestamp());
        users.addObject("registerTime", SdkUtils.currentTimestamp());
        return users;
    }

    @NonNull
    private Optional<MRGSMap> getUsersInfo() {
        // An empty load result is not remembered as loaded, so while no user exists every call
        // takes the lock and reads the file again.
        if (!usersInfo.isPresent()) {
            synchronized (this) {
                if (!usersInfo.isPresent()) {
                    usersInfo = loadUsersInfo();
                }
            }
        }
        return usersInfo;
    }

    private boolean deleteUserFile() {
        // Returns false when the file is absent or cannot be removed. logoutCurrentUser ignores
        // the result.
        return new File(getUserFilePath()).delete();
    }

    private void sendUserLogin(MRGSMap usersInfo) {
        MRGSLog.function();

        MRGSMap requestParams = new MRGSMap();

        // Requests use GET for the action name and POST for the payload, the same shape as the
        // other requests built in this class.
        requestParams.addObject("GET", new MRGSMap("action", "userLogin"));

        MRGSMap postData = new MRGSMap();
        postData.addObject("user", usersInfo);
        requestParams.addObject("POST", postData);

        MRGSTransferManager.enqueueRequest(requestParams);
        // After the login request is queued, server data is also reloaded.
        MRGSServerData.getInstance().loadData();
    }

    @VisibleForTesting
    String getUserFilePath() {
        return FileUtils.getServiceDir() + "mrgsuser.properties";
    }

    @NonNull
    @VisibleForTesting
    Optional<MRGSMap> loadUsersInfo() {
        try {
            byte[] data = FileUtils.readBytes(getUserFilePath());
            // A null read is treated as no saved user rather than as an error.
            if (data == null) {
                return Optional.empty();
            }
            String token = StringXorUtils.xorToString(StringXorUtils.keyPartC);
            // The key comes from the same key part that saveUsersInfo uses, so files written there
            // can be read here. A null decrypt result falls through to empty.
            byte[] decrypted = SdkUtils.decrypt(data, token.getBytes());
            if (decrypted != null) {
                // A root object that is not an MRGSMap throws ClassCastException, which the catch
                // below turns into empty.
                return Optional.ofNullable((MRGSMap) MRGSArchive.fromBytes(decrypted).readRootObject());
            }
        } catch (Exception e) {
            MRGSLog.error("MRGSUsers loadUsersInfo error decoding userinfo", e);
        }
        return Optional.empty();
    }

    @VisibleForTesting
    synchronized boolean saveUsersInfo(@NonNull Optional<MRGSMap> usersInfo) {
        if (!usersInfo.isPresent()) {
            MRGSLog.error("can`t save, usersInfo is null");
            return false;
        }
        try {
            MRGSMap info = usersInfo.get();
            byte[] data = MRGSArchive.fromObject(info).toBytes();

            String token = StringXorUtils.xorToString(StringXorUtils.keyPartC);
            byte[] encrypted = SdkUtils.encrypt(data, token.getBytes());

            return FileUtils.writeBytes(encrypted, getUserFilePath());
        } catch (Exception e) {
            MRGSLog.error("can`t save, usersInfo is null " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public String generateUserIdentifier() {
        return SdkUtils.hash(UUID.randomUUID().toString());
    }


    // get

    @Override
    @Nullable
    public MRGSUser getCurrentUser() {
        MRGSMap userMap = getUsersInfo().orElse(null);
        if (userMap == null) {
            MRGSLog.d("MRGSUsers#getCurrentUser user is null");
            return null;
        }
        return MapBackedUser.create(userMap);
    }

    @Override
    @Nullable
    public String getCurrentUserId() {
        return getCurrentUserIdOptional().orElseGet(new Supplier<String>() {
            @Override
            public String get() {
                MRGSLog.d("MRGSUsers#getCurrentUserId user is null");
                return null;
            }
        });
    }

    @NonNull
    @Override
    public Optional<String> getCurrentUserIdOptional() {
        return getUsersInfo().map(new Function<MRGSMap, String>() {
            @Override
            public String apply(MRGSMap map) {
                // The cast assumes userId was stored as a String. Any other type throws
                // ClassCastException.
                return (String) map.get("userId");
            }
        });
    }

    @VisibleForTesting
    boolean applyUserId(@Nullable String userId) {
        MRGSLog.d("MRGSUsers.setUserId: " + userId);

        // Null or empty ids are rejected before any stored or cached state changes.
        if (StringUtils.isEmpty(userId)) {
            MRGSLog.error("userId must not be null or empty");
            return false;
        } else {
            // The id is saved and passed to setPushToken before the change check, so both happen
            // even when the id is unchanged.
            UserIdStore.save(userId);
            ((MRGServiceImpl) MRGService.getInstance()).setPushToken(userId);
        }

        // Example: stored "a" and new "b" build a fresh map with new times. New "a" only refreshes
        // loginTime. With no user, "" never equals a non-empty id, so a fresh map is built.
        boolean userWasChanged = !getCurrentUserIdOptional().orElse("").equals(userId);
        if (userWasChanged) {
            usersInfo = Optional.of(buildUserMap(userId));
        } else {
            // Mutates the cached map in place, so the saved file and later getCurrentUser calls
            // see the new loginTime.
            usersInfo.ifPresent(new Consumer<MRGSMap>() {
                @Override
                public void accept(MRGSMap users) {
                    users.setObject("loginTime", SdkUtils.currentTimestamp());
                }
            });
        }
        // The cache keeps the new state even when the save fails. Only the return value reports
        // the failure.
        return saveUsersInfo(usersInfo);
    }

    // logics

    @Override
    public void logoutCurrentUser() {
        // Clearing and deleting under the lock means a concurrent lazy load waits, finds the cache
        // empty, and then reads a file that is already gone.
        synchronized (this) {
            usersInfo = Optional.empty();
            deleteUserFile();
        }
    }

    @Override
    public void markUserAsCheater(int want, int have) {
        // A null comment leaves the comment key out of the request.
        markUserAsCheater(want, have, null);
    }

    @Override
    public void sendUserJsonData(String jsonData) {
        // A null or empty payload sends nothing.
        if (!StringUtils.isEmpty(jsonData)) {
            MRGSMap requestParams = new MRGSMap();

            MRGSMap postData = new MRGSMap();
            // Sends "" when no user is set, so the request is still queued.
            postData.addObject("userId", getCurrentUserIdOptional().orElse(""));
            postData.addObject("jsonDada", jsonData);

            requestParams.put("GET", new MRGSMap("action", "userJsonData"));
            requestParams.put("POST", postData);
            MRGSTransferManager.enqueueRequest(requestParams);
        }
    }

    @Override
    public void setUserId(@Nullable String userId) {
        synchronized (this) {
            if (applyUserId(userId)) {
                // Safe to call get: applyUserId returns true only after saveUsersInfo succeeded,
                // and saving requires a present map.
                sendUserLogin(usersInfo.get());
                ServerDataRegistry.getInstance().onUserChanged();
            } else {
                MRGSLog.d("MRGSUsers#setUserId returned false");
            }
        }
    }

    @Override
    public void markUserAsCheater(int want, int have, String comment) {
        MRGSMap requestParams = new MRGSMap();

        MRGSMap queryParams = new MRGSMap();
        queryParams.addObject("want", want);
        queryParams.addObject("have", have);

        if (comment != null) {
            queryParams.addObject("comment", comment);
        }

        requestParams.put("GET", new MRGSMap("action", "userCheater"));
        requestParams.put("POST", new MRGSMap("params", queryParams));
        MRGSTransferManager.enqueueRequest(requestParams);
    }
}
