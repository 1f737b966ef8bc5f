/*
 * Tracks one showing of a campaign and sends its show and click requests through
 * MRGSTransferManager, each at most once per instance. Both show methods share the showSent flag,
 * so whichever runs first sends the only show request. Both also record the campaign in
 * AdvertHistoryManager, whose history AdvertImpl sends with its next check request. Start time and
 * pause count gathered during playback go only into the timed show request.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.requests.ClickCampaignRequest;
import games.my.mrgs.advertising.internal.requests.ShowCampaignRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.IdfaValues;
import games.my.mrgs.utils.optional.Optional;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CampaignLifeCycle {

    private final MRGSAdvertisingCampaign campaign;
    private boolean showSent;
    private boolean clickSent;
    private Optional<String> payload;

    /**
     * -1 means not started; getStartTime then falls back to the current time.
     */
    private long startTime = -1;
    private int pauseCount = 0;

    public CampaignLifeCycle(MRGSAdvertisingCampaign campaign, Optional<String> payload) {
        this.campaign = campaign;
        this.payload = payload;
    }

    public long getStartTime() {
        return startTime == -1 ? System.currentTimeMillis() : startTime;
    }

    public void incrementPauseCount() {
        this.pauseCount++;
    }

    /**
     * Only the first call counts, so starting again after a pause keeps the original start time.
     */
    public void markStartTime() {
        if (startTime == -1) {
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * A repeated click only logs, so one instance sends at most one click request.
     */
    public void sendClickEvent(Context context) {
        if (!clickSent) {
            clickSent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle advertisingClicked id: " + campaign.getCampaignId());
            String idfa = IdfaValues.get(context).orElse("");
            MRGSTransferManager.enqueueRequest(
                    ClickCampaignRequest.create(campaign.getCampaignId(), campaign.getSubId(), idfa)
            );
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle advertisingClicked already sent id: " + campaign.getCampaignId());
        }
    }

    /**
     * The untimed show request carries the sub id and the payload, or an empty payload when none
     * was given.
     */
    public void sendShowEvent(@NonNull Context context) {
        if (!showSent) {
            showSent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent id: " + campaign.getCampaignId());
            String idfa = IdfaValues.get(context).orElse("");
            MRGSTransferManager.enqueueRequest(
                    ShowCampaignRequest.create(campaign.getCampaignId(),
                            campaign.getSubId(), false, payload.orElse(""), idfa));
            AdvertHistoryManager.getInstance().markShown(campaign);
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent already sent id: " + campaign.getCampaignId());
        }
    }

    /**
     * Timed variant built with createSkipped and no sub id. It adds the watched position, whether
     * a timer sent it, the enqueue time, the start time and the pause count. If markStartTime was
     * never called, the start time is the current time, so it roughly equals the enqueue time.
     */
    public void sendShowEventWithTime(@NonNull Context context, long currentVideoTime, boolean fromTimer) {
        if (!showSent) {
            showSent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent id: " + campaign.getCampaignId());
            MRGSLog.vp("MRGSAdvertisingLifeCycle currentVideoTime: " + currentVideoTime);
            MRGSLog.vp("MRGSAdvertisingLifeCycle fromTimer: " + fromTimer);
            ShowCampaignRequest builder = ShowCampaignRequest.createSkipped(campaign.getCampaignId(), false, payload.orElse(""));
            builder.setWatchedTill(currentVideoTime);
            builder.setSentByTimer(fromTimer);
            builder.setQueueAddingDate(System.currentTimeMillis());
            builder.setStartWatchTime(getStartTime());
            builder.setNumberOfPauses(pauseCount);
            builder.setUserAgent(IdfaValues.get(context).orElse(""));
            MRGSTransferManager.enqueueRequest(builder.build());
            AdvertHistoryManager.getInstance().markShown(campaign);
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent already sent id: " + campaign.getCampaignId());
        }
    }
}
