/*
 * Starts the SDK with a secret that does not match the test server's and calls loadData twice. The
 * test waits until the ServerData Recorder holds both answers. It then checks that the server
 * counted two bad-hash requests, that the first answer carries errorText and that no server data
 * was delivered.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadHashTest {

    @Test
    public void requestHashedWithAWrongSecretIsRefusedAndDeliversNoData() {
        SdkHost host = new SdkHost();
        // The "not-" prefix makes the secret differ from APP_SECRET, so the hash the server checks
        // fails.
        MRGServiceParams params = MRGServiceParams.init(SdkHost.APP_ID, "not-" + SdkHost.APP_SECRET);
        // The server URL goes into params before start, because start receives these params rather
        // than the host's defaults.
        params.setServerUrl(host.server.getBaseUrl());
        host.start(params);
        Recorder recorder = Recorder.listen("ServerData");
        MRGSServerData.getInstance().loadData();
        MRGSServerData.getInstance().loadData();
        // the second answer comes after the first has been handled in full
        SdkHost.await("both answers", 30000, () -> recorder.loaded.size() == 2);
        // Runs anything the handling of the second answer posted to the main looper, so the
        // empty-data check comes after any delivery.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, host.countRequests("action=ServerData bad-hash"));
        assertTrue(recorder.loaded.get(0).contains("errorText"));
        assertTrue(host.serverData.isEmpty());
    }
}
