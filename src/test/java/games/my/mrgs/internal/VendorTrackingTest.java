/*
 * Checks that a utm source given in the start params is sent once as a Tracking request and then
 * sets the stored MRGSIsSourceSent flag. A later send pass sends no second Tracking.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;

import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VendorTrackingTest {

    @Test
    public void utmSourceIsSentOnceAsTracking() {
        SdkHost host = new SdkHost();
        MRGServiceParams params = host.params();
        params.setUtmSource("t3vendor");
        host.start(params);
        host.awaitRequest("action=Tracking ok");
        assertEquals("t3vendor", Recorder.received(host.server, "action", "Tracking").get(0).get("tracking[utm_source]"));
        // The flag may be stored after the request appears in the server log, so it is awaited
        // rather than read at once.
        SdkHost.await("MRGSIsSourceSent", 30000, () -> MRGSHelper.getBoolean("MRGSIsSourceSent", false));

        // later passes check for referral params but do not send the source again
        MRGSTransferManager.enqueueRequest(Recorder.request("t3After"));
        host.awaitRequest("action=t3After ok");
        assertEquals(1, host.countRequests("action=Tracking"));
    }
}
