package games.my.mrgs.advertising.internal.requests;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.RequestWrapper;
import games.my.mrgs.utils.StringUtils;

/**
 * {@code iuas_click_campaign}:
 * <ul><li> SEND_NOW: {@code true} </li>
 * <li> campaign_id: [required] </li>
 * <li> sub_id: [optional, if set] </li>
 * <li> userAgent: [optional, if set] </li>  </ul>
 *
 * @see #create(String, String, String) constructor
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ClickCampaignRequest extends RequestWrapper {

    private ClickCampaignRequest() {
        params.put("action", "iuas_click_campaign");
    }

    /**
     * The campaignId is sent as campaign_id as given. subId and userAgent are added only when
     * non-empty. No DONT_RESEND option is set here.
     */
    public static MRGSMap create(String campaignId,
                                 @Nullable String subId,
                                 String userAgent) {
        RequestWrapper retval = new ClickCampaignRequest();
        retval.data.put("campaign_id", campaignId);
        retval.options.put("SEND_NOW", Boolean.TRUE);
        if (StringUtils.isNotEmpty(subId)) {
            retval.data.put("sub_id", subId);
        }
        if (!StringUtils.isEmpty(userAgent)) {
            retval.data.put("userAgent", userAgent);
        }
        return retval.build();
    }
}
