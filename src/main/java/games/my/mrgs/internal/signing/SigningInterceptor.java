package games.my.mrgs.internal.signing;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;

import java.io.IOException;

/**
 * Signs each request just before it is sent, so a resent request gets a fresh signature.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class SigningInterceptor implements Interceptor {

    private final RequestSigner signer;

    public SigningInterceptor(@NonNull RequestSigner signer) {
        this.signer = signer;
    }

    @NonNull
    @Override
    public HttpResponse intercept(@NonNull Chain chain) throws IOException {
        return chain.proceed(signer.sign(chain.request()));
    }
}
