package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;

/**
 * One step of an {@link HttpClient} call. Steps run in the order they were added, each handing
 * the request on through {@link Chain#proceed(Request)}; the last one reaches the network.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface Interceptor {

    @NonNull
    HttpResponse intercept(@NonNull Chain chain) throws IOException;

    interface Chain {
        @NonNull
        Request request();

        @NonNull
        HttpResponse proceed(@NonNull Request request) throws IOException;
    }
}
