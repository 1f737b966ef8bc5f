/*
 * Drives four kinds of failing load: a campaign answer with no response, an HTTP 500, a creative
 * whose hash does not match (once for a static handler and once for a video handler), and an
 * invalid link. For each case, expectError checks that the delegate saw exactly one error and no
 * load, that exactly one more check request reached the server, and that the handler cannot show.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import games.my.mrgs.testing.SdkHost;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2, failures: each ends in onAdvertisingLoadingError() of the handler that asked. Every case
 * takes a fresh handler from the factory, as a handler throttles its own requests.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertLoadErrorTest {

    private static void expectError(SdkHost host, MRGSAdvert advert, String what) {
        final AdvertLoadTest.Answers answers = new AdvertLoadTest.Answers();
        advert.setLoadDelegate(answers);
        // Counts the check requests before loading, so the later assertion proves this load sent
        // exactly one, whatever earlier cases sent.
        int checks = AdvertLoadTest.checkRequests(host).size();
        advert.loadContent();
        // The wait also ends on a successful load, so a wrongful success is caught by the
        // assertions below instead of by a timeout.
        SdkHost.await("loading error: " + what, 30000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.errors > 0 || answers.loaded > 0;
            }
        });
        assertEquals(what, 0, answers.loaded);
        assertEquals(what, 1, answers.errors);
        assertEquals(what, checks + 1, AdvertLoadTest.checkRequests(host).size());
        assertFalse(what, advert.canShowContent());
    }

    @Test
    public void failedLoadsReportLoadingError() {
        SdkHost host = new SdkHost().start();
        SdkHost.startActivity();

        host.server.setCampaign("none");
        expectError(host, MRGSAdvertisingFactory.getMRGSAdvertising(), "answer without a response");

        host.server.setCampaign(null);
        host.server.forceResponse(500, "");
        expectError(host, MRGSAdvertisingFactory.createMRGSAdvertising(false), "failed request");
        // forceResponse(0, null) is called before the remaining cases, which need the server's
        // normal answers.
        host.server.forceResponse(0, null);

        host.server.setBrokenFileHash(true);
        int downloads = host.countRequests("GET /files/image.png 200");
        expectError(host, MRGSAdvertisingFactory.createMRGSAdvertising(false), "campaign hash mismatch");
        expectError(host, MRGSAdvertisingFactory.createMRGSAdvertising(true), "ETag hash mismatch");
        assertEquals("both creatives were fetched before the check", downloads + 2,
                host.countRequests("GET /files/image.png 200"));
        host.server.setBrokenFileHash(false);

        host.server.setCampaign("invalid_link");
        expectError(host, MRGSAdvertisingFactory.createMRGSAdvertising(false), "invalid link");
    }
}
