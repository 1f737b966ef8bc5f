package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import games.my.mrgs.advertising.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.BackendServer;

/**
 * Runs the example host app under Robolectric against the stand-in back-end server on a free
 * loopback port, plays the person who closes the advert, and checks that every outcome arrived.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class RunExample {
    static final List<String> outcomes = Collections.synchronizedList(new ArrayList<String>());
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer("example-app", "example-secret");
        server.start();
        System.setProperty("example.serverUrl", server.getBaseUrl());
        System.out.println("[example] stand-in server at " + server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        DialogFragment ad = null;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !(has("advert finished") && has("geo-IP")) && !has("advert failed")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            DialogFragment shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag("StaticAdsController");
            if (ad == null && shown != null && shown.getView() != null) {
                Drawable image = ((ImageView) shown.getView().findViewById(R.id.image)).getDrawable();
                if (image != null) {
                    ad = shown;
                    ExampleApp.say("advert shown: image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
                    // The person taps close once the advert window has the focus.
                    ReflectionHelpers.callInstanceMethod(ad.getView().getViewTreeObserver(), "dispatchOnWindowFocusChange",
                            ReflectionHelpers.ClassParameter.from(boolean.class, true));
                    View close = ad.getView().findViewById(R.id.close_button);
                    close.performClick();
                }
            }
        }
        System.out.println("[example] the stand-in server received:");
        for (String line : server.requests()) {
            System.out.println("[example]   " + line);
        }
        for (String outcome : new String[]{"initialized: true", "server data received", "user id: example-player",
                "geo-IP country", "advert loaded", "advert shown", "advert finished"}) {
            assertTrue("missing outcome: " + outcome, has(outcome));
        }
    }

    private static boolean has(String prefix) {
        synchronized (outcomes) {
            for (String line : outcomes) {
                if (line.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
