package games.my.mrgs.internal.api;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpResponse {

    private final int code;
    private final String body;
    private final String errorBody;

    public HttpResponse(int code, @Nullable String body, @Nullable String errorBody) {
        this.code = code;
        this.body = body;
        this.errorBody = errorBody;
    }

    public int getCode() {
        return code;
    }

    /**
     * The answer of a successful call; null once {@link ErrorInterceptor} has moved it to the
     * error body.
     */
    @Nullable
    public String getBody() {
        return body;
    }

    @Nullable
    public String getErrorBody() {
        return errorBody;
    }
}
