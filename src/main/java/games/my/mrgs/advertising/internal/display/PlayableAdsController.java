/*
 * Drives a full-screen playable ad shown in a PlayableAdsFragment. The campaign arrives as JSON in
 * the fragment arguments, and its cached index page is loaded into a WebView with script bridges
 * that can open the store link. Two countdown timers run alongside the page. The skip timer starts
 * during page setup and sends the show event when it runs out. The progress timer starts once the
 * page finishes loading, fills the close control, and at zero lets back or closeIfFinished dismiss
 * the ad; cancelTimers and startTimers pause and resume both timers from the seconds they had
 * left.
 */
package games.my.mrgs.advertising.internal.display;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CampaignLifeCycle;
import games.my.mrgs.advertising.internal.CampaignPaths;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.PlayableAdsFragment;
import games.my.mrgs.advertising.internal.activity.ActivityUtils;
import games.my.mrgs.utils.BitmapUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.ResultListener;
import games.my.mrgs.utils.StringUtils;
import games.my.mrgs.utils.ThreadUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PlayableAdsController {

    /**
     * Weak, so the controller does not keep a dismissed fragment alive; every UI helper reads it
     * and checks for null before touching the fragment.
     */
    private WeakReference<PlayableAdsFragment> dialogRef;

    /**
     * Null means no timer exists; startTimers builds a timer only in that case, so the cancel
     * helpers must null these fields for a resume to rebuild them.
     */
    private CountDownTimer progressTimer;
    private CountDownTimer skipCountdownTimer;
    private MRGSAdvertisingCampaign campaign;
    private Optional<String> payload = Optional.empty();
    private CampaignLifeCycle tracker;
    private String storeUrl;

    /**
     * Seconds until the show event; the skip timer overwrites it on each tick with the whole
     * seconds left, so a restart resumes from there.
     */
    private int skipSeconds;
    /**
     * Full progress length taken from the campaign's skip time; it is also the divisor for the
     * progress percentage.
     */
    private int durationSeconds;
    private int remainingSeconds;

    /**
     * Set when the progress timer runs out; only then do back and closeIfFinished dismiss the ad.
     */
    private boolean finished;
    /**
     * False until startTimers runs, and cleared after a successful launch, so repeated clicks open
     * the store at most once per resume.
     */
    private boolean storeOpenAllowed;

    /**
     * Reads the campaign JSON and the optional payload from the fragment arguments, then derives
     * the timer lengths and the store link from the campaign.
     */
    public PlayableAdsController(PlayableAdsFragment dialog, Bundle extras) {
        String json = extras.getString("campaign");
        if (json == null) {
            MRGSLog.vp("PlayableAdsController can not extract campaign from intent");
            closeAd(true);
            return;
        }
        this.payload = Optional.ofNullable(extras.getString("payload"));
        this.dialogRef = new WeakReference<>(dialog);

        campaign = MRGSAdvertisingCampaign.fromMap(MRGSJson.mapWithString(json));
        tracker = new CampaignLifeCycle(campaign, payload);

        if (campaign != null) {
            durationSeconds = campaign.getSkipTime();
            // The show point is the duration scaled by getSendTime and then truncated, e.g. 25 ×
            // 0.3 = 7.5 gives 7 seconds.
            skipSeconds = (int) (durationSeconds * campaign.getSendTime());
            storeUrl = campaign.getLink();
        } else {
            MRGSLog.vp("PlayableAdsController can not extract campaign from json");
            closeAd(true);
        }
    }

    /**
     * Puts the campaign, serialised to JSON, and the payload into the fragment arguments under the
     * same keys the constructor reads; does nothing when the activity is null or destroyed.
     */
    public static void show(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        if(activity == null || ActivityUtils.isActivityDestroyed(activity)) {
            return;
        }
        FragmentManager manager = activity.getFragmentManager();
        PlayableAdsFragment f = new PlayableAdsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("campaign", campaign.toMap().asJsonString());
        bundle.putString("payload", payload);
        f.setArguments(bundle);
        // The controller's class name is used as the fragment tag.
        f.show(manager, PlayableAdsController.class.getSimpleName());
    }

    @SuppressWarnings("WeakerAccess")
    public void onBackPressed() {
        closeIfFinished();
    }

    @SuppressWarnings("WeakerAccess")
    public void closeIfFinished() {
        if(finished) {
            closeAd(false);
        }
    }

    /**
     * Pauses both countdowns; because the fields are nulled, the next startTimers rebuilds them
     * from remainingSeconds and skipSeconds.
     */
    @SuppressWarnings("WeakerAccess")
    public void cancelTimers() {
        cancelProgressTimer();
        cancelSkipTimer();
    }

    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    private void cancelSkipTimer() {
        if (skipCountdownTimer != null) {
            skipCountdownTimer.cancel();
            skipCountdownTimer = null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void startTimers() {
        // Each resume re-enables one store launch.
        storeOpenAllowed = true;
        if(progressTimer == null) {
            startProgressTimer(remainingSeconds);
            progressTimer.start();
        }
        // The campaign check keeps the skip timer, whose finish sends the show event, from being
        // created for an unreadable campaign.
        if(skipCountdownTimer == null && campaign != null) {
            startSkipTimer(skipSeconds);
            // startSkipTimer already starts the new timer, so cancelling and starting it again
            // leaves a single countdown running from skipSeconds.
            skipCountdownTimer.cancel();
            skipCountdownTimer.start();
        }
    }

    /**
     * Only builds the timer; startTimers or onPageFinished starts it. A 16 ms tick keeps the close
     * progress moving smoothly.
     */
    private void startProgressTimer(int seconds) {
        if (progressTimer == null) {
            long millis = TimeUnit.SECONDS.toMillis(seconds);
            progressTimer = new CountDownTimer(millis, 16) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateProgress(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    markFinished();
                }
            };
        }
    }

    /**
     * Builds the one-second skip countdown and starts it immediately, but only if none exists yet.
     */
    private void startSkipTimer(int seconds) {
        long millis = TimeUnit.SECONDS.toMillis(seconds);
        if (skipCountdownTimer == null) {
            skipCountdownTimer = new CountDownTimer(millis, TimeUnit.SECONDS.toMillis(1)) {

                @Override
                public void onTick(long millisUntilFinished) {
                    long secondsLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                    // toSeconds truncates, so with 6400 ms left this stores 6, and a later resume
                    // restarts from 6 seconds.
                    skipSeconds = (int) secondsLeft;
                }

                @Override
                public void onFinish() {
                    skipSeconds = 0;
                    // The application context is used, so sending the event does not need the
                    // fragment.
                    Context context = MRGService.getAppContext();
                    tracker.sendShowEvent(context);
                }
            };
            skipCountdownTimer.start();
        }
    }

    /**
     * Lets back and closeIfFinished close the ad, and shows the banner close control.
     */
    private void markFinished() {
        finished = true;
        PlayableAdsFragment dialog = dialogRef.get();
        if (dialog != null) {
            dialog.showBannerClose();
        }
    }

    /**
     * Turns the time left into close-control text and a fill percentage. With a 30 s duration and
     * 11500 ms left, progress = 11500 / 30000 × 100 = 38.3 and percent = 100 − 38 = 62. The text
     * is 11 + 1 = "12", so it never reads 0 while time remains.
     */
    private void updateProgress(long millisUntilFinished) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
        // startTimers resumes the progress timer from the whole seconds still remaining after
        // cancelTimers.
        remainingSeconds = (int) seconds;
        float progress = millisUntilFinished;
        progress /= TimeUnit.SECONDS.toMillis(durationSeconds);
        progress *= 100f;
        int percent = 100 - (int) progress;
        // Each tick means the countdown is still running, so the ad counts as not finished.
        finished = false;
        seconds++;
        String text = "" + seconds;
        setTimerText(text);
        setProgress(percent);
    }

    private void setProgress(int percent) {
        PlayableAdsFragment dialog = dialogRef.get();
        if (dialog != null) {
            dialog.setCloseProgress(percent);
        }
    }

    private void setTimerText(String text) {
        PlayableAdsFragment dialog = dialogRef.get();
        if (dialog != null) {
            dialog.setCloseText(text);
        }
    }

    /**
     * Dismisses the fragment, sends the show event and broadcasts the result; if the fragment is
     * already gone, nothing is sent.
     */
    private void closeAd(boolean uncompleted) {
        PlayableAdsFragment dialog = dialogRef.get();
        if (dialog != null) {
            dialog.dismiss();
            // An unreadable campaign was never shown, so it has no show event.
            if (campaign != null) {
                tracker.sendShowEvent(dialog.getActivity());
            }
            Intent i = new Intent("games.my.mrgs.advertising.callback");
            if(payload.isPresent()) {
                i.putExtra("games.my.mrgs.advertising.callback.payload", payload.get());
            }
            // skipped is always false here; uncompleted is true on the error paths and false when
            // the ad is closed after finishing.
            i.putExtra("games.my.mrgs.advertising.callback.skipped", false);
            i.putExtra("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
            // campaign_id is a null extra when the campaign could not be parsed.
            i.putExtra("campaign_id", campaign != null ? campaign.getCampaignId() : null);
            LocalBroadcastManager.getInstance(dialog.getActivity()).sendBroadcast(i);
        }
    }

    /**
     * Ignored while storeOpenAllowed is false or the fragment is gone.
     */
    private void openStoreLink(@NonNull final String url) {
        PlayableAdsFragment dialog = dialogRef.get();
        if(dialog != null && storeOpenAllowed) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
                // The click event is sent before the launch, so it is recorded even when no
                // activity can open the link.
                tracker.sendClickEvent(dialog.getActivity());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Requiring BROWSABLE and clearing the component and selector limits resolution to
                // activities that accept links opened from a browser.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                dialog.startActivity(intent);
                // Set only after a successful start, so a failed launch leaves the next click free
                // to retry.
                storeOpenAllowed = false;
            } catch(ActivityNotFoundException e) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setupWebView() {
        PlayableAdsFragment dialog = dialogRef.get();
        // An unreadable campaign has closed the ad already; there is nothing to show.
        if (dialog == null || campaign == null) {
            return;
        }

        WebView webView = dialog.getWebView();
        webView.setBackgroundColor(Color.BLACK);

        webView.setWebChromeClient(new ConsoleLogChromeClient());
        // The same bridge methods are exposed to page script under two global names, so a page
        // using either name can call them.
        webView.addJavascriptInterface(new PlayableJsBridge(), "FbPlayableAd");
        webView.addJavascriptInterface(new PlayableJsBridge(), "mraid");
        webView.setWebChromeClient(new ConsoleLogChromeClient());
        webView.setWebViewClient(new PlayableWebViewClient());
        // Script and DOM storage are enabled so the playable page's own code can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // A fresh setup runs the progress bar for the full duration.
        remainingSeconds = durationSeconds;
        startProgressTimer(remainingSeconds);
        startSkipTimer(skipSeconds);

        prepareImage();
        showProgressBar();
        loadIndexHtml();
        // The close button stays hidden until the page finishes loading.
        hideCloseButton();
    }

    /**
     * Shows the campaign's cached background image, if it has one, while the page loads;
     * onPageFinished hides it again.
     */
    private void prepareImage() {
        PlayableAdsFragment dialog = dialogRef.get();
        if (dialog == null) {
            return;
        }

        File rootPath = CampaignPaths.getCacheRoot(dialog.getActivity());
        Optional<String> maybePath = CampaignPaths.getBackgroundImage(campaign, rootPath);
        if(maybePath.isPresent()) {
            loadImage(maybePath.get());
        }
        MRGSLog.vp("PlayableAdsController show campaign id: " + campaign.getCampaignId() + " image path: " + maybePath.orElse("none"));
    }

    private void showProgressBar() {
        PlayableAdsFragment dialog = dialogRef.get();
        if (dialog != null) {
            dialog.showProgressBar();
        }
    }

    private void loadIndexHtml() {
        PlayableAdsFragment dialog = dialogRef.get();
        if (dialog != null) {
            File rootPath = CampaignPaths.getCacheRoot(dialog.getActivity());
            String fileUrl = CampaignPaths.getIndexHtmlPath(campaign, rootPath);
            dialog.loadUrl(fileUrl);
        }
    }

    private void hideImage() {
        PlayableAdsFragment dialog = dialogRef.get();
        if (dialog != null) {
            dialog.hideImage();
        }
    }

    private void hideCloseButton() {
        PlayableAdsFragment dialog = dialogRef.get();
        if (dialog != null) {
            dialog.hideCloseButton();
        }
    }

    private void hideProgressBar() {
        PlayableAdsFragment dialog = dialogRef.get();
        if (dialog != null) {
            dialog.hideProgressBar();
        }
    }

    private void showCloseButton() {
        PlayableAdsFragment dialog = dialogRef.get();
        if (dialog != null) {
            dialog.showCloseButton();
        }
    }

    /**
     * Decodes the image on a ThreadUtils worker; the listener shows it only if a drawable came
     * back and the fragment still exists.
     */
    private void loadImage(String fileUrl) {
        ThreadUtils.submit(createBitmapLoader(fileUrl), new ResultListener<BitmapDrawable>() {
            @Override
            public void onResult(Optional<BitmapDrawable> body) {
                if(!body.isPresent()) {
                    return;
                }
                PlayableAdsFragment dialog = dialogRef.get();
                if (body.isPresent() && dialog != null) {
                    dialog.showImage(body.get());
                }
            }
        });
    }

    /**
     * Reads the image bounds first, then decodes the image scaled against the screen size. Returns
     * null when the bounds are empty, the fragment is gone or detached, or scaling yields nothing.
     */
    private Callable<BitmapDrawable> createBitmapLoader(final String path) {
        return new Callable<BitmapDrawable>() {
            @Override
            public BitmapDrawable call() {
                PlayableAdsFragment dialog = dialogRef.get();
                Rect bounds = BitmapUtils.getBounds(path);
                if (!bounds.isEmpty() && dialog != null && !dialog.isDetached()) {
                    int reqWidth = MRGSDevice.getInstance().getScreenWidth();
                    int reqHeight = MRGSDevice.getInstance().getScreenHeight();
                    Optional<Bitmap> scaledBitmap = BitmapUtils.loadScaled(path, bounds.width(),
                            bounds.height(), reqWidth, reqHeight);
                    if (scaledBitmap.isPresent()) {
                        return new BitmapDrawable(dialog.getActivity().getResources(), scaledBitmap.get());
                    }
                }
                return null;
            }
        };
    }

    /**
     * Methods callable from page script; WebView invokes them on its own background thread rather
     * than the UI thread.
     */
    private class PlayableJsBridge {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void open(String url) {
            MRGSLog.d("JavaScriptInterface open with url" + url);
            // Null or empty URLs from the page are ignored.
            if (StringUtils.isNotEmpty(url)) {
                openStoreLink(url);
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void openStoreUrl() {
            MRGSLog.d("JavaScriptInterface openStoreUrl");
            // Both this and onCTAClick open the campaign's own link rather than a URL supplied by
            // the page.
            openStoreLink(storeUrl);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onCTAClick() {
            MRGSLog.d("JavaScriptInterface onCTAClick");
            openStoreLink(storeUrl);
        }

    }

    private class PlayableWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Swaps the loading indicator and background image for the close button and starts the
            // progress countdown.
            hideProgressBar();
            hideImage();
            showCloseButton();
            progressTimer.start();
            // The skip timer is already running from its creation, so it is cancelled and
            // restarted from its full length; a second start alone would run two countdowns.
            skipCountdownTimer.cancel();
            skipCountdownTimer.start();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error records a metric for the campaign and closes the ad as uncompleted.
            AdvertisingMetrics.addMetricMinus10(campaign.getCampaignId());
            closeAd(true);
        }
    }

    /**
     * Copies the page's console output into the SDK log with its level, then keeps the default
     * handling.
     */
    private static class ConsoleLogChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            MRGSLog.vp("PlayableAdsController WebView Console: " + String.format("%s - %s",
                    consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }
}
