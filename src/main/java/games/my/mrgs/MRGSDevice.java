package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSDeviceImpl;

/**
 * Values of the device the app runs on, as the SDK sends them with its requests.
 */
public abstract class MRGSDevice {

    private static final class Holder {
        static final MRGSDevice INSTANCE = new MRGSDeviceImpl();
    }

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    public interface Callback {
        void callback(Object data);
    }

    @NonNull
    public static MRGSDevice getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @return true when an advertising id is known.
     */
    public abstract boolean isAdvertisingIdSet();

    /**
     * @return 0 with no connection, 1 on Wi-Fi, 2 on any other connected network.
     */
    public abstract int getReachability();

    /**
     * Calls the callback on the calling thread, before returning, with the id of this install.
     * The id is made once and kept in the preferences.
     */
    public abstract void getOpenUDID(@NonNull CallbackOpenUDID callback);

    @NonNull
    public abstract String getAndroidId();

    @NonNull
    public abstract String getName();

    @NonNull
    public abstract String getModel();

    @NonNull
    public abstract String getPlatform();

    @NonNull
    public abstract String getSystemVersion();

    @NonNull
    public abstract String getCountry();

    @NonNull
    public abstract String getLanguage();

    /**
     * @return the total memory of the device in bytes.
     */
    public abstract long getHwMemoryMax();

    /**
     * @return the memory of the device in use, in bytes.
     */
    public abstract long getHwMemoryUse();

    /**
     * @return the width in pixels of the area the app draws in.
     */
    public abstract int getApplicationWidth();

    public abstract int getApplicationHeight();

    /**
     * @return the width in pixels of the whole display.
     */
    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    /**
     * Calls the callback with an {@link MRGSMap} that holds the device values under "device".
     */
    public abstract void getSendDictionary(@NonNull Callback callback);
}
