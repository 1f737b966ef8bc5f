/*
 * Works out on-disk locations and file names for a campaign's creatives under a cache root, with
 * one subfolder per campaign id. Each file name is the last "/" segment of the creative's remote
 * path. The static image is picked by the larger side of the app's screen area. hasCreative uses
 * the name helpers to decide whether a campaign has anything to show for its content type.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.Pair;
import games.my.mrgs.utils.StringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CampaignPaths {
    @NonNull
    public static File getCacheRoot(@NonNull Context context) {
        return new File(context.getCacheDir(), "piligrim");
    }

    public static String getCampaignDirPath(MRGSAdvertisingCampaign campaign, File root) {
        return new File(root, campaign.getCampaignId()).getAbsolutePath();
    }

    /**
     * Takes the chosen path from the pair's first element, so "a/b/img_1200.png" gives
     * "img_1200.png". It returns null when the chosen path is empty, including the fallback to the
     * generic creative.
     */
    public static String getSuitableImageName(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        Pair<String, String> suitable = getSuitableImage(campaign, device.getApplicationWidth(),
                device.getApplicationHeight());
        if (!StringUtils.isEmpty(suitable.first)) {
            String[] parts = suitable.first.split("/");
            return parts[parts.length - 1];
        }
        return null;
    }

    public static String getSuitableImagePath(MRGSAdvertisingCampaign campaign, File root) {
        File folder = new File(root, campaign.getCampaignId());
        String name = getSuitableImageName(campaign, MRGSDevice.getInstance());
        // A null name means no usable image, so there is no path either.
        return name == null ? null : new File(folder, name).getAbsolutePath();
    }

    public static Optional<String> getBackgroundImage(MRGSAdvertisingCampaign campaign, File root) {
        File folder = new File(root, campaign.getCampaignId());
        // The background uses a fixed file name inside the campaign folder.
        File image = new File(folder, "mrgs_background.png");

        // Unlike the other path helpers, this one checks that the file is on disk and reports its
        // absence as an empty Optional.
        if (image.exists()) {
            return Optional.of(image.getAbsolutePath());
        } else {
            return Optional.empty();
        }
    }

    public static String getIndexHtmlPath(MRGSAdvertisingCampaign campaign, File root) {
        File folder = new File(root, campaign.getCampaignId());
        // The path is built whether or not index.html has been downloaded.
        return new File(folder, "index.html").getAbsolutePath();
    }

    /**
     * Returns null when the HTML5 file is empty. Otherwise it returns the last "/" segment of it.
     */
    public static String getPlayableName(MRGSAdvertisingCampaign campaign) {
        String playableName = null;
        if (!StringUtils.isEmpty(campaign.getCreativeHtml5File())) {
            String[] parts = campaign.getCreativeHtml5File().split("/");
            playableName = parts[parts.length - 1];
        }
        return playableName;
    }

    public static String getPlayablePath(MRGSAdvertisingCampaign campaign, File root) {
        File folder = new File(root, campaign.getCampaignId());
        String name = getPlayableName(campaign);
        // A null or empty name yields null rather than the campaign folder itself.
        if (!StringUtils.isEmpty(name)) {
            return new File(folder, name).getAbsolutePath();
        }
        return null;
    }

    /**
     * Returns (path, hash) for the largest size tier whose threshold the bigger screen side
     * reaches and whose file is set. Later checks overwrite earlier ones. Example: a screen of
     * 1080x2000 gives size 2000; with the 800 and 1200 files set, 1920 empty and 2400 not reached,
     * the result is the 1200 pair.
     */
    public static Pair<String, String> getSuitableImage(MRGSAdvertisingCampaign campaign, int width, int height) {
        // Using the larger side makes the choice the same in portrait and landscape.
        int size = width <= height ? height : width;

        Pair<String, String> best = null;

        // The 800 tier has no size threshold, so it is the base choice whenever its file is set.
        if (!StringUtils.isEmpty(campaign.getCreativeFile800())) {
            best = new Pair<>(campaign.getCreativeFile800(), campaign.getCreativeFileHash800());
        }
        if (size >= 1200 && !StringUtils.isEmpty(campaign.getCreativeFile1200())) {
            best = new Pair<>(campaign.getCreativeFile1200(), campaign.getCreativeFileHash1200());
        }
        if (size >= 1920 && !StringUtils.isEmpty(campaign.getCreativeFile1920())) {
            best = new Pair<>(campaign.getCreativeFile1920(), campaign.getCreativeFileHash1920());
        }
        if (size >= 2400 && !StringUtils.isEmpty(campaign.getCreativeFile2400())) {
            best = new Pair<>(campaign.getCreativeFile2400(), campaign.getCreativeFileHash2400());
        }
        // When no tier file is set, the result falls back to the generic creative file and hash,
        // which may themselves be empty.
        if (best == null) {
            best = new Pair<>(campaign.getCreativeFile(), campaign.getCreativeFileHash());
        }

        MRGSLog.vp("MRGSAdvertisingUtils.getSuitableImagePath for width: " + size + " file: " + best.first +
                " hash: " + best.second);

        return best;
    }

    public static String getVideoName(MRGSAdvertisingCampaign campaign) {
        String videoName = null;
        if (!StringUtils.isEmpty(campaign.getCreativeVideoFile())) {
            String[] parts = campaign.getCreativeVideoFile().split("/");
            videoName = parts[parts.length - 1];
        }
        return videoName;
    }

    public static String getVideoPath(MRGSAdvertisingCampaign campaign, File root) {
        File campaignDir = new File(root, campaign.getCampaignId());
        String name = getVideoName(campaign);
        // Returns null when the campaign has no video file.
        return name == null ? null : new File(campaignDir, name).getAbsolutePath();
    }

    public static boolean hasCreative(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        // Each content type is checked only for the creative it needs. Any type not listed counts
        // as having no creative.
        switch(campaign.getContentType()) {
            case VIDEO:
                return !StringUtils.isEmpty(getVideoName(campaign));
            case STATIC:
                return !StringUtils.isEmpty(getSuitableImageName(campaign, device));
            case PLAYABLE:
                return !StringUtils.isEmpty(getPlayableName(campaign));
            default: return false;
        }
    }

    public static boolean isWebUrl(String url) {
        // The whole string must match Android's WEB_URL pattern, not just a part of it.
        return Patterns.WEB_URL.matcher(url).matches();
    }
}
