/*
 * Entry point of the advertising module within the service. init stores the single static
 * instance, registers AdvertisingState, creates the advertising object through the factory, and
 * subscribes to two server actions. Responses to those actions come back through onLoaded and
 * onLoadFailed, which ignore requests without a cross_promo sending parameter. They pick the
 * handler whose index matches the request's advertisingid, or else the first one, and pass it the
 * response or cancel its loading. Handlers are added through addHandler and kept in a plain list
 * in insertion order.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.BaseModule;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.ServerDataRegistry;
import games.my.mrgs.internal.ServiceModule;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class MRGSAdvertisingModule implements ServiceModule, MRGSTransferManager.LoadListener {

    /**
     * Set by init and never cleared; isInitialized reports only whether init has run at least
     * once.
     */
    private static MRGSAdvertisingModule instance;
    private final ArrayList<AdvertImpl> handlers = new ArrayList<>();

    static MRGSAdvertisingModule getInstance() {
        return instance;
    }

    static boolean isInitialized() {
        return instance != null;
    }

    public String getVersion() {
        return "6.2.0";
    }

    public String getBuildNumber() {
        return "11370";
    }

    @Override
    public String getName() {
        return MRGSModules.ADVERTISING.moduleName;
    }

    @Override
    public String getVersionString() {
        // Joins version and build number with a colon, giving "6.2.0:11370".
        return getVersion() + ":" + getBuildNumber();
    }

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams serviceParams,
                        @NonNull Map<Class<? extends BaseModule>, BaseModule> modules,
                        @NonNull Map<String, JSONObject> moduleParams) {
        instance = this;

        ServerDataRegistry.Registrar
                .register(AdvertisingState.class);

        // The factory call runs after the state class is registered and before the action
        // listeners are attached, so handlers can exist before any response arrives.
        MRGSAdvertisingFactory.createMRGSAdvertising(false);

        MRGServiceImpl impl = (MRGServiceImpl) service;
        impl.addActionListener("iuas_check_campaign", this);
        impl.addActionListener("iuas_test_campaign", this);

        return true;
    }

    @Override
    public void onLoaded(String data, MRGSMap reqParams) {
        // Responses to requests that were not cross-promo requests belong to other listeners and
        // are ignored without logging.
        if (!isCrossPromo(reqParams)) {
            return;
        }

        MRGSMap map = MRGSJson.mapWithString(data);
        if (map == null) {
            onLoadFailed(null, "invalid loadData: " + (data != null ? data : "null"), reqParams);
            return;
        }
        if (!map.containsKey("response")) {
            onLoadFailed(map, "response is null", reqParams);
            return;
        }
        // With no registered handlers, a valid response is dropped without any error.
        if (handlers.size() > 0) {
            AdvertImpl handler = handlers.get(0);
            Object advertisingId = reqParams.getFromPath(
                    "SENDING_PARAMS", "advertisingid");
            // The index falls back to the first handler when advertisingid is not an Integer or is
            // not below the handler count. For example, advertisingid 3 with two handlers uses
            // handler 0.
            if (advertisingId instanceof Integer) {
                int index = (int) advertisingId;
                if (index < handlers.size()) {
                    handler = handlers.get(index);
                }
            }
            boolean isRoller = map.containsKey("response_type") &&
                    "roller".equals(map.get("response_type"));
            // A roller-type response is reported as a load failure, so the chosen handler cancels
            // loading instead of processing it.
            if (isRoller) {
                onLoadFailed(map, "roller not supported anymore", reqParams);
                return;
            }
            // A response whose value is not an MRGSMap is ignored without calling onLoadFailed, so
            // the handler's loading is not cancelled.
            if (map.get("response") instanceof MRGSMap)
                handler.processMap((MRGSMap) map.get("response"));
        }
    }

    @Override
    public void onLoadFailed(MRGSMap map, String error, MRGSMap reqParams) {
        // The same cross-promo filter as onLoaded applies, so failures of unrelated requests are
        // not logged here.
        if (!isCrossPromo(reqParams)) {
            return;
        }

        MRGSLog.error("MRGSAdvertisingModule: " + error);
        if (handlers.size() > 0) {
            AdvertImpl handler = handlers.get(0);
            Object advertisingId = reqParams.getFromPath(
                    "SENDING_PARAMS", "advertisingid");
            if (advertisingId instanceof Integer) {
                int index = (int) advertisingId;
                if (index < handlers.size()) {
                    handler = handlers.get(index);
                }
            }
            if (handler != null) {
                handler.cancelLoading();
            }
        }
    }

    /**
     * Only checks that the key is present; any non-null value, including false, counts as
     * cross-promo. A null request map counts as not cross-promo.
     */
    private boolean isCrossPromo(@Nullable MRGSMap map) {
        if (map != null) {
            Object crossPromo = map.getFromPath("SENDING_PARAMS", "cross_promo");
            return (crossPromo != null);
        }
        return false;
    }

    void addHandler(AdvertImpl handler) {
        handlers.add(handler);
    }

    AdvertImpl getHandler(int at) {
        return handlers.get(at);
    }

    int getHandlerCount() {
        return handlers.size();
    }
}
