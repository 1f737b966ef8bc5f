/*
 * Starts the service with SdkHost's parameters and no modules, asks MRGSServerData for its data
 * and waits until the delegate receives it. The test then checks that exactly one ServerData
 * request was made, that the delegate ran on the main looper with the map the server answered, and
 * that the service's server time stays within five seconds of the local clock.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.testing.SdkHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerDataLoadTest {

    @Test
    public void loadDataDeliversTheClientMapOnTheMainThread() {
        SdkHost host = new SdkHost();
        // Synchronized lists, since the delegate writes to them while SdkHost.await reads them
        // from its polling loop.
        final List<MRGSMap> data = Collections.synchronizedList(new ArrayList<MRGSMap>());
        final List<Boolean> onMain = Collections.synchronizedList(new ArrayList<Boolean>());
        MRGService.service(RuntimeEnvironment.getApplication(), host.params(), Collections.<MRGSModuleParams>emptyList(),
                new MRGSServerData.MRGSServerDataDelegate() {
                    @Override
                    public void loadServerDataDidFinished(MRGSMap serverData) {
                        onMain.add(Looper.myLooper() == Looper.getMainLooper());
                        data.add(serverData);
                    }

                    @Override
                    public void loadPromoBannersDidFinished(MRGSMap promoBanners) {
                    }
                });
        MRGSServerData.getInstance().loadData();
        // Polls for up to 30000 ms until the delegate has stored a map.
        SdkHost.await("server data", 30000, () -> !data.isEmpty());

        assertEquals(1, host.countRequests("action=ServerData ok"));
        assertEquals("hello", data.get(0).get("greeting"));
        assertTrue(onMain.get(0));
        // Every answer carries the server's clock, here the same as the local one.
        assertTrue(Math.abs(MRGService.getInstance().getServerTime() - MRGSHelper.currentTimeSeconds()) <= 5);
        // A PromoBanners answer without a response object delivers nothing.
        ((MRGServiceImpl) MRGService.getInstance()).onLoaded("{\"action\":\"PromoBanners\"}", null);
    }
}
