/*
 * Model of one advertising campaign, built from a server MRGSMap by fromMap and written back by
 * toMap. fromMap reads a base creative file with its hash, up to four resolution variants, an
 * optional video or HTML5 file, timing values and a link, and derives the content type from which
 * media file is present. Any exception while decoding makes fromMap log the error and return null
 * instead of a partial object. toMap writes optional pairs only when both the file and its hash
 * are set, so a campaign read with a file but no hash loses that file on a round trip.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSAdvertisingCampaign {

    /**
     * The getters and setters below expose the fields as they are; only fromMap and toMap add
     * rules about which keys are read or written.
     */
    private String campaignId;
    private String subId;

    private String link;

    private String creativeFile;
    private String creativeFileHash;

    private String creativeFile800;
    private String creativeFileHash800;

    private String creativeFile1200;
    private String creativeFileHash1200;

    private String creativeFile1920;
    private String creativeFileHash1920;

    private String creativeFile2400;
    private String creativeFileHash2400;

    private String creativeVideoFile;
    private String creativeVideoFileHash;

    private String creativeHtml5File;
    private String creativeHtml5FileHash;

    /**
     * sendTime, skipTime and clickTime default to 0 when their keys are absent; toMap writes each
     * one only when it is greater than 0.
     */
    private double sendTime;

    private int skipTime;
    private int clickTime;

    /**
     * Set only by fromMap's derivation or by setContentType; a campaign created in another way
     * keeps a null content type.
     */
    private ContentType contentType;

    /**
     * Every cast below throws ClassCastException on a value of the wrong type; the outer catch
     * turns that into a null result. For example, a send_time stored as an Integer instead of a
     * Double rejects the whole campaign.
     */
    public static MRGSAdvertisingCampaign fromMap(MRGSMap m) {
        try {
            MRGSAdvertisingCampaign creative = new MRGSAdvertisingCampaign();

            creative.setCampaignId((String) m.get("id"));
            // sub_id may arrive as a String or an Integer; an Integer such as 7 becomes "7", and
            // any other type leaves subId null.
            if (m.containsKey("sub_id")) {
                Object subIdObj = m.get("sub_id");
                if (subIdObj instanceof String) {
                    creative.subId = (String) subIdObj;
                } else if (subIdObj instanceof Integer) {
                    creative.subId = String.valueOf(subIdObj);
                }
            }

            // The base file and its hash are read without a containsKey check, so missing keys
            // simply leave them null.
            creative.setCreativeFile((String) m.get("creative_file"));
            creative.setCreativeFileHash((String) m.get("creative_file_hash"));

            if (m.containsKey("creative_file_800"))
                creative.setCreativeFile800((String) m.get("creative_file_800"));
            if (m.containsKey("creative_file_hash_800"))
                creative.setCreativeFileHash800((String) m.get("creative_file_hash_800"));

            if (m.containsKey("creative_file_1200"))
                creative.setCreativeFile1200((String) m.get("creative_file_1200"));
            if (m.containsKey("creative_file_hash_1200"))
                creative.setCreativeFileHash1200((String) m.get("creative_file_hash_1200"));

            if (m.containsKey("creative_file_1920"))
                creative.setCreativeFile1920((String) m.get("creative_file_1920"));
            if (m.containsKey("creative_file_hash_1920"))
                creative.setCreativeFileHash1920((String) m.get("creative_file_hash_1920"));

            if (m.containsKey("creative_file_2400"))
                creative.setCreativeFile2400((String) m.get("creative_file_2400"));
            if (m.containsKey("creative_file_hash_2400"))
                creative.setCreativeFileHash2400((String) m.get("creative_file_hash_2400"));

            // The hash is read only when the file key is present. A present key with an empty
            // value is turned into null so that it does not select VIDEO below. A present key with
            // a null value makes isEmpty throw, and the catch then returns null for the whole
            // campaign.
            if (m.containsKey("creative_video_file")) {
                creative.setCreativeVideoFile((String) m.get("creative_video_file"));
                creative.setCreativeVideoFileHash((String) m.get("creative_video_file_hash"));

                if (creative.getCreativeVideoFile().isEmpty()) {
                    creative.setCreativeVideoFile(null);
                }
            }

            if (m.containsKey("creative_html5_file")) {
                creative.setCreativeHtml5File((String) m.get("creative_html5_file"));
                creative.setCreativeHtml5FileHash((String) m.get("creative_html5_file_hash"));

                if (creative.getCreativeHtml5File().isEmpty()) {
                    creative.setCreativeHtml5File(null);
                }
            }

            if (m.containsKey("send_time"))
                creative.setSendTime((Double) m.get("send_time"));
            creative.setLink((String) m.get("link"));
            // skip_time and click_time are expected as numeric strings; "5" gives 5, a null value
            // keeps 0, and a non-numeric string throws NumberFormatException, which rejects the
            // campaign.
            if (m.containsKey("skip_time")) {
                String skipTime = (String) m.get("skip_time");
                if (skipTime != null) {
                    creative.skipTime = Integer.valueOf(skipTime);
                }
            }
            if (m.containsKey("click_time")) {
                String clickTime = (String) m.get("click_time");
                if (clickTime != null) {
                    creative.clickTime = Integer.valueOf(clickTime);
                }
            }

            // Video takes priority over HTML5, and HTML5 over a static creative. For example, a
            // campaign with both a video and an HTML5 file becomes VIDEO.
            creative.setContentType(creative.getCreativeVideoFile() != null ? ContentType.VIDEO :
                    creative.getCreativeHtml5File() != null ? ContentType.PLAYABLE :
                            ContentType.STATIC);

            return creative;
        } catch (Throwable e) {
            // prevent crash on malformed data
            MRGSLog.error("MRGSAdvertising error decoding campaign", e);
        }
        // Reached only after an exception, so callers must handle a null campaign.
        return null;
    }

    public MRGSMap toMap() {
        MRGSMap creative = new MRGSMap();
        // id, sub_id, link and the base file pair are always written, even when null, unlike the
        // optional pairs below.
        creative.put("id", getCampaignId());
        creative.put("sub_id", getSubId());
        creative.put("link", getLink());

        creative.put("creative_file", getCreativeFile());
        creative.put("creative_file_hash", getCreativeFileHash());

        if (creativeFile800 != null && creativeFileHash800 != null) {
            creative.put("creative_file_800", getCreativeFile800());
            creative.put("creative_file_hash_800", getCreativeFileHash800());
        }

        if (creativeFile1200 != null && creativeFileHash1200 != null) {
            creative.put("creative_file_1200", getCreativeFile1200());
            creative.put("creative_file_hash_1200", getCreativeFileHash1200());
        }

        if (creativeFile1920 != null && creativeFileHash1920 != null) {
            creative.put("creative_file_1920", getCreativeFile1920());
            creative.put("creative_file_hash_1920", getCreativeFileHash1920());
        }

        if (creativeFile2400 != null && creativeFileHash2400 != null) {
            creative.put("creative_file_2400", getCreativeFile2400());
            creative.put("creative_file_hash_2400", getCreativeFileHash2400());
        }

        // A video file whose hash was absent is not written, so reading the result back with
        // fromMap yields STATIC (or PLAYABLE) instead of VIDEO.
        if (creativeVideoFile != null && creativeVideoFileHash != null) {
            creative.put("creative_video_file", getCreativeVideoFile());
            creative.put("creative_video_file_hash", getCreativeVideoFileHash());
        }

        if (creativeHtml5File != null && creativeHtml5FileHash != null) {
            creative.put("creative_html5_file", getCreativeHtml5File());
            creative.put("creative_html5_file_hash", getCreativeHtml5FileHash());
        }

        // The times are written as strings to match the string parsing in fromMap; send_time stays
        // a double, to match the Double cast there.
        if (skipTime > 0) {
            creative.put("skip_time", String.valueOf(skipTime));
        }
        if (clickTime > 0) {
            creative.put("click_time", String.valueOf(clickTime));
        }
        if (sendTime > 0) {
            creative.put("send_time", sendTime);
        }

        return creative;
    }

    public int getClickTime() {
        return clickTime;
    }

    public void setSendTime(double sendTime) {
        this.sendTime = sendTime;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getCreativeFileHash() {
        return creativeFileHash;
    }

    public String getCreativeFile() {
        return creativeFile;
    }

    public String getCreativeFile1200() {
        return creativeFile1200;
    }

    public String getCreativeFileHash1200() {
        return creativeFileHash1200;
    }

    public String getCreativeFile1920() {
        return creativeFile1920;
    }

    public String getCreativeFileHash1920() {
        return creativeFileHash1920;
    }

    public String getCreativeFile2400() {
        return creativeFile2400;
    }

    public String getCreativeFileHash2400() {
        return creativeFileHash2400;
    }

    public String getCreativeFile800() {
        return creativeFile800;
    }

    public String getCreativeFileHash800() {
        return creativeFileHash800;
    }

    public String getLink() {
        return link;
    }

    public double getSendTime() {
        return sendTime;
    }

    public int getSkipTime() {
        return skipTime;
    }

    @Nullable
    public String getSubId() {
        return subId;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getCreativeVideoFile() {
        return creativeVideoFile;
    }

    public String getCreativeVideoFileHash() {
        return creativeVideoFileHash;
    }

    public String getCreativeHtml5File() {
        return creativeHtml5File;
    }

    public String getCreativeHtml5FileHash() {
        return creativeHtml5FileHash;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    void setCreativeFileHash(String creativeFileHash) {
        this.creativeFileHash = creativeFileHash;
    }

    public void setCreativeFile(String file) {
        creativeFile = file;
    }

    public void setCreativeFileHash1200(String creativeFileHash1200) {
        this.creativeFileHash1200 = creativeFileHash1200;
    }

    public void setCreativeFileHash1920(String creativeFileHash1920) {
        this.creativeFileHash1920 = creativeFileHash1920;
    }

    public void setCreativeFileHash2400(String creativeFileHash2400) {
        this.creativeFileHash2400 = creativeFileHash2400;
    }

    public void setCreativeFileHash800(String creativeFileHash800) {
        this.creativeFileHash800 = creativeFileHash800;
    }

    public void setCreativeFile1200(String creativeFile1200) {
        this.creativeFile1200 = creativeFile1200;
    }

    public void setCreativeFile1920(String creativeFile1920) {
        this.creativeFile1920 = creativeFile1920;
    }

    public void setCreativeFile2400(String creativeFile2400) {
        this.creativeFile2400 = creativeFile2400;
    }

    public void setCreativeFile800(String creativeFile800) {
        this.creativeFile800 = creativeFile800;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    void setCreativeVideoFileHash(String creativeVideoFileHash) {
        this.creativeVideoFileHash = creativeVideoFileHash;
    }

    public void setCreativeVideoFile(String creativeVideoFile) {
        this.creativeVideoFile = creativeVideoFile;
    }

    public void setCreativeHtml5FileHash(String creativeHtml5FileHash) {
        this.creativeHtml5FileHash = creativeHtml5FileHash;
    }

    public void setCreativeHtml5File(String creativeHtml5File) {
        this.creativeHtml5File = creativeHtml5File;
    }

    public enum ContentType {
        VIDEO,
        STATIC,
        PLAYABLE
    }
}
