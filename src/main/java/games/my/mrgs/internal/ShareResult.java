/*
 * Pairs a share outcome status with the optional target the user picked; its only behaviour is a
 * readable toString.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSShareResult;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ShareResult {

    @Nullable
    private final String chosenTarget;
    @NonNull
    private final MRGSShareResult.Status status;

    /**
     * chosenTarget may be null, and toString then prints it as 'null'.
     */
    public ShareResult(@NonNull MRGSShareResult.Status status, @Nullable String chosenTarget) {
        this.status = status;
        this.chosenTarget = chosenTarget;
    }

    @NonNull
    public String toString() {
        return "MRGSShareResult{"
                + "status=" + this.status
                + ", chosenTarget='" + this.chosenTarget + '\''
                + '}';
    }
}
