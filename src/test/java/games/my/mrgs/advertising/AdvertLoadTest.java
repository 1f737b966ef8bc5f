/*
 * Loads the factory's default handler, then a video handler from createMRGSAdvertising(true), each
 * with its own Answers delegate, and checks the requests the server received in between. The
 * default handler's first load sends one iuas_check_campaign request and caches its image; its
 * second load sends nothing and answers at once. After a campaign is marked shown, the video
 * handler's request carries forcevideo and the watch history, and its video and image land in the
 * cache. AdvertLoadErrorTest also uses Answers and checkRequests.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;
import games.my.mrgs.utils.MRGSJson;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 and 2: the handlers of the factory load their own campaigns, download and check the
 * creatives, and a second load within the interval answers from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertLoadTest {

    /** Counts the load answers; they come on the main thread. */
    static final class Answers implements MRGSAdvert.LoadDelegate {
        /**
         * Counters that the delegate callbacks increment and that the await predicates read.
         */
        int loaded;
        int errors;

        @Override
        public void onAdvertisingLoaded() {
            loaded++;
        }

        @Override
        public void onAdvertisingLoadingError() {
            errors++;
        }

        /**
         * Waits up to 30000 ms until loaded reaches count or any error arrives, then requires no
         * errors and exactly count loads. Stopping on an error makes a failure show at once
         * instead of after the timeout.
         */
        void awaitLoaded(final int count) {
            SdkHost.await("onAdvertisingLoaded #" + count, 30000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return loaded >= count || errors > 0;
                }
            });
            assertEquals(0, errors);
            assertEquals(count, loaded);
        }
    }

    /**
     * Every request the server got whose action parameter is iuas_check_campaign, each as a map of
     * its parameters.
     */
    static List<Map<String, String>> checkRequests(SdkHost host) {
        return Recorder.received(host.server, "action", "iuas_check_campaign");
    }

    private static void assertCached(String path, String servedFile) {
        // Files land under the "piligrim" folder of the app's cache directory, one subfolder per
        // campaign id, e.g. 1001/image.png.
        File file = new File(new File(MRGService.getAppContext().getCacheDir(), "piligrim"), path);
        assertTrue(file + " downloaded", file.exists());
        // Matching hashes of the served stub file and the cached copy prove the download is
        // complete and unchanged.
        assertEquals(MRGSHelper.getFileHash("stubs/data/files/" + servedFile), MRGSHelper.getFileHash(file.getAbsolutePath()));
    }

    @Test
    public void handlersLoadTheirOwnCampaignsAndAnswerFromCache() {
        SdkHost host = new SdkHost().start();
        SdkHost.startActivity();

        // handler 0 exists from the module's init, before any createMRGSAdvertising call
        MRGSAdvert first = MRGSAdvertisingFactory.getMRGSAdvertising();
        assertSame(first, MRGSAdvertisingFactory.getMRGSAdvertising());
        Answers firstAnswers = new Answers();
        first.setLoadDelegate(firstAnswers);
        first.loadContent();
        firstAnswers.awaitLoaded(1);
        assertTrue(first.canShowContent());
        List<Map<String, String>> checks = checkRequests(host);
        assertEquals(1, checks.size());
        assertNull(checks.get(0).get("forcevideo"));
        assertNull("no history before a show", checks.get(0).get("watch_history[campaigns][0][campaign_id]"));
        // static campaign: checked against the campaign's hash
        assertCached("1001/image.png", "image.png");

        // within 60 s: nothing is sent, the answer comes at once from the cache
        first.loadContent();
        // No await is needed: the count is already 2 right after the call, so the cached answer is
        // delivered synchronously.
        assertEquals(2, firstAnswers.loaded);

        // Records campaign 1001 as shown, so the next check request must carry it in watch_history
        // with the type static.
        AdvertHistoryManager.getInstance().markShown(MRGSAdvertisingCampaign.fromMap(MRGSJson.mapWithString(
                "{\"id\": \"1001\", \"link\": \"http://a.example/\", \"creative_file\": \"image.png\"}")));

        MRGSAdvert video = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        assertNotSame(first, video);
        Answers videoAnswers = new Answers();
        video.setLoadDelegate(videoAnswers);
        video.loadContent();
        videoAnswers.awaitLoaded(1);
        assertTrue(video.canShowContent());
        // video campaign: empty hashes, checked against the ETag
        assertCached("1002/video.mp4", "video.mp4");
        assertCached("1002/image.png", "image.png");

        checks = checkRequests(host);
        assertEquals("the second load of handler 0 sent nothing", 2, checks.size());
        assertEquals("1", checks.get(1).get("forcevideo"));
        assertEquals("1001", checks.get(1).get("watch_history[campaigns][0][campaign_id]"));
        assertEquals("static", checks.get(1).get("watch_history[campaigns][0][campaign_type]"));
        // the video answer went to its own handler only
        assertEquals(2, firstAnswers.loaded);
        assertEquals(0, firstAnswers.errors);
    }
}
