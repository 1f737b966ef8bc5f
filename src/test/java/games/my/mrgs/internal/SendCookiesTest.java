/*
 * Checks that sendCookies sends an mmCookieSend request whose cookie parameters are keyed by array
 * position, so "sid=1" becomes cookie[0] and "lang=en" becomes cookie[1].
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;

import games.my.mrgs.MRGService;
import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendCookiesTest {

    @Test
    public void cookiesAreSentKeyedByTheirIndex() {
        SdkHost host = new SdkHost().start();
        ((MRGServiceImpl) MRGService.getInstance()).sendCookies(new String[]{"sid=1", "lang=en"});
        host.awaitRequest("action=mmCookieSend ok");

        // The request goes out in the background, so it is awaited above before the look-up.
        Map<String, String> sent = Recorder.received(host.server, "action", "mmCookieSend").get(0);
        assertEquals("sid=1", sent.get("cookie[0]"));
        assertEquals("lang=en", sent.get("cookie[1]"));
    }
}
