/*
 * Runs the service's outgoing request queue on a single low-priority background thread. Requests
 * are added to pendingRequests, moved in bulk to sendingQueue by sendPending, and executed one by
 * one through an HttpClient whose interceptors add content handling, signing and error handling.
 * Failures that can be retried go back to pendingRequests. The worker loop wakes at least every 5
 * seconds, flushes metrics and the tracker, and sends pending requests while paused or within 15
 * seconds of resume. Both queues are saved to RequestStore while running and restored when the
 * worker starts. setupAndStart must run before resume, since it creates the stores and clients.
 */
package games.my.mrgs.internal;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.AppInfoBase;
import games.my.mrgs.CrashReporter;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.ApiService;
import games.my.mrgs.internal.api.ApiServiceImpl;
import games.my.mrgs.internal.api.ContentInterceptor;
import games.my.mrgs.internal.api.ErrorInterceptor;
import games.my.mrgs.internal.api.HttpClient;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Request;
import games.my.mrgs.internal.api.RequestStore;
import games.my.mrgs.internal.helpers.RequestMapper;
import games.my.mrgs.internal.signing.RequestSigner;
import games.my.mrgs.internal.signing.SigningInterceptor;
import games.my.mrgs.metrics.MetricsManager;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.ThreadUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class TransferWorker {
    interface ResponseCallback {
        void onSuccess(Request request, String response);
        void onError(Request request, int code, Exception exception);
    }

    /**
     * Requests currently being sent; each is removed only by its response callback, which is what
     * lets the send loop advance.
     */
    private static final LinkedBlockingQueue<Request> sendingQueue = new LinkedBlockingQueue<>();
    /**
     * Waiting requests; this list is also the monitor that guards moves between the two queues and
     * the saving of both.
     */
    private static final List<Request> pendingRequests = new ArrayList<>();
    private static final RequestStore requestStore = new RequestStore();

    private static MRGSTransferManager.LoadListener loadListener;
    private static volatile boolean running;
    /**
     * Epoch seconds of the last resume; it is 0 while paused.
     */
    private static long runStartTime;
    private static ReentrantLock lock;
    private static Condition bufferNotEmpty;
    private static Thread worker;

    private static MetricsManager eventStore;
    private static Tracker tracker;
    private static HttpClient httpClient;
    private static ApiService apiService;

    static void flushIfDue() {
        flushIfDueCheck();
    }

    static void flushPending() {
        sendPending();
    }
    
    /**
     * Synchronized so that concurrent calls create at most one worker thread; the listener and
     * clients are set again on every call.
     */
    static synchronized void setupAndStart(final MRGSTransferManager.LoadListener listener) {
        loadListener = listener;
        initialize();

        if (worker == null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Stored requests are restored once, before the first cycle, ahead of anything
                    // queued so far.
                    restoreBuffer();

                    while (true) {
                        lock.lock();

                        try {
                            eventStore.flushIfNeeded();
                            tracker.flush();

                            flushIfDue();
                            // Waits up to 5 seconds or until the condition is signalled, so the
                            // loop repeats at least that often.
                            bufferNotEmpty.await(5, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // An interrupt triggers an immediate send attempt, and the loop then
                            // continues.
                            flushPending();
                        } finally {
                            lock.unlock();
                        }
                    }
                }
            };

            worker = new Thread(runnable, "MRGSTransferManagerThreadV2");
            // The lock and condition are assigned before start(), so the new thread sees them on
            // its first lock call.
            lock = new ReentrantLock();
            bufferNotEmpty = lock.newCondition();
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();

            if (MRGService.getInstance().isCrashReportEnabled()) {
                CrashReporter.registerThread(worker);
            }
        }
    }

    private static void initialize() {
        final String appId = AppInfoBase.getInstance().getGameId();
        final ServerConfig serverConfig = ((MRGServiceImpl) MRGService.getInstance()).getServiceInfo();

        httpClient = getHttpClient();
        apiService = new ApiServiceImpl(appId, serverConfig);

        eventStore = MetricsManager.getInstance();
        tracker = Tracker.getInstance();
    }

    /* package */ static void resume() {
        // Opening a new run window makes flushIfDueCheck send on each cycle for the next 15
        // seconds; the buffer is then saved.
        running = true;
        runStartTime = MRGSHelper.nowSeconds();

        eventStore.flush();
        tracker.start();

        persistBuffer();
    }

    /* package */ static void pause() {
        running = false;
        runStartTime = 0;
    }

    public static void addToSendingBufferFirst(final Request request) {
        if (request == null) return;

        synchronized(pendingRequests) {
            // Inserted at the front, so it is moved to sendingQueue ahead of requests already
            // queued.
            pendingRequests.add(0, request);
            MRGSLog.d("addToSendingBufferReadyObject: " + pendingRequests.size());
        }
    }

    public static void addToSendingBuffer(final Request request) {
        if (request == null) return;

        synchronized(pendingRequests) {
            pendingRequests.add(request);
            MRGSLog.d("addToSendingBufferReadyObject: " + pendingRequests.size());
        }
    }

    @NonNull
    public static HttpClient getHttpClient() {
        // Built lazily under the class lock with a second null check, so concurrent first calls
        // build one client, with 30-second timeouts and the content, signing and error
        // interceptors in that order.
        HttpClient instance = httpClient;
        if (instance == null) {
            synchronized (TransferWorker.class) {
                instance = httpClient;
                if (instance == null) {
                    final AppInfoBase appInfo = AppInfoBase.getInstance();
                    final String appId = appInfo.getGameId();
                    final String clientId = appInfo.getClientId();
                    final ServerConfig serverConfig = ((MRGServiceImpl) MRGService.getInstance()).getServiceInfo();
                    final RequestSigner signer = new RequestSigner(appId, clientId, serverConfig);
                    final HttpClient.Builder builder = new HttpClient.Builder();
                    builder.connectTimeout(30, TimeUnit.SECONDS);
                    builder.readTimeout(30, TimeUnit.SECONDS);
                    builder.addInterceptor(new ContentInterceptor());
                    builder.addInterceptor(new SigningInterceptor(signer));
                    builder.addInterceptor(new ErrorInterceptor());
                    instance = builder.build();
                    httpClient = instance;
                }
            }
        }
        return instance;
    }

    private static void dispatchLoadResult(String response, MRGSMap data) {
        // A null or empty body counts as a failure and is reported with a null request map.
        if (response == null || response.length() == 0) {
            loadListener.onLoadFailed(null, "Load Data is null", data);
        }
        else {
            loadListener.onLoaded(response, data);
        }
    }

    static void restoreBuffer() {
        synchronized (pendingRequests) {
            // Prepends stored requests, so they are sent before requests queued since startup.
            pendingRequests.addAll(0, requestStore.loadAll());
        }
    }

    private static void persistBuffer() {
        // Skipped until the service is initialized. The save runs off the calling thread and
        // snapshots sendingQueue followed by pendingRequests under the pendingRequests lock;
        // failures are only logged.
        if (MRGService.getInstance().isInitialized()) {
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (pendingRequests) {
                            final int size = pendingRequests.size() + sendingQueue.size();
                            final List<Request> persistQueue = new ArrayList<>(size);

                            persistQueue.addAll(sendingQueue);
                            persistQueue.addAll(pendingRequests);
                            requestStore.saveAll(persistQueue);
                        }
                    } catch (Throwable e) {
                        Log.e("MRGService", e.getMessage(), e);
                    }
                }
            });
        }
    }

    /**
     * Rolls the session counters over if the day changed. Then, when requests are waiting and the
     * device reports reachability above 0, it moves them all into sendingQueue and sends them in
     * order. While running, both queues are saved afterwards.
     */
    private static void sendPending() {
        ((AppInfo) AppInfoBase.getInstance()).updateSessionTotals();

        boolean empty;

        // If we need to send
        synchronized (pendingRequests) {
            empty = pendingRequests.isEmpty();
        }

        if (!empty) {
            if (MRGSDevice.getInstance().getReachability() > 0) {
                final ResponseCallback responseCallback = new ResponseCallback() {
                    @Override
                    public void onError(Request request, final int code, final Exception exception) {
                        MRGSLog.vp("exception = " + exception.getLocalizedMessage());

                        // Needed for the send loop's peek to move on to the next request.
                        sendingQueue.remove(request);

                        // Requests are not retried on bad request or not found responses.
                        if (request.isRetryable() && code != HttpURLConnection.HTTP_BAD_REQUEST
                                && code != HttpURLConnection.HTTP_NOT_FOUND) {
                            synchronized (pendingRequests) {
                                pendingRequests.add(request);
                            }
                        }

                        MRGSMap originalRequest = RequestMapper.toMap(request);
                        // The listener receives the request as a map together with its params
                        // entry.
                        loadListener.onLoadFailed(originalRequest, exception.getMessage(), (MRGSMap) originalRequest.get("params"));
                    }

                    @Override
                    public void onSuccess(Request request, final String response) {
                        sendingQueue.remove(request);

                        final MRGSMap originalRequest = RequestMapper.toMap(request);
                        dispatchLoadResult(response, (MRGSMap) originalRequest.get("params"));
                    }
                };

                synchronized (pendingRequests) {
                    // Everything pending is moved at once, so requests added during sending wait
                    // for the next call.
                    sendingQueue.addAll(pendingRequests);
                    pendingRequests.clear();
                }

                Request request = sendingQueue.peek();

                // Each executeRequest ends in one callback that removes the request, so peek
                // yields the next request until the queue is empty.
                while (request != null) {
                    executeRequest(request, responseCallback);
                    request = sendingQueue.peek();
                }
            } else {
                MRGSLog.function();
                MRGSLog.vp("can`t send, no internet connection");
            }
        }

        if (running) {
            persistBuffer();
        }
    }

    private static void executeRequest(Request request, ResponseCallback responseCallback) {
        HttpResponse response;

        try {
            // An IOException is reported as code -1; any status other than 200 is reported with
            // that code and the error body.
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            final String message = "IOException url = " + request.getUrl() + " message = " + e.getMessage();
            responseCallback.onError(request, -1, new MRGSTransferManager.MRGSTransferException(message));
            return;
        }
        final int responseCode = response.getCode();
        final String body = response.getBody();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            responseCallback.onSuccess(request, body);
        } else {
            MRGSLog.vp("request url = " + request.getUrl());
            MRGSLog.vp("responseCode = " + responseCode);
            MRGSLog.vp("response = " + body);
            final String message = "ResponseCode = " + responseCode + " url = " + request.getUrl() + " response = " + response.getErrorBody();
            responseCallback.onError(request, responseCode, new MRGSTransferManager.MRGSTransferException(message));
        }
    }

    @Nullable
    public static ApiService getApiService() {
        return apiService;
    }

    private static void flushIfDueCheck() {
        // Sends on every cycle while paused, and while running only within 15 seconds of resume:
        // after a resume at 100, a check at 110 sends (10 < 15) and one at 120 does not.
        final boolean shouldFlush = !running ||
                (running && MRGSHelper.nowSeconds() - runStartTime < 15);

        if (shouldFlush) {
            sendPending();
        }
    }
}
