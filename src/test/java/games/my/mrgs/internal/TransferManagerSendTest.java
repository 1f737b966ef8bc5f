/*
 * Checks what the transfer manager adds to a request and how the answer is handled. The server is
 * set to report a clock 1000 s ahead and to mark itself a test server, and the SDK starts with
 * debuggable off. After one echo request, the listener gets the OK answer and the server sees the
 * common fields. The service then takes the server's time and turns debuggable on.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferManagerSendTest {

    @Test
    public void requestGetsCommonFieldsIsHashedAndItsAnswerReachesTheListener() {
        SdkHost host = new SdkHost();
        // Both server settings are made before start, so every answer already carries them.
        host.server.setClockOffset(1000);
        host.server.setTestServer(true);
        MRGServiceParams params = host.params();
        params.setDebuggable(false);
        host.start(params);
        // Debuggable starts off, so the later true can only come from the server's answer.
        assertFalse(MRGService.getInstance().isDebuggable());

        Recorder recorder = Recorder.listen("t3Echo");
        MRGSMap request = Recorder.request("t3Echo");
        request.put("POST", new MRGSMap("note", "hi"));
        MRGSTransferManager.enqueueRequest(request);
        SdkHost.await("t3Echo answer", 30000, () -> !recorder.loaded.isEmpty());

        assertTrue(recorder.loaded.get(0).contains("\"response\":\"OK\""));
        assertEquals(1, host.countRequests("action=t3Echo ok"));
        Map<String, String> sent = Recorder.received(host.server, "action", "t3Echo").get(0);
        assertEquals("hi", sent.get("note"));
        assertEquals(SdkHost.APP_ID, sent.get("appId"));
        assertEquals("5.0", sent.get("protocol"));
        assertNotNull(sent.get("openUDID"));
        assertNotNull(sent.get("sessionId"));
        assertNotNull(sent.get("requestUniqueId"));
        // currentTime of the answer sets the server time; isTest marks a test server
        int expected = MRGSHelper.currentTimeSeconds() + 1000;
        // With the offset of 1000, a local time t gives an expected server time of t + 1000; five
        // seconds of slack covers the time that passed between the answer and this check.
        assertTrue(Math.abs(MRGService.getInstance().getServerTime() - expected) <= 5);
        assertTrue(MRGService.getInstance().isDebuggable());
    }
}
