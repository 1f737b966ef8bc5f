package games.my.mrgs.internal.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.Request;

/**
 * Gives a background-worker request the shape of a transfer manager request, so the answer
 * listeners find it by its action: {"params": {"GET": {"action": ...}}}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class RequestMapper {

    private RequestMapper() {}

    @NonNull
    public static MRGSMap toMap(@NonNull Request request) {
        final MRGSMap params = new MRGSMap("GET", new MRGSMap("action", request.getAction()));
        return new MRGSMap("params", params);
    }
}
