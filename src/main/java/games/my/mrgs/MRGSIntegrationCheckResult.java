/*
 * Reports how an integration check ended: one of three status levels plus a message that explains
 * it.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Result of {@link MRGService#checkIntegration(games.my.mrgs.utils.optional.Consumer)}.
 */
public interface MRGSIntegrationCheckResult {

    enum Status {
        SUCCESS,
        WARNING,
        FAILED
    }

    @NonNull
    Status getStatus();

    @NonNull
    String getMessage();
}
