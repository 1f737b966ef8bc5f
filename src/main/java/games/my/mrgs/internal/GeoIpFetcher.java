/*
 * Fetches geo-IP info over HTTP and caches it in a process-wide singleton. requestGeoIp answers
 * from the cache when it is set; otherwise it queues the callback and, if no fetch is running,
 * starts one on a background thread. fetchAsync stores the result and drains the queued callbacks
 * under the same lock that guards queuing and the fetching flag. It then delivers the result or
 * error to all of them on the main thread. A failed fetch leaves the cache null, so the next
 * request fetches again.
 */
package games.my.mrgs.internal;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.helpers.NetworkUtils;
import games.my.mrgs.utils.StringUtils;
import games.my.mrgs.utils.ThreadUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GeoIpFetcher {

    private static final String TAG = GeoIpFetcher.class.getSimpleName();
    private static final long RETRY_INTERVAL_MS = TimeUnit.SECONDS.toMillis(3);
    private static final GeoIpFetcher instance = new GeoIpFetcher();
    /**
     * Volatile so that the main-thread fast path in requestGeoIp sees a value written by the fetch
     * thread.
     */
    private volatile GeoIpInfoImpl cachedInfo = null;
    private final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> pendingCallbacks = new ArrayList<>();
    /**
     * True from the moment a fetch is scheduled until its callbacks are drained; it is read and
     * written under the pendingCallbacks lock.
     */
    private volatile boolean fetching = false;

    private GeoIpFetcher() {}

    private void fetchAsync() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final Pair<GeoIpInfoImpl, MRGSError> fetchResult = fetchGeoIp(RETRY_INTERVAL_MS, 0);
                cachedInfo = fetchResult.first;

                final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> callbacks;
                // Clearing the list and resetting fetching under one lock means a callback added
                // afterwards starts a new fetch instead of being left unanswered.
                synchronized (pendingCallbacks) {
                    callbacks = new ArrayList<>(pendingCallbacks);
                    pendingCallbacks.clear();
                    fetching = false;
                }
                // Listeners get a copy of the cached info, not the cached object.
                notifyListeners(cachedInfo != null ? cachedInfo.copy() : null, fetchResult.second, callbacks);
            }
        });
    }

    /**
     * NB! Don't run this method on Main-thread!
     */
    @NonNull
    private Pair<GeoIpInfoImpl, MRGSError> fetchGeoIp(long retryTimeoutMS, int retryCount) {
        // With no network the attempt ends at once with error -109 and no retry; an empty body
        // likewise ends with -111 and no retry.
        if (!NetworkUtils.isNetworkAvailable()) {
            MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: network connection unavailable.");
            return new Pair<>(null, new MRGSError(-109, "No internet connection."));
        }

        try {
            // Attempt n first waits n times 3000 ms, that is 0, 3000, 6000 and then 9000 ms. There
            // are at most four attempts, because retries stop once retryCount reaches 3.
            Thread.sleep(retryCount * retryTimeoutMS);
            final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            final MRGSRestClient restClient = new MRGSRestClient(service.getServiceInfo().getGeoIpUrl());
            restClient.setConnectTimeout(5000);
            restClient.setReadTimeout(5000);
            restClient.execute(MRGSRestClient.RequestMethod.GET);

            // A non-200 status is turned into an IOException so that it takes the same
            // catch-and-retry path as connection errors.
            if (restClient.getResponseCode() != HttpURLConnection.HTTP_OK) {
                final int statusCode = restClient.getResponseCode();
                final String reason = restClient.getReasonPhrase();
                throw new IOException("status code: " + statusCode + " reason phrase: " + reason);
            }

            final String jsonString = restClient.getResponse();
            if (StringUtils.isEmpty(jsonString)) {
                MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: The response is empty.");
                return new Pair<>(null, new MRGSError(-111, "Response is empty."));
            }

            MRGSLog.d(TAG + " fetching GeoIpInfo result: " + jsonString);
            return new Pair<>(new GeoIpInfoImpl(jsonString), null);
        } catch (Throwable e) {
            MRGSLog.error(TAG + " Couldn't fetch GeoIpInfo cause: " + e.getMessage(), e);
            if (retryCount < 3) {
                MRGSLog.d(TAG + " retry fetch GeoIpInfo.");
                return fetchGeoIp(retryTimeoutMS, retryCount + 1);
            }
            // After the last retry, the exception message is returned as error -111.
            return new Pair<>(null, new MRGSError(-111, e.getMessage()));
        }
    }

    @NonNull
    public static GeoIpFetcher getInstance() {
        return instance;
    }

    private void notifyListeners(
            @Nullable final MRGSGeoIpInfo info,
            @Nullable final MRGSError error,
            @NonNull final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> listeners
    ) {
        ThreadUtils.postToMain(new Runnable() {
            @Override
            public void run() {
                for (final BiConsumer<MRGSGeoIpInfo, MRGSError> listener : listeners) {
                    listener.accept(info, error);
                }
            }
        });
    }

    public void requestGeoIp(@NonNull final BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSLog.function();

        // Callbacks are invoked on the main thread both here from the cache and after a fetch.
        if (cachedInfo != null) {
            ThreadUtils.postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.accept(cachedInfo, null);
                }
            });
            return;
        }

        synchronized (pendingCallbacks) {
            pendingCallbacks.add(callback);

            if (!fetching) {
                fetching = true;
                fetchAsync();
            }
        }
    }

}
