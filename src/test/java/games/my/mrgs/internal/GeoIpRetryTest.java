/*
 * Stops the test server, then makes one geo-IP request through GeoIpFetcherTest.request. The
 * answer must be error -111 with no info, and it must arrive only after the retry waits have
 * passed.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSError;
import games.my.mrgs.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoIpRetryTest {

    @Test
    public void unreachableServerEndsInAnErrorAfterTheRetries() {
        SdkHost host = new SdkHost().start();
        host.server.stop();
        long started = System.currentTimeMillis();

        // A 60 s timeout leaves room for the 18 s of retry waits plus the attempts themselves.
        Object[] answer = GeoIpFetcherTest.request(60000);

        // Three retries wait 3, 6 and 9 seconds before they ask again.
        assertTrue(System.currentTimeMillis() - started >= 18000);
        assertNull(answer[0]);
        assertEquals(-111, ((MRGSError) answer[1]).getCode());
    }
}
