/*
 * Drives one advertising slot. loadContent enqueues a check request, and processCampaign or
 * processMap take a campaign and hand it to a ContentManager that downloads its files. The
 * ContentManager answers through onLoadingFinished or onLoadingFailed, which forward to the
 * LoadDelegate on the main thread. showContent picks a display controller by content type and
 * listens for a local broadcast that ends the show and reaches the ShowDelegate. The campaign
 * field and lastLoadTime are the shared state, and SharedPreferences keep the id of a campaign
 * being shown so the next loadContent can report it.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.internal.display.PlayableAdsController;
import games.my.mrgs.advertising.internal.display.StaticAdsController;
import games.my.mrgs.advertising.internal.display.VideoAdsController;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.history.HistorySerializer;
import games.my.mrgs.advertising.internal.requests.AdvertisingCheckRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.IdfaValues;
import games.my.mrgs.internal.ServerDataRegistry;
import games.my.mrgs.utils.Pair;
import games.my.mrgs.utils.PrefsWrapper;
import games.my.mrgs.utils.ThreadUtils;

import java.io.File;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertImpl implements MRGSAdvert, ContentManager.LoadCallback {

    private final @NonNull Context context;

    /**
     * Both are fixed at construction and sent with every check request as the advertising id and
     * the force-video flag.
     */
    private int adId;
    private boolean onlyVideo;

    private MRGSAdvertisingCampaign campaign;
    private LoadDelegate loadDelegate;
    private ShowDelegate showDelegate;
    private ContentManager contentManager;
    private boolean soundEnabled = true;

    /**
     * Timestamp in seconds of the last check request. A value of 0 lets the next loadContent send
     * a request at once, because the gap from 0 exceeds the interval. Example: a load at 1000
     * blocks new requests until 1060, and calls in between only report whether the current
     * campaign can be shown.
     */
    private int lastLoadTime = 0;
    /**
     * A gap of exactly 60 seconds is enough, since loadContent compares with >=.
     */
    private int loadIntervalSeconds = 60;

    /**
     * Registered only by showContent, just before a show starts, so that show's finish reaches
     * onCampaignFinished.
     */
    private final BroadcastReceiver callbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("games.my.mrgs.advertising.callback")) {
                // Resetting the throttle makes the next loadContent after a finished show send a
                // fresh request instead of waiting out the interval.
                lastLoadTime = 0;
                boolean uncompleted = intent.getBooleanExtra("games.my.mrgs.advertising.callback.uncompleted", false);
                boolean skipped = intent.getBooleanExtra("games.my.mrgs.advertising.callback.skipped", false);
                String payload = intent.getStringExtra("games.my.mrgs.advertising.callback.payload");
                onCampaignFinished(skipped, payload, uncompleted);
            }
            // One-shot: it removes itself after each broadcast, and showContent registers it again
            // for the next show.
            unregisterCallbackReceiver();
        }
    };

    public AdvertImpl(@NonNull Context context, boolean onlyVideo, int adId) {
        MRGSLog.vp("MRGSAdvertImpl " + onlyVideo + "id: " + adId + "has context: ");
        this.context = context;
        // The ContentManager reports downloads back to this object, so each slot has its own cache
        // state and pending tasks.
        this.contentManager = new ContentManager(this);
        this.onlyVideo = onlyVideo;
        this.adId = adId;
    }

    /**
     * A completed finish clears the stored showing id. An uncompleted one leaves it, so the next
     * loadContent reports it through reportShownCampaign. The cached files are deleted and the
     * campaign dropped, so canShowContent returns false until a new campaign loads. With no
     * campaign the delegate is still told the show finished.
     */
    private void onCampaignFinished(boolean skipped, String payload, boolean uncompleted) {
        if (campaign != null) {
            if (!uncompleted){
                clearShowingCampaign();
            }
            MRGSLog.vp("MRGSAdvertising campaignComplete id: " + campaign.getCampaignId() + " skipped: " + skipped);

            removeContent(campaign);

            if (showDelegate != null) {
                showDelegate.onAdvertisingFinished(skipped);
            }
            campaign = null;
        } else {
            if (showDelegate != null) showDelegate.onAdvertisingFinished(skipped);
        }
    }


    private void removeContent(MRGSAdvertisingCampaign campaign) {
        File root = CampaignPaths.getCacheRoot(context);
        contentManager.deleteContent(campaign, root);
    }

    /**
     * This class only reads and clears this key; loadContent reports the stored id once and
     * removes it.
     */
    private String getCrashedCampaignId() {
        SharedPreferences opts = PrefsWrapper.create(context, "MRGSAdvertising");
        return opts.getString("MRGSAdvertisingCampaignCrash", null);
    }

    private String getShowingCampaignId() {
        SharedPreferences opts = PrefsWrapper.create(context, "MRGSAdvertising");
        return opts.getString("MRGSAdvertisingShowCampaign", null);
    }

    /**
     * Unregistering first keeps the same receiver from being registered twice if showContent runs
     * again before a finish broadcast arrives.
     */
    private void registerCallbackReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(callbackReceiver);
        IntentFilter filter = new IntentFilter("games.my.mrgs.advertising.callback");
        LocalBroadcastManager.getInstance(context).registerReceiver(callbackReceiver, filter);
    }

    private void reportCrashedCampaign(String campaignId) {
        MRGSLog.function();
        AdvertisingMetrics.addMetricMinus9(campaignId);
    }

    private void reportShownCampaign(String campaignId) {
        MRGSLog.function();
        AdvertisingMetrics.addMetricMinus8(campaignId);
    }

    private void clearCrashedCampaign() {
        SharedPreferences opts = PrefsWrapper.create(context, "MRGSAdvertising");
        SharedPreferences.Editor editor = opts.edit();
        editor.remove("MRGSAdvertisingCampaignCrash");
        editor.apply();
    }

    private void clearShowingCampaign() {
        SharedPreferences opts = PrefsWrapper.create(context, "MRGSAdvertising");
        SharedPreferences.Editor editor = opts.edit();
        editor.remove("MRGSAdvertisingShowCampaign");
        editor.apply();
    }

    /**
     * Stored before a controller starts. If no completed finish arrives, the id stays and is
     * reported by the next loadContent. Does nothing when there is no campaign or it has no id.
     */
    private void saveShowingCampaign() {
        String campaignId = null;
        if (campaign != null) {
            campaignId = campaign.getCampaignId();
        }
        if (campaignId != null) {
            SharedPreferences opts = PrefsWrapper.create(context, "MRGSAdvertising");
            SharedPreferences.Editor editor = opts.edit();
            editor.putString("MRGSAdvertisingShowCampaign", campaignId);
            editor.apply();
        }
    }

    /**
     * Handles every non-playable campaign: VIDEO goes to the video controller and any other type
     * to the static one. Needs a non-null campaign, which showContent checks.
     */
    private void showVideo(Activity activity, String payload) {
        saveShowingCampaign();
        if (campaign.getContentType().equals(MRGSAdvertisingCampaign.ContentType.VIDEO)) {
            VideoAdsController.show(activity, campaign, payload);
        } else {
            StaticAdsController.show(activity, campaign, payload);
        }
    }

    private void showPlayable(Activity activity, String payload) {
        saveShowingCampaign();
        PlayableAdsController.show(activity, campaign, payload);
    }

    private void unregisterCallbackReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(callbackReceiver);
    }

    /**
     * The delegate call is posted to the main thread, and the null check runs inside the post, so
     * it uses whatever delegate is set at that moment.
     */
    @Override
    public void onLoadingFailed(final FileLoader.LoadingStatus status) {
        MRGSLog.error("MRGSAdvertising can not load content " + status);
        ThreadUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });
    }

    @Override
    public void onLoadingFinished() {
        MRGSLog.vp("MRGSAdvertising content loaded");
        // Reports only when isReady, which also needs every pending download task to be done.
        // ContentManager removes the finished task before calling here, so a single-task load
        // passes.
        if (contentManager.isReady()) {
            ThreadUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    if (loadDelegate != null) {
                        loadDelegate.onAdvertisingLoaded();
                    }
                }
            });
        }
    }

    /**
     * Has a side effect: if content is marked ready but the files are gone from the cache, it
     * records metric -12, deletes what is left and drops the campaign. Later calls then return
     * false until a new campaign is processed.
     */
    @Override
    public boolean canShowContent() {
        MRGSLog.function();
        if (contentManager.isReady() && campaign != null) {
            File root = CampaignPaths.getCacheRoot(context);
            if (contentManager.isContentCached(campaign, root)) {
                return true;
            } else {
                AdvertisingMetrics.addMetricMinus12(campaign.getCampaignId());
                removeContent(campaign);
                campaign = null;
            }
        }
        return false;
    }

    /**
     * Sets lastLoadTime to now rather than 0, so for the next loadIntervalSeconds loadContent
     * sends no request and answers from the cache state.
     */
    public void cancelLoading() {
        campaign = null;
        lastLoadTime = MRGSHelper.getCurrentTimeSeconds();
        ThreadUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });
    }

    /**
     * A null campaign only logs, and no delegate callback fires for it. Otherwise the new campaign
     * replaces any earlier one before its files exist, and prepare starts downloads whose result
     * comes back through onLoadingFinished or onLoadingFailed. The chosen image is used here only
     * for the log.
     */
    public void processCampaign(MRGSAdvertisingCampaign campaign) {
        if (campaign != null) {
            this.campaign = campaign;
            Pair<String, String> image = CampaignPaths.getSuitableImage(campaign,
                    MRGSDevice.getInstance().getApplicationWidth(),
                    MRGSDevice.getInstance().getApplicationHeight());
            MRGSLog.vp("MRGSAdvertising processContent for campaign: " + image.second +
                    ", id: " + this.campaign.getCampaignId() + ", url: " + image.first);
            File root = CampaignPaths.getCacheRoot(context);
            contentManager.prepare(this.campaign, root);
        } else {
            MRGSLog.vp("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    /**
     * Leftover ids from an earlier show or crash are reported and cleared before the throttle
     * check, so they go out on any call and each stored id is reported once.
     */
    @Override
    public void loadContent() {
        MRGSLog.function();
        ServerDataRegistry.getState(AdvertisingState.class).markLoadCalled();
        MRGSLog.vp("MRGSAdvertImpl.loadContent only video: " + onlyVideo + " id: " + adId);
        String showingCampaignId = getShowingCampaignId();
        String crashedCampaignId = getCrashedCampaignId();
        if (showingCampaignId != null) {
            reportShownCampaign(showingCampaignId);
            clearShowingCampaign();
        }
        if (crashedCampaignId != null) {
            reportCrashedCampaign(crashedCampaignId);
            clearCrashedCampaign();
        }
        int timeSinceLastLoad = MRGSHelper.getCurrentTimeSeconds() - lastLoadTime;
        if (timeSinceLastLoad >= loadIntervalSeconds) {
            lastLoadTime = MRGSHelper.getCurrentTimeSeconds();
            // The history holds campaigns that CampaignLifeCycle marked shown, so the server sees
            // what was already watched.
            HistorySerializer watchHistory = HistorySerializer.of(AdvertHistoryManager.getInstance().getHistory());
            AdvertisingCheckRequest.Builder builder = new AdvertisingCheckRequest.Builder();
            builder.setAdvertisingId(adId);
            builder.setHtml5Supported(soundEnabled);
            // Sent as an empty string when no advertising id is available.
            builder.setUserAgent(IdfaValues.get(context).orElse(""));
            builder.setForceVideo(onlyVideo);
            builder.setWatchHistory(watchHistory);
            MRGSTransferManager.enqueueRequest(builder.build());
        } else {
            // Inside the interval the answer is synchronous and comes from canShowContent, which
            // may itself drop a campaign whose files are missing.
            MRGSLog.d("MRGSAdvertImpl.loadContent reached timeout");
            if (loadDelegate != null) {
                if (this.canShowContent()) {
                    loadDelegate.onAdvertisingLoaded();
                } else {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        }
    }

    /**
     * Converts the map and hands the result to processCampaign, which only logs if it is null.
     */
    public void processMap(MRGSMap map) {
        processCampaign(MRGSAdvertisingCampaign.fromMap(map));
    }

    @Override
    public void setLoadDelegate(LoadDelegate loadDelegate) {
        this.loadDelegate = loadDelegate;
    }

    @Override
    public void setShowDelegate(ShowDelegate showDelegate) {
        this.showDelegate = showDelegate;
    }

    @Override
    public void showContent() {
        showContent("");
    }

    @Override
    public void showContent(String payload) {
        MRGSLog.function();
        ServerDataRegistry.getState(AdvertisingState.class).markShowCalled();
        Activity activity = MRGService.getInstance().getCurrentActivity();
        // The show is marked even when there is nothing to show. The receiver waits only for a
        // show that starts, so another slot's finish does not reach this one.
        if (this.canShowContent() && campaign != null) {
            registerCallbackReceiver();
            if (campaign.getContentType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE) {
                showPlayable(activity, payload);
            } else {
                showVideo(activity, payload);
            }
        }
    }
}
