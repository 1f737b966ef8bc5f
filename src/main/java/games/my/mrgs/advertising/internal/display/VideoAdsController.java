/*
 * Runs a full-screen video ad inside a dialog fragment. show() packs the campaign and payload into
 * the fragment's arguments, and the constructor reads them back, after which the dialog forwards
 * its lifecycle, player and button events here. Two countdown timers run side by side: a fast one
 * drives the close progress and counter and marks the video finished, and a one-second one counts
 * down to the moment a show event is reported as complete. Playback position and remaining seconds
 * are saved on pause and used to seek and restart the timers on resume. Music-stream volume is
 * recorded when views are restored, zeroed by mute and written back on unmute or close, and
 * closing sends a local broadcast carrying the payload, campaign id and an uncompleted flag.
 */
package games.my.mrgs.advertising.internal.display;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.annotation.RestrictTo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CampaignLifeCycle;
import games.my.mrgs.advertising.internal.CampaignPaths;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.VideoAdDialog;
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
public class VideoAdsController implements MediaPlayer.OnSeekCompleteListener {
    /**
     * Optional caller payload, handed to the statistics tracker and copied into the close
     * broadcast when present.
     */
    private Optional<String> payload = Optional.empty();
    /**
     * Held weakly so the controller does not keep a dismissed dialog alive; every UI helper reads
     * it and does nothing once it is cleared.
     */
    private WeakReference<VideoAdDialog> dialogRef;
    private MRGSAdvertisingCampaign campaign;
    private CampaignLifeCycle statistics;
    private String storeLink;

    private Optional<BitmapDrawable> imageDrawable = Optional.empty();

    /**
     * Wall-clock time in milliseconds before which openStoreIfPending will not open the link:
     * creation time plus the campaign's click time in seconds.
     */
    private long linkOpenTime;
    /**
     * Set on each resume and cleared after the link opens, so openStoreIfPending opens it at most
     * once per resume.
     */
    private boolean linkPending;

    /**
     * Starts as videoDuration times the send-time fraction, truncated (skip time 30 and send time
     * 0.5 give 15), and each close-timer tick lowers it so a restart after pause continues from
     * what is left.
     */
    private int closeCountdown; // in seconds
    private int videoDuration; // in seconds

    /**
     * Set when the video timer ends or the player stops; closeIfFinished acts only while it is
     * true, and progress ticks reset it to false.
     */
    private boolean finished;
    /**
     * Once true, updateProgress ignores further ticks so a late timer cannot overwrite the
     * end-of-video state.
     */
    private boolean stopped;

    private CountDownTimer videoTimer;
    private CountDownTimer closeTimer;

    /**
     * Zero means there is nothing to restore, so restoreVolume leaves the stream alone.
     */
    private int savedVolume = 0;
    private AudioManager audioManager;

    /**
     * Playback position in milliseconds, rounded down to a whole second; resumeSeconds is the part
     * of videoDuration still left from that point.
     */
    private int savedPosition = 0;
    private int resumeSeconds;
    private MediaPlayer mediaPlayer; //could be null

