package games.my.mrgs.advertising;

/**
 * One advert slot. Get it from {@link MRGSAdvertisingFactory}, call {@link #loadContent()} and,
 * once {@link LoadDelegate#onAdvertisingLoaded()} arrives, {@link #showContent()}.
 */
public interface MRGSAdvert {

    /**
     * Asks the server for a campaign and downloads its creatives. The answer comes to the
     * {@link LoadDelegate}.
     */
    void loadContent();

    /**
     * @return {@code true} if a loaded campaign is ready to be shown
     */
    boolean canShowContent();

    /**
     * Shows the loaded campaign over the current activity.
     */
    void showContent();

    /**
     * Shows the loaded campaign over the current activity.
     *
     * @param payload sent back to the server with the show event
     */
    void showContent(String payload);

    void setLoadDelegate(LoadDelegate loadDelegate);

    void setShowDelegate(ShowDelegate showDelegate);

    /**
     * Called on the main thread when loading ends.
     */
    interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    /**
     * Called on the main thread when a shown advert is closed.
     */
    interface ShowDelegate {
        void onAdvertisingFinished(boolean skipped);
    }
}
