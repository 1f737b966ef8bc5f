/*
 * Checks geo-IP lookup through the SDK's public call. With no active network the answer is error
 * -109 and no info. With the network back, two calls both return DE/BY, but the server sees only
 * one /geoip/ request, so the second answer comes from a cache. The request helper is static so
 * GeoIpRetryTest can reuse it.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGService;
import games.my.mrgs.testing.SdkHost;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoIpFetcherTest {

    /** Runs one request through the SDK's public call and waits for its answer on the main looper. */
    static Object[] request(long timeoutMs) {
        // Slots hold the info, the error and the looper the callback ran on. The looper slot marks
        // completion, since one of info and error is null in every answer.
        final Object[] result = new Object[3];
        MRGService.getInstance().requestGeoIp(new BiConsumer<MRGSGeoIpInfo, MRGSError>() {
            @Override
            public void accept(MRGSGeoIpInfo info, MRGSError error) {
                result[0] = info;
                result[1] = error;
                result[2] = Looper.myLooper();
            }
        });
        SdkHost.await("geo-IP answer", timeoutMs, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[2] != null;
            }
        });
        // The callback must run on the main thread, whichever thread did the fetch.
        assertSame(Looper.getMainLooper(), result[2]);
        return result;
    }

    @Test
    public void geoIpComesFromTheServerThenFromTheCache() {
        SdkHost host = new SdkHost().start();
        host.server.setGeo("DE", "BY");
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved, so it can be restored after the offline call.
        NetworkInfo network = manager.getActiveNetworkInfo();

        // A null active network makes the device look offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        Object[] offline = request(30000);
        assertNull(offline[0]);
        assertEquals(-109, ((MRGSError) offline[1]).getCode());

        shadowOf(manager).setActiveNetworkInfo(network);
        for (int i = 0; i < 2; i++) {
            Object[] answer = request(30000);
            assertNull(answer[1]);
            assertEquals("DE", ((MRGSGeoIpInfo) answer[0]).getCountry());
            assertEquals("BY", ((MRGSGeoIpInfo) answer[0]).getRegion());
        }
        // One server request for the two online answers; the offline call reached no server.
        assertEquals(1, host.countRequests("/geoip/"));
    }
}
