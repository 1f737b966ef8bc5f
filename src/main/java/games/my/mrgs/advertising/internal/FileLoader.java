package games.my.mrgs.advertising.internal;

import androidx.annotation.RestrictTo;

/**
 * Holds the outcome of a creative download.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FileLoader {

    public enum LoadingStatus {
        OK,
        BROKEN_FILE,
        INVALID_REQUEST,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_LINK
    }
}
