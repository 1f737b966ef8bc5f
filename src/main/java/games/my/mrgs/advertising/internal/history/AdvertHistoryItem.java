/*
 * An immutable record of one shown campaign: its id, its type and the time it was viewed. It
 * converts to and from an MRGSMap with the keys campaign_id, campaign_type (the enum name) and
 * view_time, and that map form is what gets stored.
 */
package games.my.mrgs.advertising.internal.history;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertHistoryItem {

    /**
     * In the units of the history time provider (seconds); the manager compares it against a
     * one-week window.
     */
    final int viewTime;
    @NonNull final String campaignId;
    @NonNull final CampaignType type;

    private AdvertHistoryItem(@NonNull final String campaignId,
                              @NonNull final CampaignType type,
                              final int viewTime) {
        this.campaignId = campaignId;
        this.type = type;
        this.viewTime = viewTime;
    }

    public static AdvertHistoryItem create(@NonNull final String campaignId,
                                           @NonNull final CampaignType type,
                                           final int viewTime) {
        return new AdvertHistoryItem(campaignId, type, viewTime);
    }

    @NonNull
    public static AdvertHistoryItem fromMap(@NonNull final MRGSMap map) {
        // Missing entries fall back to id "-1" and view time 0.
        String campaignId = (String) map.get("campaign_id", "-1");
        int viewTime = (Integer) map.get("view_time", 0);
        CampaignType type = CampaignType.STATIC;
        String key = (String) map.get("campaign_type", "");
        // Matching is exact and case-sensitive, so "VIDEO" maps to VIDEO while "video" or an
        // unknown name stays STATIC.
        for (CampaignType t : CampaignType.values()) {
            if (t.name().equals(key)) {
                type = t;
                break;
            }
        }
        return AdvertHistoryItem.create(campaignId, type, viewTime);
    }

    @NonNull
    public MRGSMap toMap() {
        MRGSMap rv = new MRGSMap();
        rv.put("campaign_id", campaignId);
        rv.put("campaign_type", type.name());
        rv.put("view_time", viewTime);
        return rv;
    }

    @Keep
    public enum CampaignType {
        STATIC,
        ROLLER,
        VIDEO;
    }
}
