/*
 * Checks that an install referrer received before the SDK starts is sent once as a Tracking
 * request with its utm fields. The broadcast is delivered by hand before start. Afterwards the
 * stored referral params gain a removed marker, the source-sent flag stays false, and a later
 * request pass sends no second Tracking.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import games.my.mrgs.MRGSBroadcastReceiver;
import games.my.mrgs.MRGSHelper;
import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferralTrackingTest {

    @Test
    public void storedReferrerIsSentOnceAndMarkedRemoved() {
        new MRGSBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=t3ref&utm_medium=cpc"));
        SdkHost host = new SdkHost().start();
        host.awaitRequest("action=Tracking ok");
        Map<String, String> sent = Recorder.received(host.server, "action", "Tracking").get(0);
        assertEquals("t3ref", sent.get("tracking[utm_source]"));
        assertEquals("cpc", sent.get("tracking[utm_medium]"));
        SdkHost.await("referral marked removed", 30000,
                () -> MRGSBroadcastReceiver.retrieveReferralParams().containsKey("_mrgs_removed"));
        // Sending a referrer leaves this flag false; the flag is the one a utm source in the start
        // params sets.
        assertFalse(MRGSHelper.getBoolean("MRGSIsSourceSent", false));

        // Another request forces a later send pass, which gives a repeat Tracking the chance to
        // show up before the count below.
        MRGSTransferManager.enqueueRequest(Recorder.request("t3After"));
        host.awaitRequest("action=t3After ok");
        assertEquals(1, host.countRequests("action=Tracking"));
    }
}
