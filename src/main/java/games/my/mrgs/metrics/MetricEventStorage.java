/*
 * Keeps pending metric events as one JSON array string in private shared preferences, next to a
 * separate count. Each add reads the whole array, appends one event and writes both values back;
 * readAndClear parses every entry and empties the store. All three public methods lock on the
 * instance, so read-modify-write cycles through the same object do not interleave.
 */
package games.my.mrgs.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class MetricEventStorage {

    private final Context context;

    MetricEventStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE);
    }

    @NonNull
    private JSONArray readEvents() {
        // A missing key or an unparseable string gives an empty array, so unreadable data is
        // replaced on the next add instead of throwing.
        String eventsJson = getPreferences().getString("events", "[]");
        JSONArray events;
        try {
            events = new JSONArray(eventsJson);
        } catch (JSONException e) {
            events = new JSONArray();
        }
        return events;
    }

    @WorkerThread
    public void add(@NonNull MetricEvent event) {
        synchronized (this) {
            JSONArray events = readEvents();
            try {
                events.put(event.toJson());
                // The count is stored beside the array so count() can answer without parsing JSON;
                // apply() updates memory at once and writes to disk later.
                getPreferences()
                        .edit()
                        .putString("events", events.toString())
                        .putInt("count", events.length())
                        .apply();
            } catch (JSONException e) {
                // On failure nothing is written, so the stored array and count stay as they were.
                MRGSLog.vp("MRGSMetrics addEvent failed, cause: " + e);
            }
        }
    }

    @WorkerThread
    public int count() {
        synchronized (this) {
            return getPreferences().getInt("count", 0);
        }
    }

    @WorkerThread
    @NonNull
    public List<MetricEvent> readAndClear() {
        synchronized (this) {
            List<MetricEvent> events = new ArrayList<>();
            JSONArray eventsArray = readEvents();
            // An entry that fails to parse is logged and skipped; the others are still returned,
            // and all entries are removed below.
            for (int i = 0; i < eventsArray.length(); i++) {
                try {
                    events.add(MetricEvent.fromJson(eventsArray.getJSONObject(i)));
                } catch (JSONException e) {
                    MRGSLog.vp("MRGSMetrics readAndClear failed, cause: " + e);
                }
            }
            // putString with null removes the key, so the next readEvents falls back to an empty
            // array.
            getPreferences()
                    .edit()
                    .putString("events", null)
                    .putInt("count", 0)
                    .apply();
            return events;
        }
    }
}