    public VideoAdsController(VideoAdDialog dialog, Bundle arguments) {
        String jsonString = arguments.getString("campaign");

        if (jsonString == null) {
            MRGSLog.vp("VideoAdsController can not extract campaign from intent");
            closeAd(true);
            return;
        }

        payload = Optional.ofNullable(arguments.getString("payload"));
        dialogRef = new WeakReference<>(dialog);
        campaign = MRGSAdvertisingCampaign.fromMap(MRGSJson.mapWithString(jsonString));
        statistics = new CampaignLifeCycle(campaign, payload);

        if (campaign != null) {
            videoDuration = campaign.getSkipTime();
            closeCountdown = (int) (videoDuration * campaign.getSendTime());
            linkOpenTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickTime());
            storeLink = campaign.getLink();
        } else {
            MRGSLog.vp("VideoAdsController can not extract campaign from json");
            closeAd(true);
        }
    }

    /**
     * The click event is sent before the view intent is launched, so it is recorded even when no
     * app can handle the link and the error is only logged.
     */
    private void openStoreLink() {
        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + storeLink);
                statistics.sendClickEvent(dialog.getActivity());
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
                dialog.startActivity(i);
            } catch (ActivityNotFoundException e) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    private void saveCurrentPosition() {
        if (mediaPlayer != null) {
            try {
                savedPosition = mediaPlayer.getCurrentPosition();
                // Example: a position of 12345 ms becomes 12000, so with a 30-second duration
                // resumeSeconds is 30 - 12 = 18.
                savedPosition -= savedPosition % 1000;
                resumeSeconds = videoDuration - (int) (savedPosition * 0.001);
            } catch (Exception e) {
                MRGSLog.vp("saveCurrentPosition: " + e.getMessage());
            }
        }
    }

    private void onVideoFinished() {
        finished = true;
        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            dialog.showCloseIcon();
        }
    }

    private void updateProgress(long millisUntilFinished) {
        if (stopped) {
            return;
        }

        long sec = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
        // Remaining time as a percentage of the whole duration: 7500 ms left of 30 s gives 25,
        // while sec is 7 and the label shows 8.
        int progress = (int) (millisUntilFinished / (float) (TimeUnit.SECONDS.toMillis(videoDuration)) * 100f);
        finished = false;

        showTimerText(String.valueOf(sec + 1)); // sec +1 is a tweak to show 5..4..3..2..1 timer instead of 4..3..2..1..0
        showProgress(progress);
    }

    private void showProgress(int progress) {
        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            dialog.setCloseProgress(progress);
        }
    }

    private void showTimerText(String text) {
        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            dialog.setCloseText(text);
        }
    }

    /**
     * Does nothing when the activity is null or destroyed; campaign must be non-null because it is
     * serialised to JSON for the arguments.
     */
    public static void show(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        if (activity != null && !ActivityUtils.isActivityDestroyed(activity)) {
            FragmentManager manager = activity.getFragmentManager();
            DialogFragment dialog = new VideoAdDialog();

            Bundle arguments = new Bundle();
            arguments.putString("campaign", campaign.toMap().asJsonString());
            arguments.putString("payload", payload);

            dialog.setArguments(arguments);
            dialog.show(manager, VideoAdsController.class.getSimpleName());
        }
    }

    private void showCloseButton() {
        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            dialog.showCloseButton();
        }
    }

    private void showImage() {
        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null && imageDrawable.isPresent()) {
            dialog.showImage();
        }
    }

    private void showMuteButton() {
        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            dialog.showMuteButton();
        }
    }

    /**
     * The seek-complete callback is what starts playback, so the player starts only after this
     * seek, even when savedPosition is 0.
     */
    private void seekToSavedPosition() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(savedPosition);
            } catch (Exception e) {
                MRGSLog.vp("seekTo: " + e.getMessage());
            }
        }
    }

    // restore savedVolume
    private void restoreVolume() {
        // Written back only when a positive volume was saved; the sound-on icon is shown in every
        // case.
        if (audioManager != null && savedVolume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }

        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            dialog.showSoundOnIcon();
        }
    }

    private void cancelVideoTimer() {
        if (videoTimer != null) {
            // Nulling the field lets the start methods build a fresh timer, because they create
            // one only when none exists.
            videoTimer.cancel();
            videoTimer = null;
        }
    }

    private void cancelCloseTimer() {
        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }
    }

    /**
     * Dismisses the dialog, reports the show event as not complete at the current position, and
     * broadcasts the result; skipped is always false and uncompleted tells listeners whether the
     * ad closed early.
     */
    private void closeAd(boolean uncompleted) {
        restoreVolume();
        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            dialog.dismiss();
            // An unreadable campaign was never shown, so it has no show event.
            if (campaign != null) {
                statistics.sendShowEventWithTime(dialog.getActivity(), getCurrentPosition(), false);
            }
            final Intent callback = new Intent("games.my.mrgs.advertising.callback");

            if (payload.isPresent()) {
                callback.putExtra("games.my.mrgs.advertising.callback.payload", payload.get());
            }

            callback.putExtra("games.my.mrgs.advertising.callback.skipped", false);
            callback.putExtra("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
            callback.putExtra("campaign_id", campaign != null ? campaign.getCampaignId() : null);
            LocalBroadcastManager.getInstance(dialog.getActivity()).sendBroadcast(callback);
        }
    }

    /**
     * Only builds the timer and does not start it, so callers must call start(); if a timer
     * already exists the requested duration is ignored. The interval 1000 / 60 is integer
     * division, giving 16 ms ticks.
     */
    private void startVideoTimer(int durationSeconds) {
        if (videoTimer == null) {
            long millis = TimeUnit.SECONDS.toMillis(durationSeconds);

            videoTimer = new CountDownTimer(millis, 1000 / 60) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateProgress(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    onVideoFinished();
                }
            };
        }
    }

    /**
     * Returns an empty Optional when the image bounds are empty, the dialog is gone, or scaled
     * loading yields nothing; otherwise it wraps the bitmap with the dialog activity's resources.
     */
    private Callable<Optional<BitmapDrawable>> createImageLoader(final String imagePath) {
        return new Callable<Optional<BitmapDrawable>>() {
            @Override
            public Optional<BitmapDrawable> call() throws Exception {
                final VideoAdDialog dialog = dialogRef.get();
                Rect source = BitmapUtils.getBounds(imagePath);

                if (!source.isEmpty() && dialog != null) {
                    // limit image size to the screen sizes
                    int reqWidth = MRGSDevice.getInstance().getScreenWidth();
                    int reqHeight = MRGSDevice.getInstance().getScreenHeight();

                    int destWidth = source.width();
                    int destHeight = source.height();

                    // The image's own size is passed as the target and the screen size as the
                    // limit, so large images are scaled down to fit the screen.
                    Optional<Bitmap> scaledBitmap = BitmapUtils.loadScaled(imagePath, destWidth, destHeight, reqWidth, reqHeight);

                    if (scaledBitmap.isPresent()) {
                        return Optional.of(new BitmapDrawable(dialog.getActivity().getResources(), scaledBitmap.get()));
                    }
                }

                return Optional.empty();
            }
        };
    }

    /**
     * Unlike the video timer, this one is started as soon as it is built; an existing timer is
     * left as it is.
     */
    private void startCloseTimer(int durationSeconds) {
        long ms = TimeUnit.SECONDS.toMillis(durationSeconds);

        if (closeTimer == null) {
            closeTimer = new CountDownTimer(ms, TimeUnit.SECONDS.toMillis(1L)) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Converting to seconds floors, so 14999 ms left stores 14.
                    closeCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    closeCountdown = 0;
                    // Uses the application context because the dialog may already be gone when the
                    // timer ends; the show event is reported as complete.
                    Context context = MRGService.getAppContext();
                    statistics.sendShowEventWithTime(context, getCurrentPosition(), true);
                }
            }.start();
        }
    }

    /**
     * Returns 0 when there is no player, which is the case after it stops; if the player throws,
     * it falls back to the last saved position.
     */
    private long getCurrentPosition() {
        long currentPosition = 0;

        if (mediaPlayer != null) {
            try {
                currentPosition = mediaPlayer.getCurrentPosition();
            } catch (Throwable e) {
                currentPosition = savedPosition;
            }
        }

        return currentPosition;
    }

    private void hideMuteButton() {
        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            dialog.hideMuteButton();
        }
    }

    private void fadeOutVideo() {
        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            dialog.fadeOutVideo();
        }
    }

    /**
     * Until this runs audioManager stays null, so mute, isMuted and restoreVolume have no audio
     * effect before views are restored.
     */
    private void saveVolume() {
        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            audioManager = (AudioManager) dialog.getActivity().getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
    }

    private boolean hasImage() {
        return imageDrawable.isPresent();
    }

    /**
     * Counts any zero music-stream volume as muted, including one set outside the ad.
     */
    private boolean isMuted() {
        return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /**
     * The image loads in the background while the video path is handed to the dialog straight
     * away, so playback does not wait for the image.
     */
    private void showDialogContent() {
        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            File cache = CampaignPaths.getCacheRoot(dialog.getActivity());
            String videoPath = CampaignPaths.getVideoPath(campaign, cache);
            Optional<String> imagePath = Optional.ofNullable(CampaignPaths.getSuitableImagePath(campaign, cache));

            if (imagePath.isPresent()) {
                loadImage(imagePath.get());
            }

            MRGSLog.vp("VideoAdsController show campaign id: " + campaign.getCampaignId() + " video path: " + videoPath);
            MRGSLog.vp("VideoAdsController show campaign id: " + campaign.getCampaignId() + " image path: " + imagePath.orElse("none"));
            dialog.setVideoPath(videoPath);
        }
    }

    private void loadImage(final String imagePath) {
        ThreadUtils.submit(createImageLoader(imagePath), new ResultListener<Optional<BitmapDrawable>>() {
            @Override
            public void onResult(Optional<Optional<BitmapDrawable>> state) {
                // An empty outer Optional means no result came back, and it is recorded as a
                // metric for the campaign; an empty inner one just leaves no image, so
                // onPlayerStopped skips the end image.
                if (state.isPresent()) {
                    imageDrawable = state.get();
                    VideoAdDialog dialog = dialogRef.get();

                    if (imageDrawable.isPresent() && dialog != null) {
                        dialog.setImage(imageDrawable.get());
                    }
                } else {
                    AdvertisingMetrics.addMetricMinus10(campaign.getCampaignId());
                }
            }
        });
    }

    private void mute() {
        if (audioManager != null) {
            // Saving first lets restoreVolume put back the level the user had.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // save current volume before mute
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);        // mute
        }

        VideoAdDialog dialog = dialogRef.get();

        if (dialog != null) {
            dialog.showSoundOffIcon();
        }
    }

    public void onStoreClick() {
        openStoreLink();
    }

    public void toggleMute() {
        // Decided from the live stream volume rather than a stored flag, so it follows volume
        // changes made outside the ad.
        if (isMuted()) {
            restoreVolume();
        } else {
            mute();
        }
    }

    /**
     * Both timers are cancelled and dropped, and the position is saved so onResume and
     * onPlayerPrepared can continue from it.
     */
    public void onPause() {
        cancelVideoTimer();
        cancelCloseTimer();
        saveCurrentPosition();
        statistics.incrementPauseCount();
    }

    public void onResume() {
        linkPending = true;

        // The video timer restarts only when a pause saved remaining seconds; on the first resume
        // it is left for onPlayerPrepared.
        if (videoTimer == null && resumeSeconds > 0) {
            startVideoTimer(resumeSeconds);
            videoTimer.start();
        }

        if (closeTimer == null && campaign != null) {
            startCloseTimer(closeCountdown);
            closeTimer.start();
        }

        statistics.markStartTime();
    }

    /**
     * When an image was loaded, the mute button is swapped for the image and the video fades out;
     * the close button appears and the ad is marked finished either way.
     */
    public void onPlayerStopped(MediaPlayer player) {
        stopped = true;

        if (hasImage()) {
            hideMuteButton();
            showImage();
            fadeOutVideo();
        }

        showCloseButton();
        onVideoFinished();
        // Clearing the player and position makes later position reads return 0 and stops any
        // further seek.
        mediaPlayer = null;
        savedPosition = 0;
    }

    public void onPlayerPrepared(MediaPlayer player) {
        mediaPlayer = player;
        // The listener is attached before the seek so the seek's completion starts playback.
        mediaPlayer.setOnSeekCompleteListener(this);
        seekToSavedPosition();
        showMuteButton();

        if (videoDuration == 0) {
            // Fallback when the campaign gives no skip time: 12300 ms rounds up to 13 s.
            videoDuration = (int) Math.ceil(player.getDuration() / 1000f);
        }

        // The countdown runs only while the video is still playing and has a known length.
        if (!finished && !stopped && videoDuration > 0) {
            // resume or start countdown
            int duration = resumeSeconds > 0 ? resumeSeconds : videoDuration;
            startVideoTimer(duration);
            showCloseButton();
            videoTimer.start();
        }

        // Restarts a close timer that onResume or restoreViews already created.
        if (closeTimer != null) {
            closeTimer.start();
        }
    }

    public void openStoreIfPending() {
        // Opens the link only after the click delay has passed and only while a resume has marked
        // it pending.
        if (System.currentTimeMillis() >= linkOpenTime && linkPending) {
            openStoreLink();
            linkPending = false;
        }
    }

    public void restoreViews() {
        VideoAdDialog dialog = dialogRef.get();

        // An unreadable campaign has closed the ad already; there is nothing to show.
        if (dialog != null && campaign != null) {
            // restore countdown
            if (closeCountdown > 0) {
                startCloseTimer(closeCountdown);
            }

            // Volume is read before isMuted is checked, since isMuted needs the audio manager this
            // sets.
            saveVolume();

            if (isMuted()) {
                dialog.showSoundOffIcon();
            } else {
                dialog.showSoundOnIcon();
            }

            showDialogContent();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        try {
            // Playback starts here, after the seek to the saved position completes; start errors
            // are only logged.
            mp.start();
        } catch (Exception e) {
            MRGSLog.vp("startVideo: " + e.getMessage());
        }
    }

    public void onBackPressed() {
        // Back closes the ad only after the video has finished; before that it is ignored here.
        closeIfFinished();
    }

    /**
     * Closes with uncompleted set to false, since the ad is closed only once the video is done.
     */
    public void closeIfFinished() {
        if (finished) {
            closeAd(false);
        }
    }
}
