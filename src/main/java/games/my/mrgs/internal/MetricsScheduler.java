package games.my.mrgs.internal;

/**
 * Gets the metrics batch out while the background send window is open: when the window starts
 * (the app closes), the worker is woken at once instead of at its next 5 s pass.
 */
final class MetricsScheduler {

    /**
     * @param start true when the background window starts, false on each pass of the worker
     */
    void update(boolean start) {
        if (start) {
            MRGSTransferManager.wakeWorker();
        }
    }
}
