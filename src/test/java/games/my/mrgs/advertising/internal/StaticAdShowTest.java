/*
 * Runs one static ad from load to close against the SdkHost test server under Robolectric. The ad
 * is loaded and shown with a payload, and the test waits for the StaticAdsController fragment's
 * image before checking the show request. It then taps through to the store link, closes the ad
 * and checks that the cache, the history and canShowContent were updated. Alongside it, a second
 * advert from createMRGSAdvertising(true) is asked to show with nothing loaded, and its delegate's
 * event list must still be empty at the end. The window-focus dispatch has to come before any tap
 * on the container or the close button.
 */
package games.my.mrgs.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.advertising.R;
import games.my.mrgs.testing.SdkHost;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StaticAdShowTest {

    @Test
    public void staticAdShowsOpensLinkOnTapAndCloses() {
        final SdkHost host = new SdkHost().start();
        final Activity activity = SdkHost.startActivity().get();
        final ShowTestSupport support = new ShowTestSupport();
        final MRGSAdvert advert = MRGSAdvertisingFactory.getMRGSAdvertising();
        // Loading has to finish before canShowContent is checked, because only a loaded campaign
        // makes it true.
        support.load(advert);
        assertTrue(advert.canShowContent());
        // A second slot asked to show with nothing loaded gets no finish from this one.
        final ShowTestSupport idle = new ShowTestSupport();
        final MRGSAdvert idleAdvert = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        idleAdvert.setShowDelegate(idle);
        idleAdvert.showContent();

        // The time is taken before showContent, so the elapsed-time check after the first opened
        // link measures from before the ad appeared.
        final long shownAt = System.currentTimeMillis();
        advert.showContent("payload");
        StaticAdsFragment fragment = ShowTestSupport.awaitFragment(activity, "StaticAdsController");
        final ImageView image = fragment.getView().findViewById(R.id.image);
        // The drawable is set asynchronously, so this polls for up to 10 s instead of checking
        // once.
        SdkHost.await("image set", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        // The image is scaled into the dialog's laid-out size.
        final View container = fragment.getView().findViewById(R.id.image_container);
        assertTrue(container.getLayoutParams().width > 0 && container.getLayoutParams().height > 0);
        // awaitRequest blocks until the server has seen the show action, and lastAction then
        // returns the parameters of that request as a map.
        host.awaitRequest("action=iuas_show_campaign");
        Map<String, String> show = ShowTestSupport.lastAction(host, "iuas_show_campaign");
        assertEquals("1001", show.get("campaign_id"));
        assertEquals("payload", show.get("payload"));

        // The click and close listeners come with the dialog window's focus.
        ReflectionHelpers.callInstanceMethod(fragment.getView().getViewTreeObserver(), "dispatchOnWindowFocusChange",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // getNextStartedActivity hands out started intents one at a time, in order, and returns
        // null once none are left.
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] opened = new Intent[1];
        // Taps before click_time open nothing; the first one after it opens the link.
        SdkHost.await("link opened", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                container.performClick();
                opened[0] = app.getNextStartedActivity();
                return opened[0] != null;
            }
        });
        // The first tap that opened the link came at least 1000 ms after the show.
        assertTrue(System.currentTimeMillis() - shownAt >= 1000);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // The link is the server's base URL plus /store/ and the campaign id, 1001.
        assertEquals(host.server.getBaseUrl() + "/store/1001", opened[0].getDataString());
        container.performClick();
        // A second tap after the link opened starts nothing more.
        assertNull(app.getNextStartedActivity());
        host.awaitRequest("action=iuas_click_campaign");
        assertEquals("1001", ShowTestSupport.lastAction(host, "iuas_click_campaign").get("campaign_id"));

        // The close tap must lead to a "finished false" event on the delegate before the fragment
        // is found removed.
        fragment.getView().findViewById(R.id.close_button).performClick();
        support.awaitEvent("finished false");
        assertFalse(fragment.isAdded());
        // Closing deletes the campaign's cache directory, named by its id under the cache root.
        assertFalse(new File(CampaignPaths.getCacheRoot(RuntimeEnvironment.getApplication()), "1001").exists());
        assertTrue(ShowTestSupport.inHistory("1001"));
        // With the one loaded campaign shown and closed, there is nothing left to show.
        assertFalse(advert.canShowContent());
        assertTrue(idle.events.isEmpty());
    }
}
