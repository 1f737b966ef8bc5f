/*
 * Shows one advertising campaign full screen, either as a static image or as a video that can be
 * followed by an end image, and then reports how it ended. launch sets a static one-shot
 * permission flag and starts the activity. onCreate consumes that flag, parses the campaign JSON
 * from the intent and picks the video or image layout. setupVideo and setupImage size their views
 * with positionViewInCenter and place the close and mute buttons around them. The show statistic
 * goes out at most once, through sendStatistics guarded by transferSent. Each dismissal ends in
 * sendCallbackAndFinish, which sends a local broadcast with clicked, skipped and uncompleted flags
 * and then finishes the activity.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.requests.ShowCampaignRequest;
import games.my.mrgs.internal.IdfaValues;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.BitmapUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MRGSAdvertisingActivity extends Activity {

    /**
     * One-shot permission shared by all instances. launch sets it to true and onCreate clears it,
     * so an activity created any other way, or recreated after the flag was used, finishes at
     * once.
     */
    private static boolean launchAllowed = false;

    private MRGSAdvertisingCampaign campaign;
    private String payload;
    private ImageButton closeButton;

    private Rect videoRect;
    private Rect imageRect;

    /**
     * Wall-clock time in milliseconds before which taps on the video are ignored. onCreate sets it
     * to the creation time plus the campaign click time times 1000.
     */
    private long touchEnableTime;
    private boolean isVideo;
    /**
     * Campaign skip time in seconds. For video, a value above 0 starts a timer that shows the
     * close button after that many seconds; with 0 the button stays hidden until playback
     * completes.
     */
    private int closeDelay = 0;
    /**
     * Keeps the show request and the history marking to one per activity, whichever caller of
     * sendStatistics runs first.
     */
    private boolean transferSent = false;
    private String clickUrl;

    @Nullable
    private VideoView videoView;
    @Nullable
    private ImageView imageView;

    private CountDownTimer closeTimer;
    private CountDownTimer finishTimer;
    private MediaPlayer mediaPlayer;
    private ImageButton muteButton;

    /**
     * muted, audioManager and savedVolume work together: readCurrentVolume and mute store the
     * music-stream level, and unmute writes it back.
     */
    private boolean muted;
    private AudioManager audioManager;
    private int savedVolume;
    /**
     * True when the campaign has no suitable image path; a video campaign then has no end image.
     */
    private boolean noContent;

    /**
     * Set true when a video starts and cleared on a tap or on completion. It feeds the skipped
     * flag of the callback and the argument of the video statistics call; image campaigns never
     * set it.
     */
    private boolean canSkip;

    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume; 0 means play
     * from the start.
     */
    private int videoPosition;

    static {
        // Runs once when the class loads, before any layout is inflated, so AppCompat can load
        // vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Opens the ad for one campaign and gives the permission that this one launch needs.
     */
    public static void launch(Context context, String campaignJson, String payload, boolean video) {
        // Must be set before startActivity, because the new activity's onCreate checks it and then
        // clears it.
        launchAllowed = true;
        Intent intent = new Intent(context, MRGSAdvertisingActivity.class);
        intent.putExtra("campaign", campaignJson);
        intent.putExtra("payload", payload);
        intent.putExtra("video", video);
        // A context that is not an Activity has no task to start into, so Android requires
        // NEW_TASK here.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Wires the video view and the mute button, starts the optional close-delay timer, and sizes
     * the view from a decoded frame. If no frame can be read, the ad is dismissed as not clicked.
     * Runs inside onCreate before closeButton is assigned; the listeners use closeButton only when
     * they fire later.
     */
    private void setupVideo(final String path) {

        videoView = findViewById(R.id.video);
        muteButton = findViewById(R.id.mute_button);

        final VectorDrawableCompat soundOnDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
        muteButton.setImageDrawable(soundOnDrawable);

        // Only sets the source; playback begins when onResume calls start().
        videoView.setVideoPath(path);
        videoPosition = 0;


        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts on touch-down only. Before touchEnableTime the touch is consumed and
                // nothing happens. After it, the tap counts as a click: canSkip is cleared so the
                // callback reports skipped false, and dismiss(true) opens the click link.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (System.currentTimeMillis() >= touchEnableTime) {
                        canSkip = false;
                        dismiss(true);
                    }
                    return true;
                }
                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion clears canSkip, so a later close is not reported as a skip. When an
                // end image exists, it replaces the video and the close button moves beside it.
                canSkip = false;
                if(imageView != null) {
                    videoView.setVisibility(View.GONE);
                    muteButton.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    placeCloseButton(imageView, closeButton);
                } else {
                    placeCloseButton(videoView, closeButton);
                }
                // Shown on completion whatever closeDelay is, so a video with no skip time can
                // still be closed.
                closeButton.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Keeps the prepared player. getDuration gives milliseconds, which
                // startFinishTimer scales by the campaign send time.
                mediaPlayer = mp;
                startFinishTimer(mp.getDuration());
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (muted) {
                    unmute();
                } else {
                    mute();
                }
            }
        });

        if (closeDelay > 0) {
            // Total time and tick interval are equal, so only onFinish matters. For example,
            // closeDelay 5 gives a single 5000 ms wait.
            closeTimer = new CountDownTimer(closeDelay * 1000, closeDelay * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // After completion the end image may have replaced the video.
                    placeCloseButton(videoView.getVisibility() == View.VISIBLE ? videoView : imageView, closeButton);
                    closeButton.setVisibility(View.VISIBLE);
                }
            }.start();
        }

        // Reads the natural width and height of one video frame; null means the file could not be
        // read.
        videoRect = getVideoFrameBounds(path);
        if (videoRect != null) {
            // The returned rect is not needed here; the view's layout params now hold its size and
            // margins.
            positionViewInCenter(videoView, videoRect.width(), videoRect.height());
            placeMuteButton(videoView, muteButton);
        } else {
            dismiss(false);
        }
    }

    /**
     * Saves the current music-stream level before setting it to 0, so unmute can restore it. Flags
     * 0 change the level without showing system volume UI.
     */
    private void mute() {
        muted = true;
        if (muteButton != null) {
            VectorDrawableCompat soundOffDrawable = VectorDrawableCompat.create(MRGSAdvertisingActivity.this.getResources(),
                    R.drawable.ic_banner_sound_off, null);
            muteButton.setImageDrawable(soundOffDrawable);
        }

        if (audioManager != null) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * Puts a 30 dp square button just past the parent's right edge and one button height above its
     * top edge. At density 2 the button is 60 px; a parent with left 100, width 800 and top 200
     * gives a button left margin of 900 and a top margin of 140. The parent's params must be
     * FrameLayout params with margins, as positionViewInCenter sets them.
     */
    private void placeCloseButton(View parentView, View closeButton) {

        FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) parentView.getLayoutParams();
        DisplayMetrics metrics = MRGSAdvertisingActivity.this.getResources().getDisplayMetrics();
        final int buttonSize = (int) (30 * metrics.density);
        LayoutParams buttonParams = new LayoutParams(buttonSize, buttonSize);
        buttonParams.leftMargin = parentParams.width + parentParams.leftMargin;
        buttonParams.topMargin = parentParams.topMargin - buttonSize;
        // From Android P on, the button is also shifted by the display cutout's safe insets, once
        // per view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeButton.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    applyCutoutInsets(v, insets);
                    return insets;
                }
            });
        }

        MRGSLog.d("MRGSAdvertising buttonParasm : lmargin - " + buttonParams.leftMargin + " " + "tmargin - " + buttonParams
                .topMargin);

        closeButton.setLayoutParams(buttonParams);
    }

    /**
     * Mirrors placeCloseButton at the opposite corner: one 30 dp button to the left of the
     * parent's left edge and one button height above its top edge.
     */
    private void placeMuteButton(View parentView, View muteButton) {
        LayoutParams parentParams = (LayoutParams) parentView.getLayoutParams();
        DisplayMetrics metrics = MRGSAdvertisingActivity.this.getResources().getDisplayMetrics();
        final int muteSize = (int) (30 * metrics.density);
        LayoutParams buttonParams = new LayoutParams(muteSize, muteSize);
        buttonParams.leftMargin = parentParams.leftMargin - muteSize;
        buttonParams.topMargin = parentParams.topMargin - muteSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            muteButton.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    applyCutoutInsets(v, insets);
                    return insets;
                }
            });
        }

        muteButton.setLayoutParams(buttonParams);
    }

    /**
     * Scales the content so it fits the screen minus a 30 dp border on each side, keeping its
     * aspect ratio, and centres it. The content may be enlarged. For example, on a 1080x1920
     * screen at density 3 the border is 90 px; a 640x360 frame gives k = min(900/640, 1740/360) =
     * 1.40625, a 900x506 view, a left margin of 90 and a top margin of 707. Returns only the size,
     * at the origin. Callers must pass a width and height above 0.
     */
    private Rect positionViewInCenter(View view, float width, float height) {
        MRGSLog.d("MRGSAdvertising positionViewInCenterOfRootView : w - " + width + " h - " + height);
        FrameLayout rootLayout = findViewById(R.id.root_layout);
        Rect rootViewRect = getScreenRect();

        DisplayMetrics metrics = MRGSAdvertisingActivity.this.getResources().getDisplayMetrics();
        float additionalMargin = 30 * metrics.density;
        final float deviceGap = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 30, MRGSAdvertisingActivity.this.getResources().getDisplayMetrics());
        float gap = dpToPx(30, MRGSAdvertisingActivity.this);
        float rootWidth = rootViewRect.right - rootViewRect.left;
        float rootHeight = rootViewRect.bottom - rootViewRect.top;
        float k = Math.min((rootWidth - additionalMargin * 2) / width, (rootHeight - additionalMargin * 2) / height);

        int actualWidth = (int) (width * k);
        int actualHeight = (int) (height * k);
        Rect actualRect = new Rect(0, 0, actualWidth, actualHeight);
        LayoutParams frameParams = new LayoutParams(actualWidth, actualHeight);
        frameParams.leftMargin = (rootViewRect.right - actualWidth) / 2;
        frameParams.topMargin = (rootViewRect.bottom - actualHeight) / 2;

        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + frameParams.leftMargin + " " + "tmargin - " + frameParams
                .topMargin);

        view.setLayoutParams(frameParams);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    applyCutoutInsets(v, insets);
                    return insets;
                }
            });
        }
        return actualRect;
    }


    /**
     * Runs at most once. It enqueues a show request with the campaign ids, the clicked flag, the
     * payload and the advertising id (an empty string when none is available), then records the
     * campaign as shown. Callers are setupImage for static ads, the finish timer, and
     * sendCallbackAndFinish for videos.
     */
    private void sendStatistics(boolean clicked) {
        if (!transferSent) {
            transferSent = true;
            String advertisingID = IdfaValues.get(this).orElse("");
            MRGSTransferManager.enqueueRequest(
                    ShowCampaignRequest.create(campaign.getCampaignId(), campaign.getSubId(), clicked, payload, advertisingID));
            AdvertHistoryManager.getInstance().markShown(campaign);
        }
    }

    private void unmute() {
        muted = false;
        if (muteButton != null) {
            VectorDrawableCompat soundOnDrawable = VectorDrawableCompat.create(MRGSAdvertisingActivity.this.getResources(),
                    R.drawable.ic_banner_sound_on, null);
            muteButton.setImageDrawable(soundOnDrawable);
        }

        if (audioManager != null) {
            // Restores the level saved by readCurrentVolume or by the last mute.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
    }

    /**
     * Adds the cutout's left and top safe insets to the view margins. The Boolean tag marks a view
     * that has already been shifted, so repeated inset dispatches do not add the insets again.
     */
    private void applyCutoutInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            if (( Boolean ) v.getTag() == null) {
                LayoutParams params = ( LayoutParams ) v.getLayoutParams();
                params.leftMargin += insets.getDisplayCutout().getSafeInsetLeft();
                params.topMargin += insets.getDisplayCutout().getSafeInsetTop();
                v.setTag(true);
                v.setLayoutParams(params);
                v.requestLayout();
            }
        }
    }


    /**
     * A user dismissal, so the callback never reports the ad as uncompleted.
     */
    private void dismiss(boolean clicked) {
        sendCallbackAndFinish(clicked, false);
    }

    /**
     * The single exit used by dismiss and by onStop. It builds the result broadcast, sends the
     * video statistic if it is still pending, opens the click link, restores the volume,
     * broadcasts and finishes. The campaign must already have been parsed; onCreate's early-finish
     * paths make isFinishing true, so onStop does not reach this method then.
     */
    private void sendCallbackAndFinish(boolean clicked, boolean canceled) {
        Intent callbackIntent = new Intent("games.my.mrgs.advertising.callback");
        if (!StringUtils.isEmpty(payload)) {
            callbackIntent.putExtra("games.my.mrgs.advertising.callback.payload", payload);
        }
        callbackIntent.putExtra("games.my.mrgs.advertising.callback.clicked", clicked);
        // skipped is true only when the user did not click while canSkip was still set. For
        // example, closing a video before it ends gives clicked false, canSkip true, so skipped is
        // true. After completion, or for any image ad, it is false.
        callbackIntent.putExtra("games.my.mrgs.advertising.callback.skipped", !clicked && canSkip);
        callbackIntent.putExtra("games.my.mrgs.advertising.callback.uncompleted", canceled);
        callbackIntent.putExtra("campaign_id", campaign.getCampaignId());

        if (isVideo) {
            // Sends the video statistic if the finish timer has not already done so;
            // sendStatistics ignores a second call.
            sendStatistics(canSkip);
        }

        // Opens the campaign link only for a click and only when the campaign has a link.
        if (clicked && clickUrl != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
        }

        // Restores the music stream volume saved at mute. Without this, a muted ad would leave the
        // device's music stream at 0. An unmuted ad keeps the level the user has now.
        if (muted) {
            unmute();
        }

        // Delivered only to receivers registered with LocalBroadcastManager in this process for
        // the callback action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(callbackIntent);

        finish();
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline. For example, 30 dp at 480 dpi gives 90 px.
     */
    private static float dpToPx(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / ( float ) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Decodes at full resolution. Returns null when the path is null, the file does not exist,
     * reading fails or the data cannot be decoded.
     */
    private Bitmap loadBitmapFile(String contentPath) {
        Bitmap result = null;
        if (contentPath != null) {
            File bitmapFile = new File(contentPath);
            if (bitmapFile.exists()) {
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(bitmapFile))) {
                    result = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists");
            }
        }
        return result;
    }

    /**
     * inJustDecodeBounds reads only the header dimensions, without allocating pixels. A missing
     * file or an exception gives an empty rect, and an undecodable file gives a non-positive size;
     * setupImage rejects both.
     */
    private Rect readImageBounds(String contentPath) {
        if (contentPath != null) {
            File bitmapFile = new File(contentPath);
            if (bitmapFile.exists()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(contentPath, options);
                    int height = options.outHeight;
                    int width = options.outWidth;
                    return new Rect(0, 0, width, height);
                } catch (Throwable t) {
                    // bounds stay empty
                }
            }
        }
        return new Rect(0, 0, 0, 0);
    }

    /**
     * Full display size in pixels, used as the area the content is centred in.
     */
    private Rect getScreenRect() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        Rect rect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        MRGSLog.d("MRGSAdvertising root rect size: w - " + metrics.widthPixels + " h - " + metrics.heightPixels);
        return rect;
    }

    /**
     * inSampleSize shrinks the decoded image; for example, 2 gives half the width and half the
     * height, a quarter of the pixels. Any Throwable, out-of-memory included, results in null.
     */
    private Bitmap decodeSampledBitmap(String contentPath, int sampleSize) {
        Bitmap image = null;
        if (contentPath != null) {
            File bitmapFile = new File(contentPath);
            if (bitmapFile.exists()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        options.inPurgeable = true;
                    }

                    image = BitmapFactory.decodeFile(contentPath, options);
                } catch (Throwable t) {
                    // decoding failed, no bitmap
                }
            }
        }
        return image;
    }

    /**
     * Decodes one frame with MediaMetadataRetriever and reports its size. Any failure, or a null
     * frame, returns null.
     */
    private Rect getVideoFrameBounds(final String path) {
        Rect videoRect = null;
        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(path);
            Bitmap frame = metaRetriever.getFrameAtTime();
            metaRetriever.release();
            if (frame != null) {
                int width = frame.getWidth();
                int height = frame.getHeight();
                videoRect = new Rect(0, 0, width, height);
            }

        } catch (Throwable t) {
            // video frame is not available
        }
        return videoRect;
    }

    /**
     * Runs before setupVideo, so savedVolume holds the current level even if unmute is called
     * before any mute.
     */
    private void readCurrentVolume() {
        audioManager = ( AudioManager ) this.getSystemService(Context.AUDIO_SERVICE);
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * Any tap on the image counts as a click at once, with no click-delay check. When the bounds
     * are positive, the view is sized to fit and a sample size is computed for the target size.
     * With enough heap and a sample size below 2, the image is decoded in full and scaled exactly;
     * otherwise it is decoded subsampled. The bitmap gets 10 dp rounded corners. An out-of-memory
     * error or invalid bounds records a metric for the campaign.
     */
    private void setupImage(String contentPath) {
        imageView = findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });
        imageRect = readImageBounds(contentPath);
        if (imageRect.width() > 0 && imageRect.height() > 0) {
            Rect actualRect = positionViewInCenter(imageView, imageRect.width(), imageRect.height());
            final Runtime runtime = Runtime.getRuntime();
            final long maxMemory = runtime.maxMemory();
            Bitmap bitmap = null;
            try {
                int sampleSize = ( int ) BitmapUtils
                        .calculateSampleSize(imageRect.width(), imageRect.height(), actualRect.width(), actualRect
                                .height());

                // 17000000L * 4 is a 68,000,000-byte heap limit. Below it, or when the image is at
                // least twice the target size, the cheaper subsampled decode is used.
                if (maxMemory >= 17000000L * 4 && sampleSize < 2) {
                    bitmap = loadBitmapFile(contentPath);
                    if (bitmap != null) {
                        bitmap = BitmapUtils.scaleBitmap(bitmap, actualRect.width(), actualRect.height()).orElse(null);
                    }
                } else {
                    bitmap = decodeSampledBitmap(contentPath, sampleSize);
                }
                if (bitmap != null) {
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory
                            .create(MRGSAdvertisingActivity.this.getResources(), bitmap);
                    DisplayMetrics metrics = MRGSAdvertisingActivity.this.getResources().getDisplayMetrics();
                    float cornerRadius = 10 * metrics.density;
                    roundedBitmapDrawable.setCornerRadius(cornerRadius);
                    imageView.setImageDrawable(roundedBitmapDrawable);
                    // Static ads count as shown once the image is displayed; a video's end image
                    // leaves the statistic to the finish timer or to the close.
                    if (!isVideo) {
                        sendStatistics(false);
                    }
                }
            } catch (OutOfMemoryError ignored) {
                System.gc();
                AdvertisingMetrics.addMetricMinus10(campaign.getCampaignId());
            }
        } else {
            AdvertisingMetrics.addMetricMinus10(campaign.getCampaignId());
            MRGSLog.error("MRGSAdvertising: bitmap is null!!! " + contentPath);
        }
    }

    /**
     * Fires sendStatistics(false) after the play duration times the campaign send time, truncated
     * to int milliseconds. For example, a send time of 1 fires at the full length, 30000 ms for a
     * 30-second clip. A send time of 0 or less starts no timer, so the statistic then goes out on
     * close.
     */
    private void startFinishTimer(int duration) {
        if (campaign.getSendTime() > 0) {
            int timeToSend = ( int ) (duration * campaign.getSendTime());
            finishTimer = new CountDownTimer(timeToSend, timeToSend) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // only the final tick matters
                }

                @Override
                public void onFinish() {
                    sendStatistics(false);
                }
            }.start();
        }
    }

    /**
     * Locks the activity to its current orientation. A landscape configuration at rotation 0 or
     * 180, or a portrait one at 90 or 270, means the device's natural orientation is landscape, so
     * the first mapping applies. For example, a phone held at ROTATION_90 is landscape and gets
     * LANDSCAPE from the second mapping, while a landscape-natural tablet at ROTATION_90 gets
     * REVERSE_PORTRAIT.
     */
    public void updateOrientation() {
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // orientation is not locked on Android 8.0
            return;
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        int rotation = wm.getDefaultDisplay().getRotation();

        if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || (config.orientation ==
                Configuration.ORIENTATION_PORTRAIT &&
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }
    }

    /**
     * Back closes the ad only once the close button is visible; before that it is ignored.
     */
    @Override
    public void onBackPressed() {
        if (closeButton.getVisibility() == View.VISIBLE) {
            dismiss(false);
        }
    }

    /**
     * Because Android 8.0 skips the orientation lock, this re-centres the views and re-places the
     * buttons for the rotated screen size there. Other versions rely on the lock.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // on Android 8.0 recalculate view positions after rotation
            if (videoView != null) {
                Rect actualRect = positionViewInCenter(videoView, videoRect.width(), videoRect.height());
                placeMuteButton(videoView, muteButton);
                if(videoView.getVisibility() == View.VISIBLE) {
                    placeCloseButton(videoView, closeButton);
                }
            }
            if (imageView != null) {
                Rect actualRect = positionViewInCenter(imageView, imageRect.width(), imageRect.height());
                if(imageView.getVisibility() == View.VISIBLE) {
                    placeCloseButton(imageView, closeButton);
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features and flags are set before setContentView, which Android requires for
        // requestWindowFeature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        updateOrientation();

        // This check comes after the window setup, so even a rejected launch finishes without a
        // title bar.
        if (!launchAllowed) {
            finish();
            return;
        }

        launchAllowed = false;


        Intent intent = getIntent();
        String campaignJson = intent.getStringExtra("campaign");
        if (campaignJson == null) {
            MRGSLog.vp("MRGSAdvertisingActivity can not extract campaign");
            finish();
            return;
        }
        campaign = MRGSAdvertisingCampaign.fromMap(MRGSJson.mapWithString(campaignJson));
        payload = intent.getStringExtra("payload");

        clickUrl = campaign.getLink();
        closeDelay = campaign.getSkipTime();
        int clickDelay = campaign.getClickTime();
        // For example, a click time of 2 lets taps on the video act 2000 ms after creation.
        touchEnableTime = System.currentTimeMillis() + clickDelay * 1000;
        transferSent = false;
        // launch does not add this extra, so the immersive flags apply only when an intent carries
        // it. From KitKat on, IMMERSIVE is added to the same hide flags.
        if (intent.getBooleanExtra("fullscreen", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().setSystemUiVisibility(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
        // A null path means the campaign has no image to show.
        String contentPath = CampaignPaths.getSuitableImagePath(campaign, CampaignPaths.getCacheRoot(this));
        noContent = contentPath == null;
        String videoPath;
        isVideo = intent.getBooleanExtra("video", false);
        if (isVideo) {
            canSkip = true;
            videoPath = CampaignPaths.getVideoPath(campaign, CampaignPaths.getCacheRoot(this));
            MRGSLog.vp("MRGSAdvertising show video campaign id: " + campaign.getCampaignId() + " " +
                    "content at path: " + contentPath +
                    " " +
                    "video path: " + videoPath);

            setContentView(R.layout.video_activity);

            // Captures the volume before setupVideo wires the mute button.
            readCurrentVolume();

            setupVideo(videoPath);

            // The end image is prepared now but kept hidden; the completion listener reveals it.
            if (!noContent) {
                setupImage(contentPath);
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            }

        } else {
            MRGSLog.vp("MRGSAdvertising show static campaign id: " + campaign.getCampaignId() + " " +
                    "content at path: " + contentPath);
            setContentView(R.layout.image_activity);
            setupImage(contentPath);
        }

        // Set up after the content views, because its position is taken from the video or image
        // view's layout params. For video it stays hidden until the close-delay timer or
        // completion shows it.
        closeButton = findViewById(R.id.close_button);
        VectorDrawableCompat closeDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setImageDrawable(closeDrawable);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(false);
            }
        });

        if (isVideo) {
            placeCloseButton(videoView, closeButton);
            closeButton.setVisibility(View.GONE);
        } else {
            placeCloseButton(imageView, closeButton);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a pending timer from placing buttons or sending statistics for a
        // destroyed activity.
        if (closeTimer != null) {
            closeTimer.cancel();
        }
        if (finishTimer != null) {
            finishTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // Saves the position before pausing, so onResume can continue from the same point.
            videoPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            // A position of 0 needs no seek; start() alone also begins the first playback.
            if(videoPosition != 0) {
                videoView.seekTo(videoPosition);
            }
            videoView.start();
        }
    }

    @Override
    protected void onStop() {
        // After this, getIntent returns an empty intent without the campaign extras.
        setIntent(new Intent());

        // Being stopped without finishing, for example when the user leaves the app, closes the ad
        // as uncompleted and not clicked. When the stop follows a dismissal, isFinishing is
        // already true, so no second broadcast is sent.
        if (!isFinishing()) {
            sendCallbackAndFinish(false, true);
        }

        super.onStop();
    }
}
