package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Settings the server reports about itself in its answers.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ServerSettings {

    private static final ServerSettings instance = new ServerSettings();

    /**
     * True when the last answer with "isTest" had it set to "1".
     */
    private volatile boolean testServer = false;

    private ServerSettings() {}

    @NonNull
    public static ServerSettings getInstance() {
        return instance;
    }

    public void setTestServer(boolean testServer) {
        this.testServer = testServer;
    }
}
