package games.my.mrgs.advertising;

import androidx.annotation.NonNull;

import games.my.mrgs.advertising.internal.AdvertisingFactory;

/**
 * The factory for creation instances of the {@link MRGSAdvert}
 */
public final class MRGSAdvertisingFactory {

    /**
     * Static-only holder; it is never instantiated.
     */
    private MRGSAdvertisingFactory() {
    }

    /**
     * Creates an instance of the {@link MRGSAdvert} class.
     *
     * @param onlyVideo true for an advert that loads only video campaigns
     * @return an instance of the {@link MRGSAdvert} class
     */
    @NonNull
    public static MRGSAdvert createMRGSAdvertising(boolean onlyVideo) {

        // onlyVideo is passed through unchanged.
        return AdvertisingFactory.create(onlyVideo);
    }

    /**
     * @return an instance of the {@link MRGSAdvert} class
     */
    @NonNull
    public static MRGSAdvert getMRGSAdvertising() {

        // Delegates to AdvertisingFactory for the instance it currently holds.
        return AdvertisingFactory.getInstance();
    }
}
