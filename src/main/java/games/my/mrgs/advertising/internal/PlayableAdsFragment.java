/*
 * Full-screen dialog fragment that shows an HTML5 playable ad in a WebView, with an image overlay,
 * a loading spinner and a close button ringed by a countdown progress. A PlayableAdsController
 * built in onCreate from the fragment arguments drives it. The fragment passes back presses, close
 * clicks and pause/resume to the controller, and the controller calls the public show, hide and
 * set methods. The view fields are assigned only in onCreateView, so those methods must not run
 * before it. System bars are hidden again on each window focus change. On Android P and later, the
 * close controls are moved once to clear a display cutout.
 */
package games.my.mrgs.advertising.internal;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.display.PlayableAdsController;

public class PlayableAdsFragment extends AdvertisingFragment {
    private static final FrameLayout.LayoutParams WEBVIEW_RESIZED_LAYOUT = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);

    private PlayableAdsController presenter;

    private WebView webView;
    private ImageView imageView;
    private TextView closeButton;
    private ProgressBar progressBar;
    private ProgressBar closeProgress;

    public WebView getWebView() {
        return webView;
    }

    /**
     * INVISIBLE keeps the button's layout space, unlike GONE, which the image and the spinner use.
     */
    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    public void hideImage() {
        imageView.setVisibility(View.GONE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Switches to the final close appearance: the countdown text is cleared and the progress ring
     * hidden.
     */
    public void showBannerClose() {
        VectorDrawableCompat icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setText("");
        closeButton.setBackground(icon);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Countdown appearance: back icon with the progress ring shown. The button text is left as it
     * is.
     */
    public void showCloseBack() {
        VectorDrawableCompat icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_close_back, null);
        closeButton.setBackground(icon);
        closeProgress.setVisibility(View.VISIBLE);
    }

    public void setCloseProgress(int progress) {
        closeProgress.setProgress(progress);
    }

    public void setCloseText(String text) {
        closeButton.setText(text);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The controller is created before any view exists, so onCreateView can already call
        // setupWebView on it.
        presenter = new PlayableAdsController(this, args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses go to the controller instead of closing the dialog directly.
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
        View root = inflateLayout(inflater, container);
        // This must come after inflateLayout, which assigns and configures the WebView the
        // controller works with.
        presenter.setupWebView();

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Timers are stopped on pause and started again on resume, so the countdown does not run
        // while the fragment is not in the foreground.
        presenter.cancelTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.startTimers();
    }

    @SuppressWarnings("deprecation")
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // These flags hide the navigation and status bars and let the content lay out under
            // them. On KitKat and later, the sticky immersive flag makes swiped-in bars reappear
            // only briefly.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            getDialog().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    private void setupCloseButton(TextView closeButton, ProgressBar closeProgress) {
        // The button starts in its countdown appearance.
        showCloseBack();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The controller decides whether closing is allowed yet.
                presenter.closeIfFinished();
            }
        });
        // Display cutout insets exist only from Android P.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeButton.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    applyCutoutInsets(view, insets);
                    return insets;
                }
            });
            closeProgress.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    applyCutoutInsets(view, insets);
                    return insets;
                }
            });
        }
    }

    private View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        View playableAds = inflater.inflate(R.layout.playable_ads, parent, false);
        webView = playableAds.findViewById(R.id.webview);
        imageView = playableAds.findViewById(R.id.image);
        closeButton = playableAds.findViewById(R.id.close_button);
        progressBar = playableAds.findViewById(R.id.progress_bar);
        closeProgress = playableAds.findViewById(R.id.close_progress);

        configureWebView(webView);
        setupCloseButton(closeButton, closeProgress);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // System bars can come back, for example after a swipe, so they are hidden again on
            // every focus change.
            playableAds.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    hideSystemUi();
                }
            });
        }

        return playableAds;
    }

    private void configureWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        // A minimum size of 1 lets the ad's text render at its authored size instead of being
        // enlarged.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        webView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    public void loadUrl(String url) {
        webView.loadUrl("file://" + url);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void showImage(Drawable img) {
        imageView.setImageDrawable(img);
        imageView.setVisibility(View.VISIBLE);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void applyCutoutInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            // The tag marks a view as already shifted. Insets can be dispatched many times, and
            // without this check the margins would grow on each pass.
            if (view.getTag() == null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                // Only the right and top margins are increased by the cutout's safe insets.
                params.rightMargin += insets.getDisplayCutout().getSafeInsetRight();
                params.topMargin += insets.getDisplayCutout().getSafeInsetTop();
                view.setTag(Boolean.TRUE); // Margins for this view have been updated
                view.setLayoutParams(params);
                view.requestLayout();
                insets.consumeDisplayCutout();
            }
        }
    }
}
