/*
 * Loads the "playable" campaign through the default handler, shows it and drives its page by hand
 * through the WebView shadow. The test checks that the unpacked index.html is loaded and the close
 * button is visible. It checks that the FbPlayableAd and mraid bridges open links with a single
 * click request, and that close does nothing until the countdown ends. Finally it checks that
 * finishing sends one show request and deletes the campaign folder.
 */
package games.my.mrgs.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.advertising.R;
import games.my.mrgs.testing.SdkHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayableAdShowTest {

    @Test
    public void playableAdLoadsPageOpensLinkFromBridgeAndCloses() throws Exception {
        final SdkHost host = new SdkHost().start();
        host.server.setCampaign("playable");
        final ActivityController<Activity> controller = SdkHost.startActivity();
        final Activity activity = controller.get();
        final ShowTestSupport support = new ShowTestSupport();
        final MRGSAdvert advert = MRGSAdvertisingFactory.getMRGSAdvertising();
        support.load(advert);
        // Campaign 1003's zip and its unpacked files sit in a folder named after the id under the
        // cache root.
        final File dir = new File(CampaignPaths.getCacheRoot(RuntimeEnvironment.getApplication()), "1003");
        final File index = new File(dir, "index.html");
        assertTrue(new File(dir, "playable.zip").isFile());
        // The page must contain the bridge call that the test later invokes directly.
        assertTrue(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).contains("FbPlayableAd.openStoreUrl()"));

        advert.showContent("payload");
        PlayableAdsFragment fragment = ShowTestSupport.awaitFragment(activity, "PlayableAdsController");
        WebView webView = fragment.getView().findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        assertEquals("file://" + index.getAbsolutePath(), page.getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand for the
        // fragment to react as it would after a real load.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        final View close = fragment.getView().findViewById(R.id.close_button);
        assertEquals(View.VISIBLE, close.getVisibility());

        // The page's button calls FbPlayableAd.openStoreUrl().
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Calls the bridge method by reflection, as the page's JavaScript would; the store link is
        // built from the server's base URL and the campaign id.
        ReflectionHelpers.callInstanceMethod(page.getJavascriptInterface("FbPlayableAd"), "openStoreUrl");
        Intent opened = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(host.server.getBaseUrl() + "/store/1003", opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        host.awaitRequest("action=iuas_click_campaign");

        // Back from the store: mraid.open(url) opens the given link, and no second click is sent.
        controller.pause().resume();
        ReflectionHelpers.callInstanceMethod(page.getJavascriptInterface("mraid"), "open",
                ReflectionHelpers.ClassParameter.from(String.class, "https://example.com/offer"));
        assertEquals("https://example.com/offer", app.getNextStartedActivity().getDataString());
        ReflectionHelpers.callInstanceMethod(page.getJavascriptInterface("mraid"), "open",
                ReflectionHelpers.ClassParameter.from(String.class, "https://example.com/again"));
        // getNextStartedActivity is null, so a repeated open within the same show starts no
        // activity.
        assertNull(app.getNextStartedActivity());

        // Close works once the countdown (skip_time 10 s) is over.
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click before the countdown ends leaves the fragment attached.
        assertTrue(fragment.isAdded());
        // Advancing the looper by 11 s passes the 10 s skip_time, after which the same click
        // closes the ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        close.performClick();
        support.awaitEvent("finished false");
        assertFalse(fragment.isAdded());
        host.awaitRequest("action=iuas_show_campaign");
        assertEquals(1, host.countRequests("action=iuas_click_campaign"));
        assertEquals(1, host.countRequests("action=iuas_show_campaign"));
        // Closing removes the campaign's cache folder, including the zip and the unpacked page.
        assertFalse(dir.exists());
    }
}
