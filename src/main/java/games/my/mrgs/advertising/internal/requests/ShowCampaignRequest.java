package games.my.mrgs.advertising.internal.requests;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.RequestWrapper;
import games.my.mrgs.utils.StringUtils;

import java.util.Locale;

/**
 * {@code iuas_show_campaign}:
 * <ul><li> SEND_NOW: {@code true}</li>
 * <li> campaign_id: [required]</li>
 * <li> skipped: [required]</li>
 * <li> payload: [optional, if set]</li>
 * <li> sub_id: [optional, if set]</li>
 * <li> queue_adding_date: [optional, if set]</li>
 * <li> start_watch_time: [optional, if set]</li>
 * <li> watched_till: [optional, if set]</li>
 * <li> sent_by_timer: [optional, if set]</li>
 * <li> userAgent: [optional, if set]</li>
 * <li> number_of_pauses: [optional, if set]</li>
 * </ul>
 *
 * @see #create(String, String, boolean, String, String) constructor
 * @see #createSkipped(String, boolean, String) constructor 2
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ShowCampaignRequest extends RequestWrapper {

    private ShowCampaignRequest() {
        params.put("action", "iuas_show_campaign");
    }

    /**
     * @param timeMillis [millis] to be formatted
     * @return [seconds] in format 0.000
     */
    @NonNull
    private static String formatTimeSeconds(long timeMillis) {
        // Zero and negative inputs become 0.000. Locale.US keeps '.' as the separator on every
        // device locale. Example: 1500 becomes "1.500", 1234567 becomes "1234.567", and -5 becomes
        // "0.000".
        double timeSeconds = timeMillis > 0 ? timeMillis * 1e-3 : 0.0;
        return String.format(Locale.US, "%.3f", timeSeconds);
    }

    /**
     * @param campaignId campaign_id
     * @param subId      sub_id, sent if not empty
     * @param skipped    sent as skipped 1 or 0
     * @param payload    sent if not empty
     * @param userAgent  sent if not empty
     */
    public static MRGSMap create(String campaignId,
                                 @Nullable String subId,
                                 boolean skipped,
                                 String payload,
                                 @Nullable String userAgent) {
        RequestWrapper retval = new ShowCampaignRequest();
        retval.data.put("campaign_id", campaignId);
        retval.data.put("skipped", skipped ? 1 : 0);
        // The default is the moment create() runs. createSkipped leaves the field unset, so its
        // callers supply it through setQueueAddingDate.
        retval.data.put("queue_adding_date", formatTimeSeconds(System.currentTimeMillis()));
        if (!StringUtils.isEmpty(payload)) {
            retval.data.put("payload", payload);
        }
        if (StringUtils.isNotEmpty(subId)) {
            retval.data.put("sub_id", subId);
        }
        if (!StringUtils.isEmpty(userAgent)) {
            retval.data.put("userAgent", userAgent);
        }
        retval.options.put("SEND_NOW", Boolean.TRUE);
        return retval.build();
    }

    /**
     * This returns the request itself, not build() output, so the setters below can be chained
     * first. Despite the name, skipped is sent exactly as passed.
     */
    public static ShowCampaignRequest createSkipped(String campaignId, boolean skipped, String payload) {
        ShowCampaignRequest retval = new ShowCampaignRequest();
        retval.data.put("campaign_id", campaignId);
        retval.data.put("skipped", skipped ? 1 : 0);
        if (!StringUtils.isEmpty(payload)) {
            retval.data.put("payload", payload);
        }
        retval.options.put("SEND_NOW", Boolean.TRUE);
        return retval;
    }

    /**
     * Any int is stored as given, including 0 and negatives.
     */
    public ShowCampaignRequest setNumberOfPauses(int pausesCount) {
        data.put("number_of_pauses", pausesCount);
        return this;
    }

    public ShowCampaignRequest setQueueAddingDate(long queueAddingDateMillis) {
        data.put("queue_adding_date", formatTimeSeconds(queueAddingDateMillis));
        return this;
    }

    public ShowCampaignRequest setSentByTimer(boolean sentByTimer) {
        // sent_by_timer goes out as the string "1" or "0", while skipped is sent as an int.
        data.put("sent_by_timer", sentByTimer ? "1" : "0");
        return this;
    }

    /**
     * This goes through formatTimeSeconds like the other times, so 2500 ms is sent as "2.500".
     */
    public ShowCampaignRequest setWatchedTill(long watchedTillMillis) {
        data.put("watched_till", formatTimeSeconds(watchedTillMillis));
        return this;
    }

    public ShowCampaignRequest setStartWatchTime(long timeMillis) {
        data.put("start_watch_time", formatTimeSeconds(timeMillis));
        return this;
    }

    public ShowCampaignRequest setUserAgent(@Nullable String userAgent) {
        // An empty value leaves any userAgent already stored untouched.
        if (!StringUtils.isEmpty(userAgent)) {
            data.put("userAgent", userAgent);
        }
        return this;
    }
}
