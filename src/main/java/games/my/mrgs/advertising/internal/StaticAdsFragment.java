/*
 * Translucent dialog fragment that shows a static image ad scaled to fit, with a close button and
 * a loading spinner. A StaticAdsController built in onCreate from the fragment arguments receives
 * back presses, close clicks and image taps, and calls back into setImage, layoutImage and
 * showCloseButton. On KitKat and later, immersive mode and the click listeners are set up again on
 * each window focus change; on older versions they are set up once during inflation. layoutImage
 * sizes the image container so it keeps the image's aspect ratio inside the root layout's measured
 * size. On Android P and later, the container is moved once to clear a display cutout.
 */
package games.my.mrgs.advertising.internal;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.display.StaticAdsController;

public class StaticAdsFragment extends AdvertisingFragment {
    private StaticAdsController presenter;

    private FrameLayout rootLayout;
    private FrameLayout imageContainer;
    private ImageButton closeButton;
    private ImageView imageView;
    private ProgressBar progressBar;

    /**
     * Reads the default display's full pixel size and logs it.
     */
    private Rect getScreenRect() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        Rect r = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);

        MRGSLog.d("MRGSAdvertising root rect size: w - " + metrics.widthPixels + " h - " + metrics.heightPixels);

        return r;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The controller exists before the view, so onCreateView can ask it to show the image.
        presenter = new StaticAdsController(this, args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses go to the controller instead of closing the dialog directly.
        return new Dialog(getActivity(), R.style.TranslucentTheme) {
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
        // Must follow inflateLayout, because the controller may call setImage or layoutImage,
        // which use the view fields.
        presenter.showImageIfAttached();
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.markReady();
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

    private void setupCloseButton() {
        // The icon is set before the listener, so the button never shows without its image.
        setCloseIcon();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.close();
            }
        });
    }

    private void setupImageContainer() {
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The controller decides whether a tap on the image opens the store at this point.
                presenter.openStoreIfExpired();
            }
        });

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            imageContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    applyCutoutInsets(view, insets);
                    return insets;
                }
            });
        }
    }

    private View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        rootLayout =  (FrameLayout)inflater.inflate(R.layout.static_ads, parent, false);
        imageContainer = rootLayout.findViewById(R.id.image_container);
        imageView = rootLayout.findViewById(R.id.image);
        closeButton = rootLayout.findViewById(R.id.close_button);
        progressBar = rootLayout.findViewById(R.id.progress_bar);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Setting a click or insets listener again replaces the previous one, so running this
            // setup on every focus change does not pile up handlers.
            rootLayout.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    hideSystemUi();
                    setupCloseButton();
                    setupImageContainer();
                }
            });
        } else {
            // Without the focus listener, the listeners are set up once here.
            setupCloseButton();
            setupImageContainer();
        }

        return rootLayout;
    }

    public void setImage(Drawable img) {
        imageView.setImageDrawable(img);
    }

    public void setCloseIcon() {
        VectorDrawableCompat icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setBackground(icon);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Width and height are the image's size and must be positive. The root layout must already be
     * measured, because measured bounds of 0 give a scale of 0 and a zero-sized container.
     * Example: bounds 1080x1920 and image 800x600 give ratios 1.35 and 3.2, so the scale is 1.35.
     * That makes the container 1080x810 with left margin 0 and top margin (1920-810)/2 = 555.
     */
    public void layoutImage(float width, float height) {
        MRGSLog.d("MRGSAdvertising StaticAdsFragment : w - " + width + " h - " + height);

        getScreenRect();
        int boundsWidth = rootLayout.getMeasuredWidth();
        int boundsHeight = rootLayout.getMeasuredHeight();

        float scaleRatio = Math.min(boundsWidth / width, boundsHeight / height);
        int scaledWidth = (int)(width * scaleRatio);
        int scaledHeight = (int)(height * scaleRatio);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);

        // Margins already on the container, including any cutout offsets applied before, are
        // carried over onto the new params so they are not lost.
        FrameLayout.LayoutParams defaultParams = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();

        frameParams.leftMargin = (boundsWidth - scaledWidth) / 2;
        frameParams.topMargin = (boundsHeight - scaledHeight) / 2;

        frameParams.leftMargin += defaultParams.leftMargin;
        frameParams.topMargin += defaultParams.topMargin;
        frameParams.rightMargin += defaultParams.rightMargin;
        frameParams.bottomMargin += defaultParams.bottomMargin;

        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + frameParams.leftMargin + " tmargin - " + frameParams.topMargin);

        imageContainer.setLayoutParams(frameParams);
        imageContainer.requestLayout();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The listener is set again on the container with its new params. The tag it already
            // carries stops the cutout shift from being applied twice.
            imageContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    applyCutoutInsets(view, insets);
                    return insets;
                }
            });
        }
    }

    private void applyCutoutInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            // The tag marks a view as already shifted. Repeated inset dispatches would otherwise
            // keep adding to the margins.
            if (view.getTag() == null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                // Each side margin grows by both side insets, which keeps the container centred.
                // For example, a left inset of 80 and a right inset of 0 add 80 to both the left
                // and right margins.
                params.leftMargin += insets.getDisplayCutout().getSafeInsetLeft() + insets.getDisplayCutout().getSafeInsetRight();
                params.rightMargin += insets.getDisplayCutout().getSafeInsetRight() + insets.getDisplayCutout().getSafeInsetLeft();
                params.topMargin += insets.getDisplayCutout().getSafeInsetTop();
                params.bottomMargin += insets.getDisplayCutout().getSafeInsetBottom();
                view.setTag(Boolean.TRUE); // Margins for this view have been updated
                view.setLayoutParams(params);
                view.requestLayout();
                insets.consumeDisplayCutout();
            }
        }
    }

}
