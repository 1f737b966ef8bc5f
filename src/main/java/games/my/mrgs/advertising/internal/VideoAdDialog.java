/*
 * Shows a full-screen video ad in a dialog fragment and later an image, sending every user and
 * player event to a VideoAdsController. The controller is built in onCreate with this fragment and
 * its arguments, and the public show/set/hide methods change only views. The view fields are
 * filled in onCreateView, which then calls restoreViews, so those methods need onCreateView to
 * have run first. Pause, resume and back-press are passed on to the same controller.
 */
package games.my.mrgs.advertising.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.display.VideoAdsController;

public class VideoAdDialog extends AdvertisingFragment {
    /**
     * Assigned only in buildView, so these are null until onCreateView runs.
     */
    private VideoView videoView;
    private ImageView imageView;
    private TextView closeButton;
    private ProgressBar closeProgress;
    private ImageButton muteButton;
    private ProgressBar progressBar;

    /**
     * Created in onCreate, before onCreateDialog and onCreateView, whose listeners call it.
     */
    private VideoAdsController presenter;

    private void updateSystemUi() {
        // Returns early because the immersive layout flags below need API 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }
        // The LAYOUT_* flags let content draw under the status and navigation bars, and the
        // HIDE_NAVIGATION and FULLSCREEN flags then hide those bars.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive (API 19+) makes bars that were swiped into view hide again by
            // themselves.
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // getDialog() is only non-null while the dialog exists; this runs from the focus listener
        // installed in buildView.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    private void setupCloseButton(@NonNull final TextView closeButton, @NonNull ProgressBar progressBar) {
        // Uses the closeButton and closeProgress fields rather than the parameters, so buildView
        // must assign the fields before calling this.
        showBackIcon();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller decides whether closing is allowed yet; a tap before then does
                // nothing here.
                presenter.closeIfFinished();
            }
        });

        // Display cutout insets only exist from API 28, so older devices keep the layout margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeButton.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    applyCutoutInsets(v, insets);
                    return insets;
                }
            });

            progressBar.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    applyCutoutInsets(v, insets);
                    return insets;
                }
            });
        }

    }

    private void setupImageClick(@NonNull final ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onStoreClick();
            }
        });
    }

    private void setupMuteButton(@NonNull final ImageButton muteButton) {
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.toggleMute();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            muteButton.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    applyCutoutInsets(v, insets);
                    return insets;
                }
            });
        }
    }

    /**
     * Returning true on ACTION_DOWN consumes the touch, so a single press opens the store once;
     * other actions return false.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupVideo(@NonNull final VideoView videoView) {
        videoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    presenter.openStoreIfPending();
                    return true;
                }
                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer m) {
                presenter.onPlayerStopped(m);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                presenter.onPlayerPrepared(mp);
            }
        });
    }

    /**
     * The six findViewById calls must come before the setup calls, because setupCloseButton reads
     * closeButton and closeProgress through showBackIcon.
     */
    private View buildView(LayoutInflater inflater, ViewGroup container) {
        final View rootView = inflater.inflate(R.layout.video_ads, container, false);
        videoView = rootView.findViewById(R.id.video);
        imageView = rootView.findViewById(R.id.image);
        closeButton = rootView.findViewById(R.id.close_button);
        progressBar = rootView.findViewById(R.id.progress_bar);
        closeProgress = rootView.findViewById(R.id.close_progress);
        muteButton = rootView.findViewById(R.id.mute_button);

        setupVideo(videoView);
        setupImageClick(imageView);
        // closeProgress is the ring drawn with the close button, so it gets the cutout listener;
        // the progressBar field gets none.
        setupCloseButton(closeButton, closeProgress);
        setupMuteButton(muteButton);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Focus changes can bring the system bars back, so the flags are applied again on each
            // change.
            rootView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    updateSystemUi();
                }
            });
        }

        return rootView;
    }

    /**
     * A view's tag serves as an "already shifted" mark, so later inset dispatches don't add the
     * cutout margins a second time. Example: a cutout with safe left 80 and right 0 adds 80 to
     * leftMargin and to rightMargin on the first call only.
     */
    private void applyCutoutInsets(@NonNull final View view, @NonNull WindowInsets insets) {
        final Boolean alreadyApplied = (Boolean) view.getTag();
        if (alreadyApplied != null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            // The cast needs the view's parent to be a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Horizontal cutout insets are added to both side margins,
            // since the side of the cutout is not checked.
            params.leftMargin += insets.getDisplayCutout().getSafeInsetLeft() + insets.getDisplayCutout().getSafeInsetRight();
            params.rightMargin += insets.getDisplayCutout().getSafeInsetRight() + insets.getDisplayCutout().getSafeInsetLeft() ;
            params.topMargin += insets.getDisplayCutout().getSafeInsetTop();
            params.bottomMargin += insets.getDisplayCutout().getSafeInsetBottom();
            view.setTag(true);
            view.setLayoutParams(params);
            view.requestLayout();
            insets.consumeDisplayCutout();
        }
    }

    /**
     * Fades the video to transparent over 20 ms, then sets it GONE so it no longer takes layout
     * space or touches.
     */
    public void fadeOutVideo() {
        videoView.animate()
                .alpha(0f)
                .setDuration(20L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        videoView.setVisibility(View.GONE);
                    }
                });
    }

    public void hideMuteButton() {
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        muteButton.setVisibility(View.INVISIBLE);
    }

    public void setCloseProgress(int value) {
        closeProgress.setProgress(value);
    }

    public void setCloseText(final String text) {
        closeButton.setText(text);
    }

    public void setImage(final Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setVideoPath(final String path) {
        videoView.setVideoPath(path);
    }

    /**
     * Back-icon state: the progress ring is visible around the close button; showCloseIcon
     * switches to the final state.
     */
    public void showBackIcon() {
        final Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_close_back, null);
        closeButton.setBackground(drawable);
        closeProgress.setVisibility(View.VISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void showCloseIcon() {
        final Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        // Clears any countdown text from setCloseText so it doesn't draw over the close icon.
        closeButton.setText("");
        closeButton.setBackground(drawable);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    public void showImage() {
        imageView.setVisibility(View.VISIBLE);
    }

    public void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
    }

    public void showSoundOffIcon() {
        final Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_off, null);
        muteButton.setImageDrawable(drawable);
    }

    public void showSoundOnIcon() {
        final Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
        // An ad closed while its dialog is created has no views yet.
        if (muteButton != null) {
            muteButton.setImageDrawable(drawable);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null when the fragment was created without arguments; the controller receives it
        // unchanged.
        final Bundle arguments = getArguments();
        presenter = new VideoAdsController(this, arguments);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses go to the controller instead of the default Dialog behavior of dismissing.
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                presenter.onBackPressed();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View rootView = buildView(inflater, container);
        // Runs after buildView so the controller can push its current state into the newly created
        // views.
        presenter.restoreViews();
        return rootView;
    }

    @Override
    public void onPause() {
        // The controller is paused before the fragment's own pause handling and resumed before the
        // fragment's resume handling.
        presenter.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        presenter.onResume();

        super.onResume();
    }
}
