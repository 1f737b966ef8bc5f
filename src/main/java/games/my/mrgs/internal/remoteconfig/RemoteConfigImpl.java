/*
 * Requests the remote "config" action through MRGSTransferManager and handles the outcome in its
 * load callbacks. load only enqueues the request; onLoaded parses the reply, stores a valid config
 * in ConfigCache and raises CONFIG_LOADED, while a bad reply or onLoadFailed raises CONFIG_FAILED.
 * Events go to at most one listener, the one last given to setListener.
 */
package games.my.mrgs.internal.remoteconfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.cache.ConfigCache;
import games.my.mrgs.utils.MRGSJson;

/**
 * Sends the "config" request and, as the listener of that action, keeps the answer in the
 * ConfigCache and raises an {@link EEvent} to its listener.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class RemoteConfigImpl extends RemoteConfig implements MRGSTransferManager.LoadListener {

    @Nullable
    private volatile Listener listener;
    // Whether the dispatcher had an external event listener at init.
    private volatile boolean externalListenerPresent;

    RemoteConfigImpl() {
    }

    public void setExternalListenerPresent(boolean present) {
        this.externalListenerPresent = present;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Override
    public void load() {
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "config"));
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.TRUE));
        MRGSTransferManager.enqueueRequest(request);
    }

    @Override
    public void onLoaded(String response, MRGSMap params) {
        MRGSMap answer = MRGSJson.mapWithString(response);
        Object config = answer != null ? answer.get("response") : null;
        // Fails when the reply is not JSON, carries errorText even next to a response, or has a
        // response that is not a map: {"response": {...}} succeeds, while {"response": "x"} and
        // {"errorText": "e", "response": {...}} both fail.
        if (answer == null || answer.get("errorText") != null || !(config instanceof MRGSMap)) {
            MRGSLog.error("RemoteConfig: no config in answer " + response);
            raise(EEvent.CONFIG_FAILED);
            return;
        }
        ConfigCache.getInstance().setConfig((MRGSMap) config);
        raise(EEvent.CONFIG_LOADED);
    }

    @Override
    public void onLoadFailed(MRGSMap request, String error, MRGSMap params) {
        MRGSLog.error("RemoteConfig: loading failed: " + error);
        raise(EEvent.CONFIG_FAILED);
    }

    private void raise(@NonNull EEvent event) {
        // The volatile field is read once into a local, so a setListener(null) between the check
        // and the call cannot lead to a call on null.
        Listener l = listener;
        if (l != null) {
            l.onEvent(event);
        }
    }
}
