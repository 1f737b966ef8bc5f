/*
 * Checks that the config answer is cached and raised to modules as an event, and that
 * StatsReporter calls turn into metric events. The test reaches the service's lifecycleDispatcher
 * by reflection and inits it again with a single recording module. It waits until that module
 * receives CONFIG_LOADED and then reads the cached version. Next it logs one event by numeric id
 * and one by code, flushes metrics on every wait loop, and collects the events from all
 * /api/metrics bodies.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;

import games.my.mrgs.BaseModule;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.cache.ConfigCache;
import games.my.mrgs.internal.config.ServiceConfig;
import games.my.mrgs.internal.remoteconfig.EEvent;
import games.my.mrgs.metrics.MetricsManager;
import games.my.mrgs.testing.Recorder;
import games.my.mrgs.testing.SdkHost;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void configAnswerIsKeptAndRaisedAndStatsBecomeMetrics() throws Exception {
        final SdkHost host = new SdkHost().start();
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // A module of the running dispatcher that records the events; the config answer comes
        // with the first send pass, ~5 s after start.
        final EventModule module = new EventModule();
        // setAccessible lets the test read the field whatever its access; the lookup depends on
        // the field keeping this exact name.
        Field field = MRGServiceImpl.class.getDeclaredField("lifecycleDispatcher");
        field.setAccessible(true);
        ((LifecycleDispatcher) field.get(service)).init(service, ServiceConfig.getInstance().getParams(),
                Collections.<Class<? extends BaseModule>, BaseModule>singletonMap(EventModule.class, module),
                Collections.<String, JSONObject>emptyMap());

        SdkHost.await("config event", 30000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !module.events.isEmpty();
            }
        });
        // Exactly one event, CONFIG_LOADED, must have arrived; any extra event fails the list
        // equality.
        assertEquals(Collections.singletonList(EEvent.CONFIG_LOADED), module.events);
        MRGSMap config = ConfigCache.getInstance().getConfig();
        assertEquals("1", config.get("version"));

        StatsReporter.logEvent(7001, 2, 3, 4);
        StatsReporter.logNamedEvent("stats_code", 5, 6, 7);
        SdkHost.await("metric events", 30000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // MetricsManager sends at most once per 5 minutes by itself (and on app close).
                MetricsManager.getInstance().flush();
                // Flushing on each loop turn pushes stored events out at once instead of waiting
                // for the timed send.
                return sentEvents(host).length() >= 2;
            }
        });
        JSONArray events = sentEvents(host);
        // The order of the two events is not fixed, so the one holding metricId is taken as the id
        // event and the other must be the code event.
        JSONObject byId = events.getJSONObject(0).has("metricId") ? events.getJSONObject(0) : events.getJSONObject(1);
        JSONObject byCode = events.getJSONObject(0).has("metricId") ? events.getJSONObject(1) : events.getJSONObject(0);
        // Joining the four fields into one string compares them in a single check, e.g. 7001, 2, 3
        // and 4 give "7001 2 3 4".
        assertEquals("7001 2 3 4", byId.getInt("metricId") + " " + byId.getInt("value") + " "
                + byId.getInt("level") + " " + byId.getInt("objectId"));
        assertEquals("stats_code 5 6 7", byCode.getString("metricCode") + " " + byCode.getInt("value") + " "
                + byCode.getInt("level") + " " + byCode.getInt("objectId"));
    }

    /**
     * Merges the events arrays of every received request whose path holds /api/metrics, in arrival
     * order, so events split over several flushes are all counted.
     */
    private static JSONArray sentEvents(SdkHost host) throws Exception {
        JSONArray all = new JSONArray();
        for (Map<String, String> request : Recorder.received(host.server, "path", "/api/metrics")) {
            JSONArray events = new JSONObject(request.get("body")).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                all.put(events.get(i));
            }
        }
        return all;
    }

    /**
     * Minimal module that accepts init and only records the events it is given.
     */
    static final class EventModule implements ServiceModule {
        /**
         * Copy-on-write so that events can be added while the wait loop reads the list.
         */
        final List<EEvent> events = new CopyOnWriteArrayList<>();

        @Override
        public String getName() {
            return "EventModule";
        }

        @Override
        public String getVersionString() {
            return "1";
        }

        @Override
        public boolean init(MRGService service, MRGServiceParams serviceParams,
                            Map<Class<? extends BaseModule>, BaseModule> modules, Map<String, JSONObject> moduleParams) {
            return true;
        }

        @Override
        public void onEvent(EEvent event) {
            events.add(event);
        }
    }
}
