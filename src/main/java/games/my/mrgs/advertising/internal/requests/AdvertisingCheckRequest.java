package games.my.mrgs.advertising.internal.requests;

import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.history.HistorySerializer;
import games.my.mrgs.internal.RequestWrapper;
import games.my.mrgs.utils.StringUtils;

/**
 * {@code iuas_check_campaign} request.
 * <p> Parameters:
 * <ul><li> md5_header: 1 </li>
 * <li> userAgentSupported: 1 </li>
 * <li> full_url_supported: 1 </li>
 * <li> cross_promo: 1 </li>
 * <li> DONT_RESEND: {@code true} </li>
 * <li> SEND_NOW: {@code true} </li>
 * <li> forcevideo: 1 [if {@link Builder#setForceVideo(boolean)} was set] </li>
 * <li> html5Supported: 1 [with forcevideo, for {@link Build.VERSION#SDK_INT} >= {@link Build.VERSION_CODES#LOLLIPOP}, unless {@link Builder#setHtml5Supported(boolean)} was cleared] </li>
 * <li> advertisingid: [if {@link Builder#setAdvertisingId(int)} was called with a non-negative id] </li>
 * <li> userAgent: [if {@link Builder#setUserAgent(String)} was called with a non-empty value] </li>
 * <li> watch_history: [if {@link Builder#setWatchHistory(HistorySerializer)} was called] </li></ul>
 *
 * @see Builder#build()
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertisingCheckRequest extends RequestWrapper {

    /**
     * Every check request carries these fixed entries. The Builder only adds optional ones on top
     * of them.
     */
    private AdvertisingCheckRequest() {
        params.put("action", "iuas_check_campaign");
        data.put("userAgentSupported", 1);
        data.put("full_url_supported", 1);
        data.put("md5_header", 1);
        options.put("cross_promo", 1);
        options.put("DONT_RESEND", Boolean.TRUE);
        options.put("SEND_NOW", Boolean.TRUE);
    }

    public static class Builder {
        /**
         * -1 means unset. build() sends advertisingid only for values >= 0, so 0 is a valid id.
         */
        private int advertisingId = -1;
        private boolean forceVideo;
        /**
         * This is consulted only when forceVideo is set and the device runs LOLLIPOP (API 21) or
         * newer. Otherwise html5Supported is never sent.
         */
        private boolean html5Supported = true;
        private HistorySerializer watchHistory;
        /**
         * The empty default keeps userAgent out of the request until a non-empty value is set.
         */
        private String userAgent = "";

        public Builder setAdvertisingId(int advertisingId) {
            this.advertisingId = advertisingId;
            return this;
        }

        /**
         * Each call creates a fresh request from the current fields, so one Builder can be built
         * more than once.
         */
        public MRGSMap build() {
            AdvertisingCheckRequest request = new AdvertisingCheckRequest();
            if (forceVideo) {
                request.data.put("forcevideo", 1);
                MRGSLog.vp("AdvertisingCheckRequest android version: " + Build.VERSION.SDK_INT);
                // Below LOLLIPOP, html5Supported is left out even when setHtml5Supported(true) was
                // called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (html5Supported) {
                        request.data.put("html5Supported", 1);
                    }
                }
            }

            if (advertisingId >= 0) {
                // Unlike the other optional fields, advertisingid goes into options, not data.
                request.options.put("advertisingid", advertisingId);
            }

            if (watchHistory != null) {
                // The history is converted when build() runs, not when the setter is called. Later
                // changes to the serializer reach only later builds.
                request.data.put("watch_history", watchHistory.toMap());
            }

            if (!StringUtils.isEmpty(userAgent)) {
                request.data.put("userAgent", userAgent);
            }

            return request.build();
        }

        /**
         * @see #build()
         */
        public Builder setForceVideo(boolean forceVideo) {
            this.forceVideo = forceVideo;
            return this;
        }

        /**
         * @see #build()
         */
        public Builder setHtml5Supported(boolean html5Supported) {
            this.html5Supported = html5Supported;
            return this;
        }

        /**
         * @see #build()
         */
        public Builder setWatchHistory(@Nullable HistorySerializer watchHistory) {
            this.watchHistory = watchHistory;
            return this;
        }

        /**
         * @see #build()
         */
        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }
    }
}
