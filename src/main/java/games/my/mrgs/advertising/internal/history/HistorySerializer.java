/*
 * Turns a list of history items into a map with "campaigns" and "rollers" lists. Roller items
 * carry roller_id and view_time, and all other items carry campaign_id, a lowercase type and
 * view_time.
 */
package games.my.mrgs.advertising.internal.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HistorySerializer {
    /**
     * Holds the caller's list as given; no copy is made.
     */
    private List<AdvertHistoryItem> items;

    private HistorySerializer(@NonNull List<AdvertHistoryItem> items) {
        this.items = items;
    }

    @Nullable
    public static HistorySerializer of(@NonNull List<AdvertHistoryItem> items) {
        // Returns null for an empty list, so callers must check before calling toMap.
        return items.isEmpty() ? null : new HistorySerializer(items);
    }

    @NonNull
    public MRGSMap toMap() {
        List<MRGSMap> campaignsList = new ArrayList<>();
        List<MRGSMap> rollersList = new ArrayList<>();

        for (AdvertHistoryItem item : items) {
            MRGSMap map = new MRGSMap();
            if (item.type != AdvertHistoryItem.CampaignType.ROLLER) {
                map.put("campaign_id", item.campaignId);
                // Lowercased with Locale.ROOT for stable output, e.g. VIDEO becomes "video" in
                // every device locale.
                map.put("campaign_type", item.type.name().toLowerCase(Locale.ROOT));
                map.put("view_time", item.viewTime);
                campaignsList.add(map);
            } else {
                map.put("roller_id", item.campaignId);
                map.put("view_time", item.viewTime);
                rollersList.add(map);
            }
        }

        MRGSMap history = new MRGSMap();
        history.put("campaigns", campaignsList);
        history.put("rollers", rollersList);

        return history;
    }
}
