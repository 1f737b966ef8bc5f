package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;

/**
 * An answer outside 2xx is an error: what the server sent becomes the error body and the body is
 * left empty.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ErrorInterceptor implements Interceptor {

    @NonNull
    @Override
    public HttpResponse intercept(@NonNull Chain chain) throws IOException {
        final HttpResponse response = chain.proceed(chain.request());
        if (response.getCode() >= 200 && response.getCode() < 300) {
            return response;
        }
        return new HttpResponse(response.getCode(), null, response.getBody());
    }
}
