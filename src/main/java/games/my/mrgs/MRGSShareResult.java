package games.my.mrgs;

/**
 * The outcome of a share.
 */
public interface MRGSShareResult {

    enum Status {
        SUCCESS,
        CANCELED,
        FAILED
    }
}
