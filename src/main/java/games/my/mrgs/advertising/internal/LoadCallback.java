package games.my.mrgs.advertising.internal;

/**
 * The id passed back is the campaign id. onFailed always carries a non-OK status.
 */
public interface LoadCallback {
    void onLoaded(String id);

    void onFailed(String id, FileLoader.LoadingStatus status);
}
