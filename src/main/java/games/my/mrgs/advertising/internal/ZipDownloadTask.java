/*
 * Downloads a campaign's files like FileDownloadTask and then unpacks each downloaded .zip file
 * into its own directory. Extraction runs only when every download and hash check has succeeded.
 */
package games.my.mrgs.advertising.internal;

import java.util.List;

public class ZipDownloadTask extends FileDownloadTask{

    public ZipDownloadTask(String campaignId, List<DownloadItem> downloads, LoadCallback listener) {
        super(campaignId, downloads, listener);
    }

    @Override
    protected FileLoader.LoadingStatus doInBackground(Void... params) {
        FileLoader.LoadingStatus status = super.doInBackground(params);

        if (status != FileLoader.LoadingStatus.OK) {
            return status;
        }

        boolean isExtracted = true;

        for (DownloadItem item : downloads) {
            if (item.file.getName().endsWith(".zip")) {
                // &= keeps extracting the remaining archives after one fails, but any single
                // failure makes the overall result false.
                isExtracted &= ZipExtractor.extract(item.file.getParentFile().getAbsolutePath(), item.file);
            }
        }

        // An extraction failure records the -14 metric and reports BROKEN_FILE, the same status a
        // hash mismatch produces.
        if (!isExtracted) {
            AdvertisingMetrics.addMetricMinus14OnUnzip(campaignId);
            return FileLoader.LoadingStatus.BROKEN_FILE;
        }

        return FileLoader.LoadingStatus.OK;
    }
}
