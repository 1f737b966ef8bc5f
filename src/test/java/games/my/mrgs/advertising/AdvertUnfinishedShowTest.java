package games.my.mrgs.advertising;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 6: an ad whose finish never came (the app died while it showed) is reported on the next
 * loadContent() as metric -8 of its campaign, and the stored id is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertUnfinishedShowTest {

    @Test
    public void nextLoadReportsAndClearsTheShowingCampaign() {
        // what AdvertImpl.saveShowingCampaign() left from the last run
        final SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("MRGSAdvertising", Context.MODE_PRIVATE);
        prefs.edit().putString("MRGSAdvertisingShowCampaign", "1001").commit();

        final SdkHost host = new SdkHost().start();
        ActivityController<Activity> activity = SdkHost.startActivity();

        MRGSAdvertisingFactory.getMRGSAdvertising().loadContent();
        assertFalse(prefs.contains("MRGSAdvertisingShowCampaign"));

        // closing the app sends the batched metrics
        activity.pause().stop();
        SdkHost.await("metric -8 of campaign 1001", 30000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Map<String, String> request : Recorder.received(host.server, "action", "addMetric")) {
                    for (int i = 0; request.containsKey("metrics[" + i + "][metricId]"); i++) {
                        if ("-8".equals(request.get("metrics[" + i + "][metricId]"))
                                && "1001".equals(request.get("metrics[" + i + "][objectId]"))) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }
}
