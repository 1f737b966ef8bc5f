package games.my.mrgs.internal.signing;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSHelper;
import games.my.mrgs.internal.ServerConfig;
import games.my.mrgs.internal.api.Request;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the requests that go to the back-end, and only those. Headers added:
 * X-App-Id (the app id), X-Timestamp (seconds) and X-Signature, the lowercase hex
 * HMAC-SHA256, keyed with the app secret, of appId + "\n" + URL path + "\n" + timestamp + "\n" + body.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class RequestSigner {

    private final String appId;
    private final String clientId;
    private final ServerConfig serverConfig;

    /**
     * @param clientId the app secret, the signing key
     */
    public RequestSigner(@NonNull String appId, @NonNull String clientId, @NonNull ServerConfig serverConfig) {
        this.appId = appId;
        this.clientId = clientId;
        this.serverConfig = serverConfig;
    }

    @NonNull
    public Request sign(@NonNull Request request) {
        if (!request.getUrl().startsWith(serverConfig.getBaseUrl())) {
            return request;
        }
        final String timestamp = String.valueOf(MRGSHelper.getCurrentTimeSeconds());
        final String body = request.getBody() == null ? "" : request.getBody();
        final String payload = appId + "\n" + pathOf(request.getUrl()) + "\n" + timestamp + "\n" + body;
        return request.withHeader("X-App-Id", appId)
                .withHeader("X-Timestamp", timestamp)
                .withHeader("X-Signature", hmacSha256(payload));
    }

    private static String pathOf(String url) {
        try {
            return new URL(url).getPath();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    private String hmacSha256(String payload) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(clientId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return MRGSHelper.toHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
