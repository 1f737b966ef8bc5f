/*
 * Loads a static and a video campaign, then opens MRGSAdvertisingActivity for each one and for an
 * intent built by hand. A local broadcast receiver collects the callbacks the activity sends on
 * close, while awaitShow polls the server's iuas_show_campaign requests. The image case checks the
 * drawable, the payload in the show request and a callback that is not skipped. The hand-built
 * intent must finish at once without a layout. The video case checks the video path, a close
 * button hidden until the skip time passes, and a skipped callback followed by the show request.
 */
package games.my.mrgs.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.advertising.R;
import games.my.mrgs.testing.SdkHost;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingActivityTest {

    /** Opens the loaded campaign through the activity's launcher, as a host app's process does. */
    private static MRGSAdvertisingActivity launch(MRGSAdvert advert, boolean video) {
        // The loaded campaign is read from the handler's private field and serialized to JSON for
        // the launcher.
        MRGSAdvertisingCampaign campaign = ReflectionHelpers.getField(advert, "campaign");
        Application app = RuntimeEnvironment.getApplication();
        MRGSAdvertisingActivity.launch(app, campaign.toMap().asJsonString(), "payload", video);
        // Robolectric records the intent instead of starting the activity. The intent must carry
        // FLAG_ACTIVITY_NEW_TASK, because launch() is given the application context rather than an
        // activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Builds the activity from the recorded intent and takes it through setup() to a resumed,
        // visible state.
        return Robolectric.buildActivity(MRGSAdvertisingActivity.class, intent).setup().get();
    }

    private static void awaitShow(final SdkHost host, final String campaignId) {
        SdkHost.await("show of " + campaignId, 30000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the most recent request with this action counts, so an earlier show of
                // another campaign does not satisfy the wait.
                Map<String, String> show = ShowTestSupport.lastAction(host, "iuas_show_campaign");
                return show != null && campaignId.equals(show.get("campaign_id"));
            }
        });
    }

    @Test
    public void activityShowsImageAndVideoLayoutsAndClosesWithCallback() {
        final SdkHost host = new SdkHost().start();
        SdkHost.startActivity();
        MRGSAdvert staticAdvert = MRGSAdvertisingFactory.getMRGSAdvertising();
        new ShowTestSupport().load(staticAdvert);
        MRGSAdvert videoAdvert = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        new ShowTestSupport().load(videoAdvert);
        final List<Intent> callbacks = new ArrayList<>();
        // Callbacks are local broadcasts with this action; the receiver keeps them in the order
        // they arrive.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callbacks.add(intent);
            }
        }, new IntentFilter("games.my.mrgs.advertising.callback"));

        // Image layout: the show request goes once the image is set, the close button ends it.
        MRGSAdvertisingActivity image = launch(staticAdvert, false);
        assertNotNull(((ImageView) image.findViewById(R.id.image)).getDrawable());
        awaitShow(host, "1001");
        assertEquals("payload", ShowTestSupport.lastAction(host, "iuas_show_campaign").get("payload"));
        image.findViewById(R.id.close_button).performClick();
        // Runs the main looper's queued work, so the broadcast reaches the receiver and finish()
        // takes effect before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, callbacks.size());
        assertEquals("1001", callbacks.get(0).getStringExtra("campaign_id"));
        assertEquals("payload", callbacks.get(0).getStringExtra("games.my.mrgs.advertising.callback.payload"));
        assertFalse(callbacks.get(0).getBooleanExtra("games.my.mrgs.advertising.callback.skipped", true));
        assertTrue(image.isFinishing());

        // An intent that did not come through the launcher only closes the activity.
        MRGSAdvertisingCampaign campaign = ReflectionHelpers.getField(staticAdvert, "campaign");
        // Built directly, without launch(), so the intent lacks whatever launch() adds; the
        // activity must finish without showing the image view.
        MRGSAdvertisingActivity refused = Robolectric.buildActivity(MRGSAdvertisingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MRGSAdvertisingActivity.class)
                        .putExtra("campaign", campaign.toMap().asJsonString())).setup().get();
        assertTrue(refused.isFinishing());
        // Null here shows that no layout was inflated.
        assertNull(refused.findViewById(R.id.image));

        // Video layout: the close button shows after skip_time; closing then sends the show request.
        String videoPath = new File(CampaignPaths.getCacheRoot(RuntimeEnvironment.getApplication()), "1002/video.mp4").getAbsolutePath();
        // The shadow's getFrameAtTime() reads the frame at time 1.
        ShadowMediaMetadataRetriever.addFrame(videoPath, 1, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        MRGSAdvertisingActivity video = launch(videoAdvert, true);
        assertEquals(videoPath, shadowOf((VideoView) video.findViewById(R.id.video)).getVideoPath());
        View close = video.findViewById(R.id.close_button);
        assertEquals(View.GONE, close.getVisibility());
        // Advancing the main looper by 11 seconds runs the delayed work that reveals the close
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, callbacks.size());
        assertEquals("1002", callbacks.get(1).getStringExtra("campaign_id"));
        // Closing the video with its button counts as skipped, both in this callback and as
        // skipped=1 in the show request below.
        assertTrue(callbacks.get(1).getBooleanExtra("games.my.mrgs.advertising.callback.skipped", false));
        awaitShow(host, "1002");
        assertEquals("1", ShowTestSupport.lastAction(host, "iuas_show_campaign").get("skipped"));
        // One show request per campaign; the refused launch added none.
        assertEquals(2, host.countRequests("action=iuas_show_campaign"));
    }
}
