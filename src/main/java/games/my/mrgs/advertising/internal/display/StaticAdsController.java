/*
 * Drives a static image ad shown in a StaticAdsFragment. The campaign arrives as JSON in the
 * fragment arguments. The best cached image is decoded off the UI thread, laid out, and the show
 * event is sent once the image appears. openStoreIfExpired opens the campaign link only after the
 * campaign's click delay has passed, and only once per markReady. Back or close dismisses the
 * fragment and sends a local broadcast with the payload and campaign id.
 */
package games.my.mrgs.advertising.internal.display;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.RestrictTo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CampaignLifeCycle;
import games.my.mrgs.advertising.internal.CampaignPaths;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.StaticAdsFragment;
import games.my.mrgs.advertising.internal.activity.ActivityUtils;
import games.my.mrgs.utils.BitmapUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.ResultListener;
import games.my.mrgs.utils.ThreadUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class StaticAdsController {

    private WeakReference<StaticAdsFragment> dialogRef;

    private MRGSAdvertisingCampaign campaign;
    private Optional<String> payload = Optional.empty();
    private CampaignLifeCycle tracker;
    /**
     * Wall-clock time after which the store may open, e.g. a click time of 3 s set at 10000 ms
     * gives 13000 ms.
     */
    private long expiresAtMillis;
    private String storeUrl;
    /**
     * The decoded image from the last load; it stays empty until one arrives.
     */
    private Optional<BitmapDrawable> bitmap = Optional.empty();
    /**
     * Set by markReady and cleared after each store launch, so one markReady allows one launch.
     */
    private boolean ready;

    public StaticAdsController(StaticAdsFragment dialog, Bundle extras) {
        String json = extras.getString("campaign");
        if (json == null) {
            MRGSLog.vp("StaticAdsController can not extract campaign from intent");
            closeAd(true);
            return;
        }
        payload = Optional.ofNullable(extras.getString("payload"));
        dialogRef = new WeakReference<>(dialog);

        campaign = MRGSAdvertisingCampaign.fromMap(MRGSJson.mapWithString(json));
        tracker = new CampaignLifeCycle(campaign, payload);

        if (campaign != null) {
            // The click delay counts from construction, not from when the image appears.
            expiresAtMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickTime());
            storeUrl = campaign.getLink();
        } else {
            MRGSLog.vp("StaticAdsController can not extract campaign from json");
            closeAd(true);
        }
    }

    /**
     * Passes the campaign JSON and payload to a new fragment through its arguments; does nothing
     * when the activity is null or destroyed.
     */
    public static void show(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        if(activity == null || ActivityUtils.isActivityDestroyed(activity)) {
            return;
        }
        FragmentManager manager = activity.getFragmentManager();
        StaticAdsFragment f = new StaticAdsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("campaign", campaign.toMap().asJsonString());
        bundle.putString("payload", payload);
        f.setArguments(bundle);
        f.show(manager, StaticAdsController.class.getSimpleName());
    }

    @SuppressWarnings("WeakerAccess")
    public void onBackPressed() {
        close();
    }

    @SuppressWarnings("WeakerAccess")
    public void close() {
        closeAd(false);
    }

    /**
     * Opens the store only when the click delay has passed and markReady has been called since the
     * last launch; earlier calls do nothing.
     */
    @SuppressWarnings("WeakerAccess")
    public void openStoreIfExpired() {
        long now = System.currentTimeMillis();
        if (now >= expiresAtMillis && ready) {
            openStoreLink();
            // Cleared even when no activity could handle the link, because openStoreLink only logs
            // that failure.
            ready = false;
        }
    }

    /**
     * No show event is sent here, since it goes out when the image is displayed; nothing is
     * broadcast if the fragment is already gone.
     */
    private void closeAd(boolean uncompleted) {
        DialogFragment fragment = dialogRef.get();
        if (fragment != null) {
            fragment.dismiss();
            Intent i = new Intent("games.my.mrgs.advertising.callback");
            if(payload.isPresent()) {
                i.putExtra("games.my.mrgs.advertising.callback.payload", payload.get());
            }
            i.putExtra("games.my.mrgs.advertising.callback.skipped", false);
            i.putExtra("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
            i.putExtra("campaign_id", campaign != null ? campaign.getCampaignId() : null);
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(i);
        }
    }

    public void onStart() {
    }

    public void markReady() {
        ready = true;
    }

    public void showImageIfAttached() {
        StaticAdsFragment dialog = dialogRef.get();
        // An unreadable campaign has closed the ad already; there is nothing to show.
        if (dialog != null && campaign != null) {
            showImage();
        }
    }

    private void showImage() {
        StaticAdsFragment dialog = dialogRef.get();
        if (dialog == null) {
            return;
        }

        File cacheRoot = CampaignPaths.getCacheRoot(dialog.getActivity());
        // getSuitableImagePath may return null, which leads to no load and a "none" log entry.
        Optional<String> maybePath = Optional.ofNullable(CampaignPaths.getSuitableImagePath(campaign, cacheRoot));
        if (maybePath.isPresent()) {
            loadImage(maybePath.get());
        }
        MRGSLog.vp("StaticAdsController show campaign id: " + campaign.getCampaignId() + " image path: " + maybePath.orElse("none"));
    }

    private void loadImage(String path) {
        // The listener gets an outer Optional around the loader's own Optional: an empty outer
        // value records a metric, while an empty inner value leaves the ad without an image.
        ThreadUtils.submit(createBitmapLoader(path), new ResultListener<Optional<BitmapDrawable>>() {
            @Override
            public void onResult(Optional<Optional<BitmapDrawable>> state) {
                if (!state.isPresent()) {
                    AdvertisingMetrics.addMetricMinus10(campaign.getCampaignId());
                    return;
                }
                bitmap = state.get();
                StaticAdsFragment dialog = dialogRef.get();
                if (bitmap.isPresent() && dialog != null) {
                    // The fragment sizes the image view from the bitmap's pixel dimensions before
                    // the image is set; the close button and show event follow only when an image
                    // exists.
                    dialog.layoutImage(bitmap.get().getBitmap().getWidth(), bitmap.get().getBitmap().getHeight());
                    dialog.setImage(bitmap.get());
                    dialog.showCloseButton();
                    tracker.sendShowEvent(dialog.getActivity());
                }
            }
        });
    }

    /**
     * Returns empty when the bounds are empty, the fragment is gone or detached, or scaling fails;
     * the drawable uses the activity's resources.
     */
    private Callable<Optional<BitmapDrawable>> createBitmapLoader(final String path) {
        return new Callable<Optional<BitmapDrawable>>() {
            @Override
            public Optional<BitmapDrawable> call() throws Exception {
                StaticAdsFragment dialog = dialogRef.get();
                Rect bounds = BitmapUtils.getBounds(path);
                if (!bounds.isEmpty() && dialog != null && !dialog.isDetached()) {
                    int reqWidth = MRGSDevice.getInstance().getScreenWidth();
                    int reqHeight = MRGSDevice.getInstance().getScreenHeight();
                    Optional<Bitmap> scaledBitmap = BitmapUtils.loadScaled(path, bounds.width(),
                            bounds.height(), reqWidth, reqHeight);
                    if (scaledBitmap.isPresent()) {
                        Thread.sleep(100);
                        return Optional.of(new BitmapDrawable(dialog.getActivity().getResources(), scaledBitmap.get()));
                    }
                }
                return Optional.empty();
            }
        };
    }

    /**
     * Sends the click event, then opens storeUrl with a plain VIEW intent; a missing handler is
     * only logged.
     */
    private void openStoreLink() {
        StaticAdsFragment dialog = dialogRef.get();
        if(dialog != null) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + storeUrl);
                tracker.sendClickEvent(dialog.getActivity());
                dialog.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
            } catch(ActivityNotFoundException e) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }
}
