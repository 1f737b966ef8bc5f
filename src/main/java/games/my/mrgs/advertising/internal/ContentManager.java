/*
 * Downloads and deletes the cached files of advertising campaigns under a cache root, with one
 * directory per campaign id, and reports results to the LoadCallback given at construction.
 * prepare checks the link and creative, starts one download task per campaign on the serial
 * executor, and records it in loadTasks under the campaign id. onLoaded and onFailed remove that
 * entry and forward to the listener. isReady combines contentReady with an empty loadTasks map,
 * and each delete that removes a file clears contentReady.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.Pair;
import games.my.mrgs.utils.ThreadUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class ContentManager implements games.my.mrgs.advertising.internal.LoadCallback {

    interface LoadCallback {
        void onLoadingFinished();
        void onLoadingFailed(final FileLoader.LoadingStatus status);
    }

    private LoadCallback listener;
    private boolean contentReady;
    /**
     * Keyed by campaign id, so a second prepare for the same id replaces the earlier entry; an
     * entry is removed when its task reports.
     */
    private TreeMap<String, FileDownloadTask> loadTasks = new TreeMap<>();

    ContentManager(LoadCallback callback) {
        this.listener = callback;
    }

    /**
     * contentReady is cleared first so readiness from an earlier campaign never carries over; only
     * onLoaded sets it again. Null input returns with no callback, while a failed link or creative
     * check calls onLoadingFailed at once on the calling thread.
     */
    private void prepareContent(final MRGSAdvertisingCampaign campaign, final File root) {
        if (campaign == null || root == null) {
            return;
        }
        contentReady = false;

        if (!CampaignPaths.isWebUrl(campaign.getLink())) {
            contentReady = false;
            AdvertisingMetrics.addMetricMinus14(campaign.getCampaignId());
            listener.onLoadingFailed(FileLoader.LoadingStatus.INVALID_LINK);
            return;
        }
        if (!CampaignPaths.hasCreative(campaign, MRGSDevice.getInstance())) {
            contentReady = false;
            listener.onLoadingFailed(FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }

        // A content type outside these three cases starts no task and sends no callback, so
        // isReady stays false.
        switch (campaign.getContentType()) {
            case PLAYABLE:
                loadPlayable(campaign, root);
                break;
            case STATIC:
                loadStatic(campaign, root);
                break;
            case VIDEO:
                loadVideo(campaign, root);
                break;
        }
    }

    /**
     * The list is empty when no playable name can be built, yet a task is still created, stored
     * and run. This path uses ZipDownloadTask instead of FileDownloadTask.
     */
    private void loadPlayable(MRGSAdvertisingCampaign campaign, File root) {
        MRGSLog.function();
        String playableName = CampaignPaths.getPlayableName(campaign);
        File campaignDir = new File(root, campaign.getCampaignId());
        // mkdirs also creates a missing cache root; an existing directory is left as it is.
        campaignDir.mkdirs();
        ArrayList<DownloadItem> tasks = new ArrayList<>();
        if (playableName != null) {
            tasks.add(new DownloadItem(
                    campaign.getCreativeHtml5File(),
                    new File(campaignDir, playableName),
                    campaign.getCreativeHtml5FileHash()
            ));
        }
        FileDownloadTask loadTask = new ZipDownloadTask(campaign.getCampaignId(), tasks, this);
        loadTasks.put(campaign.getCampaignId(), loadTask);
        loadTask.executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    /**
     * Downloads only the image chosen for the current application size. The pair's two values go
     * to DownloadItem in the same places as the video's file and hash.
     */
    private void loadStatic(MRGSAdvertisingCampaign campaign, File root) {
        MRGSLog.function();
        Pair<String, String> image = CampaignPaths.getSuitableImage(campaign,
                MRGSDevice.getInstance().getApplicationWidth(), MRGSDevice.getInstance().getApplicationHeight());
        String suitableImageName = CampaignPaths.getSuitableImageName(campaign, MRGSDevice.getInstance());
        File campaignDir = new File(root, campaign.getCampaignId());
        campaignDir.mkdirs();
        ArrayList<DownloadItem> tasks = new ArrayList<>();
        if (suitableImageName != null) {
            tasks.add(new DownloadItem(
                    image.first,
                    new File(campaignDir, suitableImageName),
                    image.second
            ));
        }
        FileDownloadTask loadTask = new FileDownloadTask(campaign.getCampaignId(), tasks, this);
        loadTasks.put(campaign.getCampaignId(), loadTask);
        loadTask.executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    /**
     * The image and the video share one task, so loadTasks holds a single entry for the campaign
     * and isReady waits for that task only.
     */
    private void loadVideo(MRGSAdvertisingCampaign campaign, File root) {
        MRGSLog.function();
        Pair<String, String> image = CampaignPaths.getSuitableImage(campaign,
                MRGSDevice.getInstance().getApplicationWidth(), MRGSDevice.getInstance().getApplicationHeight());
        String suitableImageName = CampaignPaths.getSuitableImageName(campaign, MRGSDevice.getInstance());
        String videoName = CampaignPaths.getVideoName(campaign);
        File campaignDir = new File(root, campaign.getCampaignId());
        campaignDir.mkdirs();
        ArrayList<DownloadItem> tasks = new ArrayList<>();
        if (suitableImageName != null) {
            tasks.add(new DownloadItem(
                    image.first,
                    new File(campaignDir, suitableImageName),
                    image.second
            ));
        }
        if (videoName != null) {
            tasks.add(new DownloadItem(
                    campaign.getCreativeVideoFile(),
                    new File(campaignDir, videoName),
                    campaign.getCreativeVideoFileHash())
            );
        }
        FileDownloadTask loadTask = new FileDownloadTask(campaign.getCampaignId(), tasks, this);
        loadTasks.put(campaign.getCampaignId(), loadTask);
        loadTask.executeOnExecutor(ThreadUtils.getSerialExecutor());
    }

    /**
     * Removes the playable file, background image and index page, then a __MACOSX folder if one is
     * present. contentReady is cleared only when a file actually existed and was deleted.
     */
    private void removeOldFiles(@NonNull MRGSAdvertisingCampaign campaign, @NonNull File root) {
        String playablePath = CampaignPaths.getPlayablePath(campaign, root);
        if (playablePath != null) {
            File content = new File(playablePath);
            if (content.exists() && content.delete()) {
                contentReady = false;
                MRGSLog.vp("MRGSAdvertising content removed at path " + playablePath);
            }
        }
        Optional<String> backgroundPath = CampaignPaths.getBackgroundImage(campaign, root);
        if (backgroundPath.isPresent()) {
            File content = new File(backgroundPath.get());
            if (content.exists() && content.delete()) {
                contentReady = false;
                MRGSLog.vp("MRGSAdvertising content removed at path " + backgroundPath);
            }
        }
        String indexHtmlPath = CampaignPaths.getIndexHtmlPath(campaign, root);
        if (indexHtmlPath != null) {
            File content = new File(indexHtmlPath);
            if (content.exists() && content.delete()) {
                contentReady = false;
                MRGSLog.vp("MRGSAdvertising content removed at path " + indexHtmlPath);
            }
        }
        File campaignDir = new File(root, campaign.getCampaignId());
        File macDir = new File(campaignDir, "__MACOSX");
        // Children are deleted first because File.delete fails on a non-empty directory. Only
        // direct children are removed, so a nested folder that still holds files keeps macDir in
        // place.
        if (macDir.exists() && macDir.isDirectory()) {
            File[] macContent = macDir.listFiles();
            if (macContent != null && macContent.length > 0) {
                for (File item : macContent) {
                    item.delete();
                }
            }
            macDir.delete();
        }
    }

    /**
     * True only after a task has reported loaded since the last prepare and no task is pending.
     */
    boolean isReady() {
        return contentReady && loadTasks.size() == 0;
    }

    void prepare(MRGSAdvertisingCampaign campaign, File root) {
        prepareContent(campaign, root);
    }

    /**
     * Returns false when the campaign directory is missing.
     */
    boolean isContentCached(MRGSAdvertisingCampaign campaign, File cacheRoot) {
        File campaignDir = new File(cacheRoot, campaign.getCampaignId());
        boolean result = false;
        if (campaignDir.exists()) {
            // Check static
            String fileName = CampaignPaths.getSuitableImageName(campaign, MRGSDevice.getInstance());
            if (fileName != null) {
                File content = new File(campaignDir, fileName);
                result = content.exists();
            }
            // Check video
            fileName = CampaignPaths.getVideoName(campaign);
            if (fileName != null) {
                File content = new File(campaignDir, fileName);
                result = content.exists();
            }
            // Check playable
            fileName = CampaignPaths.getPlayableName(campaign);
            if (fileName != null) {
                File content = new File(campaignDir, fileName);
                result = content.exists();
            }
        }
        return result;
    }

    /**
     * Known files go first, then removeOldFiles clears the rest, and only then the directory,
     * because File.delete removes only an empty directory. The logged success is false if anything
     * is left inside.
     */
    void deleteContent(final MRGSAdvertisingCampaign campaign, File cacheRoot) {
        File campaignDir = new File(CampaignPaths.getCampaignDirPath(campaign, cacheRoot));
        if (campaignDir.exists()) {
            // Delete static
            String path = CampaignPaths.getSuitableImagePath(campaign, cacheRoot);
            if (path != null) {
                File content = new File(path);
                if (content.exists() && content.delete()) {
                    contentReady = false;
                    MRGSLog.vp("MRGSAdvertising content removed at path " + path);
                }
            }
            // Delete video
            path = CampaignPaths.getVideoPath(campaign, cacheRoot);
            if (path != null) {
                File content = new File(path);
                if (content.exists() && content.delete()) {
                    contentReady = false;
                    MRGSLog.vp("MRGSAdvertising content removed at path " + path);
                }
            }
            // Remove unnecessary files
            removeOldFiles(campaign, cacheRoot);
            //Delete campaign dir
            boolean deleted = campaignDir.delete();
            MRGSLog.vp("MRGSAdvertising delete content(id: " + campaign.getCampaignId()+ ") success: " + deleted);

        } else {
            MRGSLog.error("MRGSAdvertising Can not delete content. No file at path " +  cacheRoot.getAbsolutePath());
        }
    }

    /**
     * The task entry is removed before the listener runs, so isReady already sees the map without
     * it.
     */
    @Override
    public void onLoaded(String taskId) {
        contentReady = true;
        loadTasks.remove(taskId);
        listener.onLoadingFinished();
    }

    /**
     * contentReady is left unchanged; prepare set it to false, so isReady stays false after a
     * failure.
     */
    @Override
    public void onFailed(String taskId, FileLoader.LoadingStatus status) {
        loadTasks.remove(taskId);
        listener.onLoadingFailed(status);
    }
}
