/*
 * Acts as both load and show delegate, recording each callback as a string in events so tests can
 * wait on them. load, awaitEvent and awaitFragment poll through SdkHost.await, while lastAction
 * and inHistory inspect the server's recorded requests and the advert history.
 */
package games.my.mrgs.advertising.internal;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.internal.history.AdvertHistoryItem;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The host app's part of the show tests: load an advert, wait for its screen and callbacks. */
final class ShowTestSupport implements MRGSAdvert.LoadDelegate, MRGSAdvert.ShowDelegate {
    /**
     * Synchronized, since the callbacks add to it while the await predicates read it.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void onAdvertisingLoaded() {
        events.add("loaded");
    }

    @Override
    public void onAdvertisingLoadingError() {
        events.add("error");
    }

    @Override
    public void onAdvertisingFinished(boolean skipped) {
        // Stored as "finished true" or "finished false", the exact strings that awaitEvent is
        // given.
        events.add("finished " + skipped);
    }

    /** loadContent() through the handler's delegates, waiting for the answer. */
    void load(MRGSAdvert advert) {
        advert.setLoadDelegate(this);
        advert.setShowDelegate(this);
        advert.loadContent();
        SdkHost.await("advert loaded", 30000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (events.contains("error")) {
                    // An error callback fails the load by throwing from the predicate rather than
                    // returning false.
                    throw new AssertionError("loading failed");
                }
                return events.contains("loaded");
            }
        });
    }

    void awaitEvent(final String event) {
        SdkHost.await(event, 30000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    /**
     * Waits up to 10 s for a fragment with this tag in the activity's fragment manager, then
     * returns it cast to the caller's type. The cast is unchecked, so a wrong type fails at the
     * caller's assignment.
     */
    static <T extends DialogFragment> T awaitFragment(final Activity activity, final String tag) {
        SdkHost.await("fragment " + tag, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        // A frame passes, as on a device, so the dialog is laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getFragmentManager().findFragmentByTag(tag);
        // Callers go on to call getView().findViewById, so a null view fails here with a clear
        // assertion.
        assertNotNull(fragment.getView());
        return fragment;
    }

    /** The parameters of the last request the stand-in got with this action. */
    static Map<String, String> lastAction(SdkHost host, String action) {
        List<Map<String, String>> found = Recorder.received(host.server, "action", action);
        // Null when no such request was received; otherwise the last one in the list.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * True if any history item's map holds this id under campaign_id.
     */
    static boolean inHistory(String campaignId) {
        for (AdvertHistoryItem item : AdvertHistoryManager.getInstance().getHistory()) {
            if (campaignId.equals(item.toMap().get("campaign_id"))) {
                return true;
            }
        }
        return false;
    }
}
