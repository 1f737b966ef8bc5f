/*
 * Checks that a queued request stays in the transfer buffer while offline and goes out once the
 * network returns. It also checks that a buffer saved to storage and loaded again sends the same
 * request a second time with the same unique id. Network state is set through the connectivity
 * manager shadow before the SDK starts.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TransferBufferTest {

    @Test
    public void unsentRequestsStayBufferedOfflineAndAreSavedAndLoadedAgain() throws Exception {
        ShadowConnectivityManager network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        SdkHost host = new SdkHost().start();
        MRGSTransferManager.enqueueRequest(Recorder.request("t3Kept"));
        // The debug log line shows that a send pass ran and found no connection; only after that
        // does a zero count prove the request was held back.
        SdkHost.await("an offline pass", 30000, () -> Recorder.logged(Log.DEBUG, "no internet connection") > 0);
        assertEquals(0, host.countRequests("t3Kept"));

        // Saved while the request is still unsent, so the stored buffer holds it.
        MRGSTransferManager.saveBuffer();
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.awaitRequest("action=t3Kept ok");

        // what the worker does at start: the saved request is sent again, unchanged
        MRGSTransferManager.loadBuffer();
        SdkHost.await("the loaded request", 30000, () -> host.countRequests("action=t3Kept ok") == 2);
        List<Map<String, String>> sent = Recorder.received(host.server, "action", "t3Kept");
        // Equal requestUniqueId values show the loaded request is the saved one, sent unchanged,
        // and not a newly built request.
        assertEquals(sent.get(0).get("requestUniqueId"), sent.get(1).get("requestUniqueId"));
    }
}
