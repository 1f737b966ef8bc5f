/*
 * Adds JSON headers to every request passing through an HttpClient chain.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;

/**
 * Marks the body and the expected answer as JSON.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ContentInterceptor implements Interceptor {

    @NonNull
    @Override
    public HttpResponse intercept(@NonNull Chain chain) throws IOException {
        // withHeader returns copies, so the queued Request gains no headers; a header of the same
        // name set earlier in the chain is replaced.
        return chain.proceed(chain.request()
                .withHeader("Content-Type", "application/json; charset=UTF-8")
                .withHeader("Accept", "application/json"));
    }
}
