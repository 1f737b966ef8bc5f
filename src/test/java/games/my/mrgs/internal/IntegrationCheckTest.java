/*
 * Calls checkIntegration before any start and expects FAILED. It then starts the SDK twice, loads
 * advertising content and calls the check again. The second result must be a WARNING that reports
 * two initialization calls and lists MRGSAdvertising with load called but no show.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.AppInfoBase;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.testing.SdkHost;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntegrationCheckTest {

    @Test
    public void checkReportsInitStateAndModules() {
        // The callback appends each result, so index 0 is the result before start and index 1 the
        // result after.
        final List<MRGSIntegrationCheckResult> results = new ArrayList<>();
        Consumer<MRGSIntegrationCheckResult> callback = new Consumer<MRGSIntegrationCheckResult>() {
            @Override
            public void accept(MRGSIntegrationCheckResult result) {
                results.add(result);
            }
        };

        MRGService.getInstance().checkIntegration(callback);
        // The result is read right after the call, so the check delivers it before returning.
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, results.get(0).getStatus());

        SdkHost host = new SdkHost().start();
        // A second call only warns: the first call's params stay.
        host.start(MRGServiceParams.init("other-app", "other-secret"));
        assertEquals(SdkHost.APP_ID, AppInfoBase.getInstance().getAppId());
        assertTrue(MRGService.getInstance().isInitialized());
        // A load with no show is what produces the "Only load advertising" line.
        MRGSAdvertisingFactory.getMRGSAdvertising().loadContent();

        MRGService.getInstance().checkIntegration(callback);

        // Exactly one result for each of the two checks.
        assertEquals(2, results.size());
        MRGSIntegrationCheckResult result = results.get(1);
        String message = result.getMessage();
        assertEquals(MRGSIntegrationCheckResult.Status.WARNING, result.getStatus());
        assertTrue(message, message.contains("initialization was called 2 times"));
        // Modules are listed one per line, each after a tab.
        assertTrue(message, message.contains("\tMRGSAdvertising "));
        assertTrue(message, message.contains("isLoadContentCalled: true"));
        assertTrue(message, message.contains("Only load advertising method call was detected"));
    }
}
