/*
 * Checks the transfer manager's failure handling with forced server answers. A 500 reaches the
 * failure lists of both listeners. Once answers are normal, only the request without DONT_RESEND
 * goes out again, carrying the first attempt's id and fail reason. A 200 with an empty body is
 * logged as an error and is not resent, and the final request pass confirms this.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferErrorsTest {

    @Test
    public void failedSendsAreResentUnlessDontResendAndAnEmptyAnswerIsAFailure() {
        SdkHost host = new SdkHost().start();
        Recorder retried = Recorder.listen("t3Retry");
        Recorder once = Recorder.listen("t3Once");
        host.server.forceResponse(500, "down");
        MRGSTransferManager.enqueueRequest(Recorder.request("t3Retry"));
        MRGSMap dontResend = Recorder.request("t3Once");
        // DONT_RESEND is read from the SENDING_PARAMS map inside the request.
        dontResend.put("SENDING_PARAMS", new MRGSMap("DONT_RESEND", Boolean.TRUE));
        MRGSTransferManager.enqueueRequest(dontResend);
        SdkHost.await("both failures", 30000, () -> !retried.failed.isEmpty() && !once.failed.isEmpty());
        assertTrue(retried.failed.get(0).contains("ResponseCode = 500"));

        host.server.forceResponse(0, null);
        SdkHost.await("the resend", 30000, () -> host.server.requests().contains("POST /mobile/ action=t3Retry ok"));
        List<Map<String, String>> sent = Recorder.received(host.server, "action", "t3Retry");
        // Exactly two sends: the failed one and the resend.
        assertEquals(2, sent.size());
        // The resend points back to the failed attempt by carrying that attempt's requestUniqueId
        // as previousRequestIdentifier.
        assertEquals(sent.get(0).get("requestUniqueId"), sent.get(1).get("previousRequestIdentifier"));
        assertTrue(sent.get(1).get("previousRequestFailReason").contains("ResponseCode = 500"));

        // a 200 without a body is reported as a failure, and not resent
        host.server.forceResponse(200, "");
        MRGSTransferManager.enqueueRequest(Recorder.request("t3Empty"));
        SdkHost.await("the empty answer", 30000, () -> Recorder.logged(Log.ERROR, "Load Data is null") > 0);
        host.server.forceResponse(0, null);
        MRGSTransferManager.enqueueRequest(Recorder.request("t3Last"));
        host.awaitRequest("action=t3Last ok");
        // t3Last going out proves a later pass ran, so single counts for t3Empty and t3Once mean
        // neither was resent.
        assertEquals(1, host.countRequests("action=t3Empty"));
        assertEquals(1, host.countRequests("action=t3Once"));
    }
}
