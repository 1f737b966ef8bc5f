/*
 * Holds two tests of service state. A push token that was set is read back by a new
 * LifecycleDispatcher from the application context, not from memory. Activity results reach each
 * listener once, in the order they were first added: a repeat add of first is not called twice,
 * and a listener removed before dispatch is not called.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import games.my.mrgs.MRGService;
import games.my.mrgs.testing.SdkHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifecycleDispatcherTest {

    @Test
    public void pushTokenIsKeptAcrossRestarts() {
        new SdkHost().start();
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();

        service.setPushToken("push-token");

        assertEquals("push-token", service.getPushToken());
        // The next process starts with a new dispatcher that has nothing in memory.
        assertEquals("push-token", new LifecycleDispatcher().getPushToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void activityResultReachesEachListenerOnce() {
        // This test uses the service instance without starting SdkHost.
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        final List<String> calls = new ArrayList<>();
        ActivityResultListener first = new Recorder("first", calls);
        ActivityResultListener second = new Recorder("second", calls);
        ActivityResultListener removed = new Recorder("removed", calls);
        service.addActivityResultListener(first);
        service.addActivityResultListener(second);
        // first is added a second time and must still be called only once.
        service.addActivityResultListener(first);
        service.addActivityResultListener(removed);
        service.removeActivityResultListener(removed);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent data = new Intent("result");

        // requestCode 7 and RESULT_OK, which is -1, give entries such as "first 7 -1".
        service.dispatchActivityResult(activity, 7, Activity.RESULT_OK, data);

        // List equality checks the calls, their count and their order all at once.
        assertEquals(Arrays.asList("first 7 -1", "second 7 -1"), calls);
    }

    /**
     * Records "name requestCode resultCode" for each call into a list shared by all three
     * listeners, ignoring the activity and the data.
     */
    private static final class Recorder implements ActivityResultListener {
        private final String name;
        private final List<String> calls;

        Recorder(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            calls.add(name + " " + requestCode + " " + resultCode);
        }
    }
}
