package games.my.mrgs.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGService;
import games.my.mrgs.utils.optional.Optional;

/**
 * Advertising identifiers sent with requests. This build has no Google Play services, so there is
 * no advertising id (idfa) and no vendor id (idfv): both read as absent and requests go without
 * them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class IdfaValues {

    private IdfaValues() {}

    /**
     * @return the advertising id, empty when there is none.
     */
    @NonNull
    public static Optional<String> get(@NonNull Context context) {
        return Optional.ofNullable(getIdfa());
    }

    public static boolean hasIdfa() {
        return getIdfa() != null;
    }

    @Nullable
    public static String getIdfa() {
        return null;
    }

    public static boolean hasIdfv() {
        return getIdfv() != null;
    }

    @Nullable
    public static String getIdfv() {
        return null;
    }

    public static boolean isTestDevice() {
        return MRGService.getInstance().isTestDevice();
    }
}
