/*
 * Runs each call through a chain of interceptors ending in one MRGSRestClient POST. Builder
 * collects timeouts and interceptors, and build copies them. Call.execute starts a RealChain at
 * index 0, each proceed hands the request on to the next index, and once the index passes the
 * list, send makes the network exchange.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.MRGSRestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sends {@link Request}s as POSTs through its interceptors, in the order they were added.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class HttpClient {

    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final List<Interceptor> interceptors;

    private HttpClient(Builder builder) {
        connectTimeoutMillis = builder.connectTimeoutMillis;
        readTimeoutMillis = builder.readTimeoutMillis;
        // The list is copied at build time, so interceptors added to the Builder afterwards do not
        // change this client.
        interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    @NonNull
    public Call newCall(@NonNull Request request) {
        return new Call(request);
    }

    public final class Call {
        private final Request request;

        Call(Request request) {
            this.request = request;
        }

        @NonNull
        public HttpResponse execute() throws IOException {
            // With ContentInterceptor then ErrorInterceptor added, chain 0 runs Content, which
            // adds headers and proceeds to chain 1. Chain 1 runs Error, which proceeds to chain 2;
            // that index is past the list, so chain 2 calls send. The response comes back through
            // Error, then Content.
            return new RealChain(0, request).proceed(request);
        }
    }

    private final class RealChain implements Interceptor.Chain {
        private final int index;
        private final Request request;

        RealChain(int index, Request request) {
            this.index = index;
            this.request = request;
        }

        @NonNull
        @Override
        public Request request() {
            return request;
        }

        @NonNull
        @Override
        public HttpResponse proceed(@NonNull Request request) throws IOException {
            // Each chain knows only its own index, and every interceptor is handed a new chain one
            // step further on; an interceptor that returns without calling proceed ends the call
            // there, and nothing is sent.
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new RealChain(index + 1, request));
            }
            return send(request);
        }
    }

    private HttpResponse send(Request request) throws IOException {
        final MRGSRestClient client = new MRGSRestClient(request.getUrl());
        client.setConnectTimeout(connectTimeoutMillis);
        client.setReadTimeout(readTimeoutMillis);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            client.addHeader(header.getKey(), header.getValue());
        }
        // A null body becomes "", so MRGSRestClient sends this text instead of form params and
        // never sets the form Content-Type; the Content-Type comes only from the request's
        // headers.
        client.setBody(request.getBody() == null ? "" : request.getBody());
        client.execute(MRGSRestClient.RequestMethod.POST);
        // Every status, including 4xx and 5xx, comes back as the body with a null error body;
        // moving it is left to an interceptor such as ErrorInterceptor.
        return new HttpResponse(client.getResponseCode(), client.getResponse(), null);
    }

    public static final class Builder {
        private int connectTimeoutMillis = 30000;
        private int readTimeoutMillis = 30000;
        private final List<Interceptor> interceptors = new ArrayList<>();

        @NonNull
        public Builder connectTimeout(long timeout, @NonNull TimeUnit unit) {
            // The millis are narrowed to int, e.g. 30 SECONDS gives 30000.
            connectTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        @NonNull
        public Builder readTimeout(long timeout, @NonNull TimeUnit unit) {
            readTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        @NonNull
        public Builder addInterceptor(@NonNull Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        @NonNull
        public HttpClient build() {
            return new HttpClient(this);
        }
    }
}
