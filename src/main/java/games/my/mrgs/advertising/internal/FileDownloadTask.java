/*
 * Downloads a campaign's files on a background thread and reports the outcome to a LoadCallback.
 * doInBackground walks the DownloadItem list in order: checkRemoteHash sends a HEAD request and
 * compares the local file's hash with the expected one, and only when that check is not OK does
 * downloadFile fetch the body, after which the hash is checked again. Both requests pass through
 * readETag, which stores the server's ETag in the shared hash field, and expectedHash prefers the
 * item's own hash over that field. The first failing item stops the loop, and onPostExecute turns
 * the final status into onLoaded or onFailed.
 */
package games.my.mrgs.advertising.internal;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSHelper;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.IoUtils;
import games.my.mrgs.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FileDownloadTask extends AsyncTask<Void, Void, FileLoader.LoadingStatus> {
    private static final String TAG = FileDownloadTask.class.getSimpleName();

    private final LoadCallback listener;

    protected final String campaignId;
    protected final List<DownloadItem> downloads;

    /**
     * Fallback hash taken from the most recent response's ETag. readETag overwrites it, or resets
     * it to null, on every 200 response, so it always reflects the last request made and not any
     * earlier item.
     */
    protected String hash = null;

    public FileDownloadTask(String campaignId, List<DownloadItem> downloads, LoadCallback listener) {
        this.downloads = downloads;
        this.campaignId = campaignId;
        this.listener = listener;
    }

    /**
     * A missing local file returns BROKEN_FILE without any network call. doInBackground treats
     * every non-OK result here, including INVALID_REQUEST and NO_CONNECTION, as a reason to
     * download the file, so this check alone never fails the task.
     */
    private @NonNull
    FileLoader.LoadingStatus checkRemoteHash(String url, File file, String hash) {
        try {
            if (!file.exists()) {
                MRGSLog.vp(TAG + " advert not exist for link: " + url + " at path " + file.getAbsolutePath());
                return FileLoader.LoadingStatus.BROKEN_FILE;
            }

            HttpURLConnection urlConnection = openConnection(url);
            urlConnection.setRequestMethod("HEAD");

            MRGSLog.vp(TAG + " request hash by url: " + urlConnection.getURL());

            final int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // The ETag must be read before the comparison, because expectedHash falls back to
                // the hash it stores when the item carries none.
                readETag(urlConnection);

                if (MRGSHelper.getFileHash(file.getAbsolutePath()).equals(expectedHash(hash))) {
                    MRGSLog.vp(TAG + " skip download advert cause it's already downloaded and hash file equals");
                    return FileLoader.LoadingStatus.OK;
                } else {
                    AdvertisingMetrics.addMetricMinus11(campaignId);
                    MRGSLog.vp(TAG + " advert file broken cause hash file not equals");
                    return FileLoader.LoadingStatus.BROKEN_FILE;
                }

            } else {
                MRGSLog.vp(TAG + " cannot download hash cause: " + urlConnection.getResponseMessage());
                return FileLoader.LoadingStatus.INVALID_REQUEST;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return FileLoader.LoadingStatus.STORAGE_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return FileLoader.LoadingStatus.NO_CONNECTION;
        }
    }

    /**
     * An item hash that is null or empty defers to the ETag hash. If that is null too, the equals
     * comparison in the callers is false, and the file counts as broken.
     */
    private String expectedHash(String itemHash) {
        return StringUtils.isNotEmpty(itemHash) ? itemHash : this.hash;
    }

    private void writeToFile(@NonNull HttpURLConnection urlConnection,
                             @NonNull File file) throws IOException {
        // Creates any missing parent directories before the FileOutputStream opens the file; an
        // existing file is overwritten. try-with-resources closes both streams even when the copy
        // throws.
        file.getParentFile().mkdirs();
        try (BufferedOutputStream out = new BufferedOutputStream(
                new FileOutputStream(file)
        ); InputStream is = urlConnection.getInputStream()) {
            IoUtils.copy(is, out);
            out.flush();
        }
    }

    @NonNull
    private HttpURLConnection openConnection(String url) throws IOException {
        MRGServiceImpl instance = (MRGServiceImpl) MRGService.getInstance();
        // URLs that AdvertisingUtils does not see as full URLs are appended to the service's base
        // URL, so relative paths from the server resolve against it.
        URL fullUrl = (AdvertisingUtils.isFullUrl(url))
                ? new URL(url) : new URL(instance.getServiceInfo().getBaseUrl() + url);

        return (HttpURLConnection) fullUrl.openConnection();
    }

    @Override
    protected FileLoader.LoadingStatus doInBackground(Void... params) {
        // Starts as OK, so an empty download list completes successfully without touching the
        // network.
        FileLoader.LoadingStatus advertStatus = FileLoader.LoadingStatus.OK;

        for (DownloadItem item : downloads) {
            advertStatus = checkRemoteHash(item.url, item.file, item.hash);

            if (advertStatus == FileLoader.LoadingStatus.OK) {
                continue;
            }

            // The status from the check is discarded here; only the download result and the hash
            // check that follows decide whether the loop continues.
            advertStatus = downloadFile(item.url, item.file);

            if (advertStatus != FileLoader.LoadingStatus.OK) {
                break;
            }

            // Even a freshly downloaded file is rejected when its hash differs from the expected
            // one; this records metric -11 and stops with BROKEN_FILE.
            if (!MRGSHelper.getFileHash(item.file.getAbsolutePath()).equals(expectedHash(item.hash))) {
                AdvertisingMetrics.addMetricMinus11(campaignId);
                MRGSLog.vp(TAG + " advert file broken cause hash file not equals");
                advertStatus = FileLoader.LoadingStatus.BROKEN_FILE;
                break;
            }
        }

        return advertStatus;
    }

    protected @NonNull
    FileLoader.LoadingStatus downloadFile(String url, File file) {
        try {
            MRGSLog.vp(TAG + " saving content from url: " + url + " at path " + file.getAbsolutePath());

            HttpURLConnection urlConnection = openConnection(url);

            final int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                readETag(urlConnection);
                writeToFile(urlConnection, file);

                MRGSLog.vp(TAG + " saved content from url: " + urlConnection.getURL() + " at path " + file.getAbsolutePath());

                return FileLoader.LoadingStatus.OK;
            } else {
                MRGSLog.vp(TAG + " cannot download file cause: " + urlConnection.getResponseMessage());
                return FileLoader.LoadingStatus.INVALID_REQUEST;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return FileLoader.LoadingStatus.STORAGE_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return FileLoader.LoadingStatus.NO_CONNECTION;
        }
    }

    /**
     * Strips one leading and one trailing double quote before validating the value. For example,
     * "\"abc\"" gives start 1 and end 4, so the result is abc. A lone quote character gives start
     * 1 and end 0, which makes substring throw, so the tag becomes null. Any tag that
     * MRGSHelper.isValidHash rejects, or a missing or empty header, leaves hash null.
     */
    protected void readETag(@NonNull HttpURLConnection urlConnection) {
        String tag = urlConnection.getHeaderField("ETag");
        if (StringUtils.isNotEmpty(tag)) {
            MRGSLog.vp(TAG + " ETag: " + tag);

            int start = 0;
            int end = tag.length();
            if (tag.startsWith("\"")) {
                start += 1;
            }
            if (tag.endsWith("\"")) {
                end -= 1;
            }
            try {
                tag = tag.substring(start, end);
            } catch (IndexOutOfBoundsException ignored) {
                MRGSLog.vp(TAG + " hash substring failed: " + tag);
                tag = null;
            }

            if (MRGSHelper.isValidHash(tag)) {
                hash = tag;
                MRGSLog.vp(TAG + " hash from ETag: " + hash);
            } else {
                hash = null;
                MRGSLog.vp(TAG + " ETag is broken: " + tag);
            }
        } else {
            hash = null;
            MRGSLog.vp(TAG + " cannot extract hash cause ETag is null");
        }
    }

    /**
     * AsyncTask runs this on the main thread. With no listener the result is dropped; otherwise
     * exactly one of the two callbacks fires, and onFailed always receives a non-OK status.
     */
    @Override
    protected void onPostExecute(FileLoader.LoadingStatus advertStatus) {
        if (listener != null) {
            if (advertStatus == FileLoader.LoadingStatus.OK) {
                listener.onLoaded(campaignId);
            } else {
                listener.onFailed(campaignId, advertStatus);
            }
        }
    }
}
