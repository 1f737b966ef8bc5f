/*
 * Collects metric events in local storage and uploads them in batches, and separately sends single
 * MetricData reports straight to the API service. enqueue enriches each event on one worker
 * thread, stores it and calls flushIfNeeded, which uploads once five or more events are stored or
 * five minutes have passed since the last flush. A lazily created singleton owns the storage and
 * the last flush time.
 */
package games.my.mrgs.metrics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MetricData;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferWorker;
import games.my.mrgs.internal.api.ApiService;
import games.my.mrgs.internal.IdfaValues;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MetricsManager {

    /**
     * Volatile so the double-checked locking in getInstance never sees a half-built instance.
     */
    private static volatile MetricsManager instance;
    private static final int FLUSH_INTERVAL_SECONDS =
            (int) TimeUnit.MINUTES.toSeconds(5);

    private final MetricEventStorage storage;
    /**
     * Zero until the first flush, so the first flushIfNeeded after initialization sends whatever
     * is stored at once.
     */
    private volatile long lastFlushTime = 0;
    /**
     * A single thread starts enrichment for events one at a time, in the order they were enqueued.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    MetricsManager(@NonNull Context applicationContext) {
        this.storage = new MetricEventStorage(applicationContext);
    }

    @NonNull
    public static MetricsManager getInstance() {
        MetricsManager ref = instance;
        if (ref == null) {
            synchronized (MetricsManager.class) {
                ref = instance;
                if (ref == null) {
                    instance = ref = new MetricsManager(MRGService.getAppContext());
                }
            }
        }
        return ref;
    }

    public void enqueue(@NonNull final MetricEvent event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MetricEventEnricher.enrich(event, new Consumer<MetricEvent>() {
                    @Override
                    public void accept(MetricEvent enrichedEvent) {
                        storage.add(enrichedEvent);
                        flushIfNeeded();
                    }
                });
            }
        });
    }

    public void send(@NonNull MetricData event) throws IllegalStateException {

        final ApiService apiService = TransferWorker.getApiService();
        if (apiService == null) {
            // The service is fetched before any lookups, so an uninitialized SDK fails here
            // synchronously.
            throw new IllegalStateException("MRGService wasn't initialized");
        }

        // An empty string stands in when there is no current user.
        final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        final String country = MRGSDevice.getInstance().getCountry();
        final String idfa = IdfaValues.getIdfa();
        final String idfv = IdfaValues.getIdfv();

        final String pushToken = ((MRGServiceImpl) MRGService.getInstance()).getPushToken();

        // The values above are captured now; only the device id is awaited, and the metric is sent
        // from its callback.
        MRGSDevice.getInstance().getOpenUDID(openUDID -> apiService.sendMetric(event, userId, openUDID, country, idfa, idfv, pushToken));
    }

    public void flush() {

        // prevent MetricEvent send before MRGService#init in case when MetricsManager use earlier
        if (!MRGService.getInstance().isInitialized()) return;

        // If the SDK is not initialized, the return above leaves this unchanged, so later calls
        // keep retrying. The time is recorded even when nothing is stored, which restarts the
        // five-minute window.
        lastFlushTime = MRGSHelper.getCurrentTimeSeconds();

        // Events are removed from storage before being passed to sendMetrics.
        List<MetricEvent> events = storage.readAndClear();
        if (events.size() > 0) {
            TransferWorker.getApiService().sendMetrics(events);
        }
    }

    public synchronized void flushIfNeeded() {
        // Example: last flush at 1000 s with a 300 s interval; at 1200 s four stored events wait
        // and a fifth triggers a flush; at 1300 s it flushes whatever the count, even zero.
        if (storage.count() >= 5 || MRGSHelper.getCurrentTimeSeconds() >= lastFlushTime + FLUSH_INTERVAL_SECONDS) {
            flush();
        }
    }
}
