/*
 * Checks that starting the SDK from code marks it initialized, stores the app id and secret, and
 * creates the advertising object and the transfer API service. A config request then reaches the
 * server.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.AppInfoBase;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.testing.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    @Test
    public void startFromCodeCreatesModulesAndSendsConfig() {
        SdkHost host = new SdkHost().start();

        assertTrue(MRGService.getInstance().isInitialized());
        assertEquals(SdkHost.APP_ID, AppInfoBase.getInstance().getAppId());
        assertEquals(SdkHost.APP_SECRET, AppInfoBase.getInstance().getSecret());
        assertNotNull(MRGSAdvertisingFactory.getMRGSAdvertising());
        assertNotNull(TransferWorker.getApiService());
        // The config request goes out asynchronously, so it is awaited rather than checked at
        // once.
        host.awaitRequest("action=config ok");
    }
}
