/*
 * Supplies the library's own MRGSIntegrationCheckResult, a fixed pair of status and message built
 * only through create.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSIntegrationCheckResult;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class IntegrationResults {

    private IntegrationResults() {
    }

    @NonNull
    public static MRGSIntegrationCheckResult create(@NonNull MRGSIntegrationCheckResult.Status status, @NonNull String message) {
        return new Result(status, message);
    }

    /**
     * Private, so callers get instances only from create; its toString is the text
     * IntegrationChecker logs.
     */
    private static final class Result implements MRGSIntegrationCheckResult {
        private final Status status;
        private final String message;

        Result(Status status, String message) {
            this.status = status;
            this.message = message;
        }

        @NonNull
        @Override
        public Status getStatus() {
            return status;
        }

        @NonNull
        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "MRGSIntegrationCheckResult{status=" + status + ", message=" + message + "}";
        }
    }
}
