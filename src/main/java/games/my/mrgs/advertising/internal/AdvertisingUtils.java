package games.my.mrgs.advertising.internal;

import androidx.annotation.RestrictTo;

import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertisingUtils {

    /**
     * A full URL carries its own http or https scheme, e.g. "https://host/a.png". Anything else,
     * such as "files/a.png", is a path below the service base URL.
     */
    public static boolean isFullUrl(String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
