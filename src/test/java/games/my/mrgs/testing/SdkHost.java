package games.my.mrgs.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.BackendServer;

/**
 * The host app's part in the tests: starts the stand-in server and the SDK the way an app does,
 * and runs the main looper while background work arrives. Each test class runs in its own JVM.
 */
public final class SdkHost {
    public static final String APP_ID = "test-app";
    public static final String APP_SECRET = "test-secret";

    public final BackendServer server = new BackendServer(APP_ID, APP_SECRET);
    public final List<MRGSMap> serverData = Collections.synchronizedList(new ArrayList<MRGSMap>());

    public SdkHost() {
        try {
            server.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public MRGServiceParams params() {
        MRGServiceParams params = MRGServiceParams.init(APP_ID, APP_SECRET);
        params.setServerUrl(server.getBaseUrl());
        params.setDebuggable(true);
        return params;
    }

    /** MRGService.service(...) as a host app calls it, with a server data delegate. */
    public SdkHost start(MRGServiceParams params) {
        MRGService.service(RuntimeEnvironment.getApplication(), params, Collections.<MRGSModuleParams>emptyList(),
                new MRGSServerData.MRGSServerDataDelegate() {
                    @Override
                    public void loadServerDataDidFinished(MRGSMap data) {
                        serverData.add(data);
                    }

                    @Override
                    public void loadPromoBannersDidFinished(MRGSMap data) {
                    }
                });
        return this;
    }

    public SdkHost start() {
        return start(params());
    }

    public static ActivityController<Activity> startActivity() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void await(String what, long timeoutMs, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(50);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the stand-in has logged a line that contains the given text. */
    public void awaitRequest(final String text) {
        await(text, 30000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return countRequests(text) > 0;
            }
        });
    }

    public int countRequests(String text) {
        int count = 0;
        for (String line : server.requests()) {
            if (line.contains(text)) {
                count++;
            }
        }
        return count;
    }
}
