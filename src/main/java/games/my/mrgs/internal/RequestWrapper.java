package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

/**
 * Base of the typed requests: params go to GET, data to POST and options to SENDING_PARAMS of the
 * request map that {@link MRGSTransferManager#enqueueRequest(MRGSMap)} takes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class RequestWrapper {

    public final MRGSMap params = new MRGSMap();
    public final MRGSMap data = new MRGSMap();
    public final MRGSMap options = new MRGSMap();

    @NonNull
    public MRGSMap build() {
        final MRGSMap request = new MRGSMap();
        request.put("GET", params);
        request.put("POST", data);
        request.put("SENDING_PARAMS", options);
        return request;
    }

    @NonNull
    public MRGSMap toMap() {
        return build();
    }
}
