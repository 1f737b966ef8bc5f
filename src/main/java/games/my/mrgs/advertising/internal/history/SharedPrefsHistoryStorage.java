/*
 * Stores the ad history in a private SharedPreferences file as one JSON list of item maps under a
 * single key. read rebuilds the items from that JSON, and write replaces the whole stored value
 * with the given list.
 */
package games.my.mrgs.advertising.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class SharedPrefsHistoryStorage implements HistoryStorage<List<AdvertHistoryItem>> {
    @NonNull private final Context context;

    public SharedPrefsHistoryStorage(@NonNull final Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("piligrim.history", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public List<AdvertHistoryItem> read() {
        final List<AdvertHistoryItem> storedHistory = new ArrayList<>();
        // A missing key yields the "" default, which the empty check turns into an empty list.
        final String jsonHistory = getPreferences().getString("showed_adverts", "");

        if (StringUtils.isEmpty(jsonHistory)) return storedHistory;

        final ArrayList list = MRGSJson.listWithString(jsonHistory);
        // If the stored string gives no list, an empty history is returned instead of failing.
        if (list != null) {
            // An unchecked cast: it expects every element of the parsed list to be an MRGSMap.
            for (MRGSMap map : (ArrayList<MRGSMap>) list) {
                storedHistory.add(AdvertHistoryItem.fromMap(map));
            }
        }

        return storedHistory;
    }

    @Override
    public void write(@NonNull final List<AdvertHistoryItem> history) {
        final MRGSList list = new MRGSList(history.size());
        for (AdvertHistoryItem item : history) {
            list.add(item.toMap());
        }
        // apply() commits to memory at once and writes to disk in the background, so the caller
        // doesn't wait on I/O.
        getPreferences()
                .edit()
                .putString("showed_adverts", MRGSJson.stringWithList(list))
                .apply();
    }
}
