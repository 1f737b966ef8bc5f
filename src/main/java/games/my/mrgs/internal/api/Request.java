package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A POST to the back-end. Immutable: interceptors add headers to a copy, so the request kept in
 * the send queue stays the one the callbacks are given.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Request {

    private final String url;
    private final String action;
    private final String body;
    private final boolean retryable;
    private final Map<String, String> headers;

    /**
     * @param action name the answer's listeners know the request by
     */
    public Request(@NonNull String url, @NonNull String action, @Nullable String body, boolean retryable) {
        this(url, action, body, retryable, Collections.<String, String>emptyMap());
    }

    private Request(String url, String action, String body, boolean retryable, Map<String, String> headers) {
        this.url = url;
        this.action = action;
        this.body = body;
        this.retryable = retryable;
        this.headers = Collections.unmodifiableMap(headers);
    }

    @NonNull
    public Request withHeader(@NonNull String name, @NonNull String value) {
        final Map<String, String> copy = new LinkedHashMap<>(headers);
        copy.put(name, value);
        return new Request(url, action, body, retryable, copy);
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    public String getAction() {
        return action;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    public boolean isRetryable() {
        return retryable;
    }

    @NonNull
    public Map<String, String> getHeaders() {
        return headers;
    }
}
