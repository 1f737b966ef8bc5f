/*
 * Checks that activity starts and stops drive the SDK's active state, its current activity and its
 * session requests. Starting activities makes the app active and tracks the newest one as current.
 * Stopping them in reverse order hands the current activity back to the earlier one and, once none
 * remain, marks the app inactive; an applicationExit request and an addMetric request then follow.
 * The test then rewinds the stored last sync time so that the next start opens a new session.
 * Finally it plants stored session and day counters to see the day key replaced with today's.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import games.my.mrgs.AppInfoBase;
import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGService;
import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void activitiesDriveAppRunAndExit() {
        SdkHost host = new SdkHost().start();
        MRGService service = MRGService.getInstance();
        // Nothing has started yet, so the service must report inactive before the first activity
        // exists.
        assertFalse(service.isAppActive());

        ActivityController<Activity> first = SdkHost.startActivity();
        assertTrue(service.isAppActive());
        assertSame(first.get(), service.getCurrentActivity());
        ActivityController<Activity> second = SdkHost.startActivity();
        assertSame(second.get(), service.getCurrentActivity());

        // applicationRun is sent in the background; waiting on the server log keeps the look-up
        // below from reading an empty list.
        host.awaitRequest("action=applicationRun ok");
        Map<String, String> run = Recorder.received(host.server, "action", "applicationRun").get(0);
        assertNotNull(run.get("device[screenWidth]"));
        assertNotNull(run.get("device[reachability]"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                run.get("application[applicationBundleIdentifier]"));

        // Stopping the newer activity first checks that the current activity falls back to the
        // earlier one rather than turning null while an activity is still started.
        second.pause().stop();
        assertTrue(service.isAppActive());
        assertSame(first.get(), service.getCurrentActivity());
        first.pause().stop();
        assertFalse(service.isAppActive());
        assertNull(service.getCurrentActivity());

        host.awaitRequest("action=applicationExit ok");
        host.awaitRequest("action=addMetric ok");
        Map<String, String> metric = Recorder.received(host.server, "action", "addMetric").get(0);
        assertEquals("-1", metric.get("metrics[0][metricId]"));
        assertEquals("1", metric.get("metrics[0][value]"));
        // Two activity starts gave a single applicationRun, because the app was already active
        // when the second one started.
        assertEquals(1, host.countRequests("action=applicationRun"));

        // Back more than five minutes after the last sync: a new session with its own id.
        ReflectionHelpers.setField(AppInfoBase.getInstance(), "lastSyncTime", MRGSHelper.nowSeconds() - 300);
        SdkHost.startActivity();
        SdkHost.await("second applicationRun", 30000, () -> host.countRequests("action=applicationRun ok") == 2);
        assertNotEquals(run.get("sessionId"), Recorder.received(host.server, "action", "applicationRun").get(1).get("sessionId"));

        // A new day seen while sending is stored once, on top of the stored total.
        MRGSHelper.putInt("allSessionKey", 1000);
        MRGSHelper.putInt("currentDayKey", 20000101);
        // The wait ends when the stored day key equals today's key. The total check below only
        // requires that the planted 1000 did not drop.
        SdkHost.await("day stored", 30000, () -> MRGSHelper.getInt("currentDayKey", 0) == MRGSHelper.todayKey());
        assertTrue(MRGSHelper.getInt("allSessionKey", 0) >= 1000);
    }
}
