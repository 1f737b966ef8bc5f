/*
 * Queues outgoing server requests, fills them with device, app and user data, persists the pending
 * ones in encrypted form and sends them from one low-priority worker thread. enqueueRequest sends
 * metric requests into a batch that becomes one multi-metric request, and passes other requests to
 * prepareRequest, whose OpenUDID callback wraps each one and adds it to sendBuffer. The worker
 * created by init first reloads the saved buffer. It then wakes every five seconds, or when
 * signalled, to flush due metrics and to move sendBuffer into sendingQueue and post each entry.
 * sendBuffer is guarded by its own monitor, and metricsBatch by the class monitor. init must run
 * before any pass, since it creates the lock, condition and main-thread handler.
 */
package games.my.mrgs.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.AppInfoBase;
import games.my.mrgs.CrashReporter;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.FileUtils;
import games.my.mrgs.utils.StringUtils;
import games.my.mrgs.utils.ThreadUtils;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MRGSTransferManager
{
    /**
     * Driven with true from start() and with false on every worker pass.
     */
    private static final MetricsScheduler metricsScheduler = new MetricsScheduler();
    /**
     * Requests waiting for the next send pass; index 0 is sent first, so sendNow and SEND_NOW
     * requests are inserted there. Every access locks this list.
     */
    private final static List<MRGSMap> sendBuffer = new ArrayList<MRGSMap>();

    /**
     * Holds the requests of the current pass; each entry stays until a SendListener callback
     * removes it, and saveBuffer also persists these in-flight entries.
     */
    private static final LinkedBlockingQueue<MRGSMap> sendingQueue = new LinkedBlockingQueue<MRGSMap>();
    /**
     * Replaced with a fresh list by takeMetricsRequest(), so code must not keep a reference to an
     * old batch.
     */
    private static List<MRGSMap> metricsBatch = new ArrayList<MRGSMap>();   
   
    /**
     * Created once by init; a non-null value is what stops later init calls from starting a second
     * worker.
     */
    private static Thread queueThread;
    private static ReentrantLock queueLock;
    private static Condition queueCondition;

    private static LoadListener loadListener;
    /**
     * Volatile because the main-thread handler sets it while the worker thread reads it. It is
     * cleared for test devices so the referrer check runs again.
     */
    private static volatile boolean isReferrerChecked;
    /**
     * While true, sends are allowed only within the window measured from throttleStartTime; see
     * sendIfAllowed.
     */
    private static volatile boolean isThrottleEnabled;
    private static long throttleStartTime;
    private static int lastMetricTime;
    /**
     * Stays 0 until the first pass that found a connection, which keeps the keep-alive "online"
     * request off until then.
     */
    private static long lastConnectedPassTime;
    private static final int MAX_METRICS_IN_BATCH = 5;

    /**
     * Posts to the main looper; created in init, so requestReferrerCheck needs init to have run
     * first.
     */
    private static Handler handler = null;

    /**
     * Opens a new throttle window from the current time, flushes any metrics gathered so far,
     * starts the metrics scheduler and saves the buffer in the background.
     */
    static void start()
    {
        isThrottleEnabled = true;
        throttleStartTime = MRGSHelper.getCurrentTime();

        MRGSMap metricsMap = takeMetricsRequest();
        // takeMetricsRequest returns an empty map when no metrics are waiting, and an empty
        // request is not sent.
        if(metricsMap != null && metricsMap.size()>0)
            prepareRequest(metricsMap);
        updateMetricsScheduler(true);
        scheduleSave();
    }

    static void stop()
    {
        isThrottleEnabled = false;
        throttleStartTime = 0;
    }

    /**
     * Every path of sendRequest ends in exactly one of these calls, and both remove the request
     * from sendingQueue; the send loop relies on that to end.
     */
    interface SendListener 
    {
        public void onSuccess(MRGSMap request, String response);
        public void onError  (MRGSMap request, Exception e);
    }

    /**
     * Receives the outcome of each request together with the params map it was built from.
     */
    public interface LoadListener
    {
        void onLoaded(String response, MRGSMap params);
        void onLoadFailed(MRGSMap request, String error, MRGSMap params);
    }

    public static class MRGSTransferException extends Exception
    {

        public MRGSTransferException(String detailMessage)
        {
            super(detailMessage);
        }
    }
    /**
     * Inits MRGS Transfer Manager
     *
     * @param listener Events listener
     */
    static synchronized void init(LoadListener listener)
    {
        loadListener = listener;
        isReferrerChecked = MRGSHelper.getBooleanPref("MRGSIsRefferChecked", false);
        // A test device always rechecks the referrer, whatever the stored preference says.
        if(MRGService.getInstance().isTestDevice())isReferrerChecked = false;
        // Only the first call creates the worker and handler; later calls just replace the
        // listener and the referrer flag.
        if(null == queueThread)
        {
            initHandler();
            Runnable queueRunnable = new Runnable()
            {
                @Override
                public void run() 
                {
                    // Saved requests are put back in front of anything queued since, so they are
                    // sent first.
                    loadBuffer();
                    // Waits at most five one-second naps for the advertising id, so early requests
                    // have a chance to carry it; after that the loop starts anyway.
                    for (int i = 0; i < 5 && !MRGSDevice.getInstance().isAdvertisingIdSet(); ++i) 
                    {
                        try 
                        {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {}
                    }
                    while (true)
                    {
                        // The lock is held for the whole pass. A signal from signalQueue therefore
                        // waits until the worker is parked in await, and it cannot be lost in the
                        // middle of a pass.
                        queueLock.lock();
                        try 
                        {
                            processInputQueue();
                            updateMetricsScheduler(false);
                            processOutputQueue();
                            // Returns after five seconds, or earlier when wakeWorker signals.
                            queueCondition.await(5, TimeUnit.SECONDS);
                        } 
                        catch (InterruptedException e) 
                        { 
                            // An interrupt makes the worker send the buffer at once, outside the
                            // throttle check, and then keep looping.
                            flushQueue();
                        } 
                        finally 
                        {
                            queueLock.unlock();
                        }
                    }
                }
            };
            queueThread = new Thread(queueRunnable, "MRGSTransferManagerThread");
            // The lock and condition are assigned before start(), so the running worker never sees
            // them as null.
            queueLock = new ReentrantLock();
            queueCondition  = queueLock.newCondition();

            queueThread.setPriority(Thread.MIN_PRIORITY);
            queueThread.start();

            if(MRGService.getInstance().isCrashReportEnabled())
                CrashReporter.registerThread(queueThread);
        }
    }

    /**
     * Runs under the class monitor, the same lock takeMetricsRequest uses to swap the list, so no
     * added metric falls between the old and new batch.
     */
    private static synchronized void addMetric(MRGSMap request)
    {
        metricsBatch.add(request);
    }

    /**
     * Catches everything, so a failed save only logs and does not break the executor thread.
     */
    private static final Runnable saveBufferTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                saveBuffer();
            }
            catch (Throwable tr)
            {
                Log.e("MRGService", tr.getMessage(), tr);
            }
        }
    };

    private static void scheduleSave()
    {
        ThreadUtils.execute(saveBufferTask);
    }

    /**
     * Writes a snapshot of the in-flight requests followed by the pending ones, leaving out any
     * request whose SENDING_PARAMS contains NOT_STORE. The snapshot is serialized under the
     * sendBuffer lock and then encrypted and written outside it, replacing the file's previous
     * contents.
     */
    static void saveBuffer() throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(baos);
        synchronized(sendBuffer)
        {
            final int size = sendBuffer.size() + sendingQueue.size();
            final ArrayList<MRGSMap> tempRequestList = new ArrayList<MRGSMap>(size);
            // In-flight requests come first, because they were taken from the head of the buffer
            // before the current pending ones.
            tempRequestList.addAll(sendingQueue);
            tempRequestList.addAll(sendBuffer);

            final ArrayList<MRGSMap> managedRequestList = new ArrayList<MRGSMap>(size);
            for (final MRGSMap requestWrapper : tempRequestList)
            {
                boolean storable = true;
                final MRGSMap params = (MRGSMap)requestWrapper.get("params");
                if(params != null)
                {
                    final MRGSMap sendingParams = (MRGSMap)params.get("SENDING_PARAMS");
                    if (sendingParams != null)
                    {
                        if (sendingParams.containsKey("NOT_STORE"))
                            storable = false;
                    }
                }
                if (storable)
                {
                    managedRequestList.add(requestWrapper);
                }
            }
            out.writeObject(managedRequestList);
        }
        String filepath = FileUtils.getAppDataPath() + "sendBuf.buf";
        String encryptPassword = StringXorUtils.xorToString(StringXorUtils.keyPartA);
        byte[] toWrite = MRGSHelper.encrypt(baos.toByteArray(), encryptPassword.getBytes());
        FileUtils.writeBytes(toWrite, filepath);
    }

    /**
     * Returns without changes when the file is absent or fails to decrypt. A deserialization error
     * is only logged, so a damaged file never stops the worker from starting.
     */
    static void loadBuffer()
    {
        String filepath = FileUtils.getAppDataPath() + "sendBuf.buf";
        byte[] buffer = FileUtils.readBytes(filepath);
        if ( buffer == null ) {
            return;
        }

        String encryptPassword = StringXorUtils.xorToString(StringXorUtils.keyPartA);
        byte[] decodedData = MRGSHelper.decrypt(buffer, encryptPassword.getBytes());
        if (decodedData == null) {
            return;
        }
        List<MRGSMap> readObject = null;
        try
        {
            final ByteArrayInputStream bais = new ByteArrayInputStream(decodedData);
            final ObjectInputStream in = new ObjectInputStream(bais);
            readObject = (List<MRGSMap>)in.readObject();
        }
        catch (Exception e)
        {
            Log.e("MRGService", e.getMessage(), e);
        }
        if(readObject!=null)
        {
            synchronized (sendBuffer)
            {
                // Inserted at index 0, ahead of requests added while the file was being read.
                sendBuffer.addAll(0, readObject);
            }
        }
    }

    /**
     * Runs one send pass. It refreshes session totals and moves every buffered request into
     * sendingQueue. It then sends each one in order, while failures are put back into sendBuffer
     * by the listener. With no connection nothing moves and the requests stay buffered for a later
     * pass.
     */
    private static void sendBufferedRequests()
    {
        AppInfo appInfo = (AppInfo)AppInfoBase.getInstance();
        appInfo.updateSessionTotals();
        boolean skipProcessing;
        synchronized(sendBuffer)
        {
            skipProcessing = sendBuffer.isEmpty();
            // Keep-alive: if nothing is pending and the last connected pass was more than 180 time
            // units ago, an "online" request is queued and the pass goes ahead. For example, a
            // last pass at 1000 and a current time of 1181 trigger it, while 1180 does not.
            if(skipProcessing && lastConnectedPassTime>0 && MRGSHelper.getCurrentTime() - lastConnectedPassTime>180)
            {
                skipProcessing = false;
                MRGSMap requestWrapper = new MRGSMap();
                requestWrapper.put("GET", new MRGSMap("action", "online"));
                enqueueRequest(requestWrapper);
            }
        }

        if(!skipProcessing)
        {
            if(MRGSDevice.getInstance().getReachability()>0)
            {
                SendListener listener = new SendListener()
                {
                    @Override
                    public void onSuccess(MRGSMap request, String response)
                    {
                        sendingQueue.remove(request);
                        notifyLoaded(response, (MRGSMap)request.get("params"));
                    }

                    @Override
                    public void onError(MRGSMap request, Exception e)
                    {
                        sendingQueue.remove(request);
                        loadListener.onLoadFailed(request, e.getMessage(), (MRGSMap)request.get("params"));
                        MRGSLog.d("exception = " + e.getLocalizedMessage());
                        synchronized (sendBuffer)
                        {
                            boolean isSendNow   = false;
                            boolean isDontResend = false;
                            final MRGSMap params = (MRGSMap)request.get("params");
                            if (params != null){
                            final MRGSMap sendingParams = (MRGSMap)params.get("SENDING_PARAMS");
                                if (sendingParams!=null)
                                {
                                    Object tmpSend = sendingParams.get("SEND_NOW");
                                    Object tmpDontResend = sendingParams.get("DONT_RESEND");
                                    isSendNow   = (tmpSend!= null && (Boolean)tmpSend);
                                    isDontResend = (tmpDontResend != null && (Boolean)tmpDontResend);
                                }
                            }
                            if(!isDontResend)
                            {
                                if (params != null) {
                                    final MRGSMap post = (MRGSMap) params.get("POST");
                                    if (post != null) {
                                        // The retry records the id and failure reason of the
                                        // attempt it replaces, then gets a fresh requestUniqueId,
                                        // so the server can link a chain of retries.
                                        String prevRequestUniqueId = (String) post.get("requestUniqueId", "");
                                        post.addObject("previousRequestIdentifier", prevRequestUniqueId);
                                        post.addObject("previousRequestFailReason", e.getMessage());

                                        String requestUniqueId = newRequestId();
                                        post.addObject("requestUniqueId", requestUniqueId);
                                    }
                                }
                                if (isSendNow)
                                    sendBuffer.add(0, request);
                                else
                                    sendBuffer.add(request);
                            }
                        }
                    }
                };
                synchronized(sendBuffer)
                {
                    // Moved in one locked step, so a request added during the move lands either in
                    // this pass or in the next one, never in both or neither.
                    sendingQueue.addAll(sendBuffer);
                    sendBuffer.clear();
                }
                // Always peeks at the head; the loop moves on only because each callback removes
                // the request it was given.
                while(true)
                {
                    MRGSMap request = sendingQueue.peek();
                    if(request==null)break;
                    sendRequest(request, listener);
                }
                // Recorded only for passes that had a connection, which drives the 180-unit
                // keep-alive check.
                lastConnectedPassTime = MRGSHelper.getCurrentTime();
            }
            else
            {
                MRGSLog.function();
                MRGSLog.d("can`t send, no internet connection");
            }
        }
        if(isThrottleEnabled)
        {
            scheduleSave();
        }
    }

    /**
     * The signal goes through the executor, so the caller never blocks while the worker holds the
     * lock during a pass.
     */
    private static void signalQueue()
    {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run()
            {
                if(queueLock != null && queueCondition != null)
                {
                    queueLock.lock();
                    queueCondition.signal();
                    queueLock.unlock();
                }
            }
        });
    }

    /**
     * A request without params or without GET fails at once through onError. Otherwise the request
     * goes out as a POST once an OpenUDID is available. The listener always gets the original
     * request object, not the clone, so removing it from sendingQueue matches.
     */
    private static void sendRequest(final MRGSMap request, final SendListener listener)
    {
        final MRGSMap requestWrapper = (MRGSMap) request.clone();
        final int status = Integer.parseInt(requestWrapper.get("status").toString());

        if (status > 1)
        {
            MRGSLog.d("status > 1");
        }
        final MRGSMap params = (MRGSMap)requestWrapper.get("params");
        if (null == params) {
            requestWrapper.put("status", 3);
            listener.onError(request, new MRGSTransferException("Send object hasn't params"));
            return;
        }
        final MRGSMap getParams = (MRGSMap)params.get("GET");
        if (null == getParams) {
            requestWrapper.put("status", 3);
            listener.onError(request, new MRGSTransferException("Send object hasn't in params GET"));
            return;
        }

        MRGSDevice.CallbackOpenUDID callback = new MRGSTransferManager.BaseCallback(params, request, listener) {

            @Override
            public void result(final String openUDID)
            {
                // idfa, idfv and openUDID are removed from GET, because they are sent only in the
                // POST body, where they are added if missing.
                final MRGSMap getParams = (MRGSMap)this.params.get("GET");

                if (getParams.containsKey("idfa")) {
                    getParams.remove("idfa");
                }
                if (getParams.containsKey("idfv")) {
                    getParams.remove("idfv");
                }
                if (getParams.containsKey("openUDID")) {
                    getParams.remove("openUDID");
                }

                boolean isSecure = false;
                final MRGSMap sendingParams = (MRGSMap)this.params.get("SENDING_PARAMS");
                if (sendingParams != null)
                {
                    Object secure = sendingParams.get("SECURE");
                    if (secure != null && (Boolean)secure)
                        isSecure = true;
                }

                String ref = MRGSHelper.getRef();
                final MRGSMap postParams = (MRGSMap)this.params.get("POST");
                if (postParams != null)
                {
                    // When GET already carried openUDID, the lookup is skipped and this runs with
                    // null, so no openUDID is added to POST here.
                    if(openUDID != null)
                        postParams.put("openUDID", openUDID);
                    if (!postParams.containsKey("idfa") && IdfaValues.hasIdfa()) {
                        postParams.put("idfa", IdfaValues.getIdfa());
                    }
                    if (!postParams.containsKey("idfv") && IdfaValues.hasIdfv()) {
                        postParams.put("idfv", IdfaValues.getIdfv());
                    }
                }
                String getString = MRGSHelper.buildQueryString(getParams, null);
                String postString = MRGSHelper.buildQueryString(postParams, null);

                final String action = getParams.get("action").toString();

                ServerConfig serverConfig = ((MRGServiceImpl)MRGService.getInstance()).getServiceInfo();
                // The URL is the secure or plain base, then "?" and the GET query, then "&hash="
                // and a hash over the GET string, the POST string and the app secret, in that
                // order.
                String url = ((isSecure) ? serverConfig.getSecureUrl() : serverConfig.getUrl()) + "?" + getString + "&hash=" + buildHash(action, getString, postString);

                MRGSRestClient client = new MRGSRestClient(url);
                client.addHeader("User-Agent", "MRGSHTTPRequest");
                client.addHeader("ref", ref);
                client.addHeader("action", action);
                client.addParam("POST", postString);

                try
                {
                    client.execute(MRGSRestClient.RequestMethod.POST);
                }
                catch(IOException e)
                {
                    this.listener.onError(this.request, new MRGSTransferException("IOException url = " + url + " message = " + e.getMessage()));
                    return;
                }
                String response = client.getResponse();
                int responseCode = client.getResponseCode();

                // Any status other than 200 counts as a failure, even when a body came back, so
                // the request is retried unless DONT_RESEND is set.
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    MRGSLog.d("request url = " + url);
                    MRGSLog.d("responseCode = " + responseCode);
                    MRGSLog.d("response = " + response);
                    this.listener.onError(this.request, new MRGSTransferException("ResponseCode = " + responseCode + " url = " + url + " response = " + response));
                    return;
                }
                this.listener.onSuccess(this.request, response);
            }
        };

        if (getParams.valueForKey("openUDID") == null) {
            MRGSDevice.getInstance().getOpenUDID(callback);
        }
        else {
            callback.result(null);
        }
    }

    /**
     * Carries the params, the original request and the listener into the OpenUDID callback, whose
     * result may come from MRGSDevice instead of from this call.
     */
    abstract static class BaseCallback  implements  MRGSDevice.CallbackOpenUDID {

        final MRGSMap params;
        final MRGSMap request;
        final SendListener listener;

        BaseCallback(final MRGSMap params, final MRGSMap request, final SendListener listener) {
            this.params = params;
            this.request = request;
            this.listener = listener;
        }
    }

    @NonNull
    private static String newRequestId() {
        // The app ref followed by the current time in milliseconds; for example, ref "abc" at time
        // 42 gives "abc42".
        return MRGSHelper.getRef() + System.currentTimeMillis();
    }

    /**
     * Hashes "get&post&secret". For example, GET "action=x" and POST "a=1" give "action=x&a=1&"
     * followed by the secret. Debug logging is skipped for the LogToServer action.
     */
    private static String buildHash(final String action, final String getString, final String postString) {
        if (!action.equals("LogToServer")) {
            MRGSLog.d("GETString = " + getString);
            MRGSLog.d("--------------------------");
            MRGSLog.d("POSTString = " + postString);
            // the signing secret is masked in the log
            MRGSLog.d("getHashString = " + String.format("%s&%s&%s", getString, postString, "***"));
        }
        final String result = String.format("%s&%s&%s", getString, postString, AppInfoBase.getInstance().getSecret());
        return MRGSHelper.computeHash(result);
    }

    private static void notifyLoaded(String response, MRGSMap params)
    {
        // A null or empty body is reported as a load failure with a null request, even though the
        // HTTP call succeeded.
        if (response == null || response.length() == 0)
        {
            loadListener.onLoadFailed(null, "Load Data is null", params);
        }
        else
        {
            loadListener.onLoaded(response, params);
        }
    }

    private static void initHandler()
    {
        Handler.Callback callback = new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // What 1000 means is set by requestReferrerCheck. The referral is tracked on the
                // main thread, and the flag is set only when tracking succeeds, so later passes
                // ask again.
                if (msg.arg1 == 1000)
                {
                    final MRGServiceImpl service = (MRGServiceImpl)MRGService.getInstance();
                    if (service.trackReferral())
                        isReferrerChecked = true;
                    return true;
                }
                return false;
            }
        };
        handler = new Handler(Looper.getMainLooper(), callback);
    }
    private static void collectMetrics()
    {
        // lastMetricTime starts at 0, so the first pass flushes as long as the current time is at
        // least 300. For example, after a flush at 1000, a pass at 1299 skips and one at 1300
        // flushes.
        int delta = MRGSHelper.getCurrentTime() - lastMetricTime;
        if(delta>=300)
        {
            lastMetricTime=MRGSHelper.getCurrentTime();
            MRGSMap metricsMap = takeMetricsRequest();
            if(metricsMap != null && metricsMap.size()>0)
                prepareRequest(metricsMap);
        }
    }
    /**
     * With throttle on, sends run only while fewer than 15 units have passed since start.
     * Example: started at 100, a pass sends at 114 but not at 115.
     */
    private static void sendIfAllowed()
    {
        // The referrer check is only posted to the main thread, so it may finish after this pass's
        // sends.
        if(!isThrottleEnabled || (isThrottleEnabled && MRGSHelper.getCurrentTime() - throttleStartTime < 15))
        {
            requestReferrerCheck();
            sendBufferedRequests();
        }
    }
    private static void updateMetricsScheduler(boolean start)
    {
        metricsScheduler.update(start);
    }
    
    /**
     * Used both for new requests and, in the same head-or-tail way, by the retry path in onError.
     */
    static void addToSendingBuffer(MRGSMap request, boolean sendNow)
    {
        synchronized(sendBuffer)
        {
            if(sendNow)
            {
                sendBuffer.add(0, request);
            }
            else
            {
                sendBuffer.add(request);
            }
            MRGSLog.d("addToSendingBufferReadyObject: " + sendBuffer.size());
        }
    }

    /**
     * Posts a message on every allowed pass until the handler marks the referrer as checked.
     */
    private static void requestReferrerCheck()
    {
        if(!isReferrerChecked)
        {
            Message msg = new Message();
            msg.arg1 = 1000;

            handler.sendMessage(msg);
        }

    }

    /**
     * A request counts as a metric only when its GET map has the action "addMetric"; a request
     * without GET is never a metric.
     */
    private static boolean isMetricRequest(MRGSMap requestWrapper)
    {
        MRGSMap getParams = (MRGSMap)requestWrapper.get("GET");
        if (null != getParams) {
            String action = (String) getParams.get("action");
            if (!StringUtils.isEmpty(action) && action.equals("addMetric")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps in a new batch under the class monitor and merges the old one into a single request.
     * Each metric's GET map, with "action" removed in place, becomes one entry of POST "metrics",
     * and the new GET carries action addMetric with multimetrics 1. For example, five queued
     * metrics become one request with five entries. An empty batch gives an empty map.
     */
    private static synchronized MRGSMap takeMetricsRequest()
    {
        List<MRGSMap> tmpMetrics = metricsBatch;
        metricsBatch = new ArrayList<MRGSMap>();
       
        MRGSMap map = new MRGSMap();
        if(tmpMetrics.size()>0)
        {
            MRGSMap postParams = new MRGSMap();
            ArrayList<Object> arrayList = new MRGSList();
            for (final MRGSMap req : tmpMetrics)
            {
                if(req!=null)
                {
                    final MRGSMap getParams = (MRGSMap)req.get("GET");
                    if (getParams != null) {
                        getParams.remove("action");
                        arrayList.add(getParams);
                    }
                }
            }
            postParams.addObject("metrics", arrayList);
            MRGSMap getParams = new MRGSMap();
            getParams.put("action", "addMetric");
            getParams.put("multimetrics", 1);
            map.put("GET", getParams);
            map.put("POST", postParams);
        }
        return map;
    }

    /**
     * Adds session, device, app and user data to the request, using the OpenUDID passed to the
     * callback. It wraps the result with status 1 and stores it under "params", then buffers it.
     * The request must have a GET map, while a missing POST is replaced by a new map.
     */
    private static void prepareRequest(MRGSMap requestWrapper)
    {
        MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() 
        {
            @Override
            public void result(final String openUDID)
            {
                MRGSMap sendingWrapper = new MRGSMap();
                sendingWrapper.put("status", 1);

                MRGSMap getParams = (MRGSMap)requestWrapper.get("GET");
                MRGSMap postParams = (MRGSMap)requestWrapper.get("POST", new MRGSMap());
                boolean sendNow = false;
                // SEND_NOW is read from the request's SENDING_PARAMS; when it is set, the request
                // goes to the head of the buffer and the worker is woken right away.
                Object val = requestWrapper.getFromPath("SENDING_PARAMS", "SEND_NOW");
                if (val != null) {
                    sendNow = (Boolean)val;
                }


                final Optional gdprState = GdprHashProvider.getGdprHash();
                if(gdprState.isPresent() )
                    getParams.put("gdprHash", gdprState.get());


                getParams.put("sessionId", ((AppInfo)AppInfoBase.getInstance()).getSessionId());
                postParams.put("openUDID", openUDID);
                postParams.put("udid", MRGSDevice.getInstance().getAndroidId());
                getParams.put("deviceName", MRGSDevice.getInstance().getName());
                postParams.put("localizedModel", MRGSDevice.getInstance().getModel());
                getParams.put("platform", MRGSDevice.getInstance().getPlatform());
                getParams.put("currentTime", MRGSHelper.getCurrentTime());
                getParams.put("libVersion", "6.2.0:11370");
                getParams.put("protocol", "5.0");
                getParams.put("appId", AppInfoBase.getInstance().getAppId());

                if (IdfaValues.hasIdfa()) {
                    postParams.put("idfa", IdfaValues.getIdfa());
                }
                if (IdfaValues.hasIdfv()) {
                    postParams.put("idfv", IdfaValues.getIdfv());
                }

                getParams.put("appVersion", AppInfoBase.getInstance().getAppVersion());
                getParams.put("appBuild", AppInfoBase.getInstance().getAppBuild());

                getParams.put("systemVersion", MRGSDevice.getInstance().getSystemVersion());
                getParams.put("country", MRGSDevice.getInstance().getCountry());
                getParams.put("language", MRGSDevice.getInstance().getLanguage());
                // The current user id is added only when the caller did not supply userId, and
                // only when a user is present.
                if ((postParams.objectForKey("userId")) == null) {
                    MRGSUsers.getInstance()
                            .getCurrentUserIdOptional()
                            .ifPresent(new Consumer<String>() {
                                @Override
                                public void accept(String userId) {
                                    postParams.put("userId", userId);
                                }
                            });
                }
                String gcmToken = ((MRGServiceImpl)MRGService.getInstance()).getPushToken();
                if(StringUtils.isNotEmpty(gcmToken))
                    postParams.put("appsflyerId", gcmToken);
                postParams.put("memoryMax",     MRGSDevice.getInstance().getHwMemoryMax());
                postParams.put("memoryUse", MRGSDevice.getInstance().getHwMemoryUse());
                if(IdfaValues.isTestDevice()) postParams.put("testDevice", 1);
                postParams.put("reachability", MRGSDevice.getInstance().getReachability());

                String requestUniqueId = MRGSTransferManager.newRequestId();
                postParams.put("requestUniqueId", requestUniqueId);
                // New requests start with empty retry fields; onError fills them when a retry is
                // built.
                postParams.put("previousRequestIdentifier", "");
                postParams.put("previousRequestFailReason", "");

                // A stored UTM source, when non-empty, is sent as POST tracking.utm_source.
                String utm = MRGSHelper.getStringPref("MRGSUtmSource", "");
                if (utm.length() > 0) {
                    postParams.put("tracking", new MRGSMap("utm_source", utm));
                }

                requestWrapper.put("POST", postParams);
                requestWrapper.put("GET", getParams);
                sendingWrapper.put("params", requestWrapper);

                MRGSTransferManager.addToSendingBuffer(sendingWrapper, sendNow);
                if(sendNow)
                    wakeWorker();
            }
        };
        MRGSDevice.getInstance().getOpenUDID(callback);
    }


    /**
     * Request send to the output queue
     *
     * @param mrgsMap request
     */
    public static void enqueueRequest(MRGSMap mrgsMap)
    {
        if (isMetricRequest(mrgsMap))
        {
            addMetric(mrgsMap);
            if (hasMetricsBatchSize()) {
                prepareRequest(takeMetricsRequest());
            }
        } else {
            prepareRequest(mrgsMap);
        }
    }
    /**
     * Request send to the output queue
     *
     * @param request Network request wrapper
     */
    public static void enqueue(RequestWrapper request)
    {
        // Converts the wrapper to a map and sends it down the same path as enqueueRequest.
        enqueueRequest(request.toMap());
    }
    static void wakeWorker() {
        signalQueue();
    }
    static void processInputQueue() {
        collectMetrics();
    }
    static void processOutputQueue() {
        sendIfAllowed();
    }
    /**
     * Sends at once, without the throttle check that sendIfAllowed applies.
     */
    static void flushQueue()
    {
        sendBufferedRequests();
    }

    /**
     * Look for metricsBatch size
     *
     * @return true if the metrics batch is full
     */
    private static boolean hasMetricsBatchSize() {
        // With a limit of five, a batch of four returns false and a batch of five returns true.
        return metricsBatch != null && metricsBatch.size() >= MAX_METRICS_IN_BATCH;
    }

}
