package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * The game's data kept on the back-end. The answer goes to the delegate given to
 * MRGService.service(...), on the main thread.
 */
public final class MRGSServerData {

    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap serverData);

        void loadPromoBannersDidFinished(MRGSMap promoBanners);
    }

    private static final MRGSServerData instance = new MRGSServerData();

    private volatile boolean enabled;

    private MRGSServerData() {}

    @NonNull
    public static MRGSServerData getInstance() {
        return instance;
    }

    /**
     * Called by the service when a delegate was given; until then loadData sends nothing.
     */
    public void enable() {
        enabled = true;
    }

    public void loadData() {
        if (!enabled) {
            MRGSLog.d("MRGSServerData.loadData skipped: no server data delegate");
            return;
        }
        final MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "ServerData"));
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.TRUE));
        MRGSTransferManager.enqueueRequest(request);
    }
}
