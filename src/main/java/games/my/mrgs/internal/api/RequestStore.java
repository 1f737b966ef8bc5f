package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.FileUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the unsent requests of the background worker in one JSON file in the app data folder.
 * Headers are not kept: they are added again when a request is sent.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class RequestStore {

    private static String getPath() {
        return FileUtils.getAppDataPath() + "sendBufV2.json";
    }

    /**
     * A missing or unreadable file gives an empty list.
     */
    @NonNull
    public synchronized List<Request> loadAll() {
        final List<Request> requests = new ArrayList<>();
        final byte[] data = FileUtils.readBytes(getPath());
        if (data == null) {
            return requests;
        }
        try {
            final JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.getJSONObject(i);
                requests.add(new Request(item.getString("url"), item.getString("action"),
                        item.optString("body", null), item.optBoolean("retryable", true)));
            }
        } catch (Exception e) {
            MRGSLog.error("RequestStore loadAll failed", e);
        }
        return requests;
    }

    public synchronized void saveAll(@NonNull List<Request> requests) throws JSONException {
        final JSONArray array = new JSONArray();
        for (Request request : requests) {
            array.put(new JSONObject()
                    .put("url", request.getUrl())
                    .put("action", request.getAction())
                    .putOpt("body", request.getBody())
                    .put("retryable", request.isRetryable()));
        }
        FileUtils.writeBytes(array.toString().getBytes(StandardCharsets.UTF_8), getPath());
    }
}
