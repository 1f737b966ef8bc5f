/*
 * Holds one HTTP exchange: the setters fill in the target, headers, params, timeouts and body,
 * execute sends it through HttpURLConnection, and the getters read the status, reason phrase and
 * text that execute stored. Results live in fields of the instance, so the getters give null or 0
 * until execute returns, and a second execute overwrites them.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One plain HTTP request. GET puts the params in the query string, POST sends them form-encoded
 * in the body, or sends the body text when one is set. The answer is read whatever the status code.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MRGSRestClient {

    public enum RequestMethod {
        GET,
        POST
    }

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Pairs are kept in a list rather than a map, so a name added twice is sent twice, in the
     * order added.
     */
    private final List<String[]> params = new ArrayList<>();
    /**
     * Both timeouts are in milliseconds; 30000 is 30 s.
     */
    private int connectTimeout = 30000;
    private int readTimeout = 30000;
    /**
     * Null means a POST sends the encoded params; any non-null text, even "", is sent instead.
     */
    private String body;

    private String response;
    private int responseCode;
    private String reasonPhrase;

    public MRGSRestClient(@NonNull String url) {
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    /**
     * A POST sends this text as it is, with the Content-Type its headers give, instead of the
     * form-encoded params.
     */
    public void setBody(@Nullable String body) {
        this.body = body;
    }

    public void execute(@NonNull RequestMethod method) throws IOException {
        final String query = encodeParams();
        String target = url;
        // The query is built for both methods, but only a GET puts it in the address; an empty
        // query leaves the address as it is.
        if (method == RequestMethod.GET && query.length() > 0) {
            target += (url.contains("?") ? "&" : "?") + query;
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Headers are set before the POST branch, so for a form-encoded POST the Content-Type
            // below replaces any Content-Type header the caller added.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (method == RequestMethod.POST) {
                // The length is counted in UTF-8 bytes, not characters: "é" is one char but two
                // bytes, and the fixed-length mode below must be given the exact byte count.
                final byte[] bytes = (body != null ? body : query).getBytes("UTF-8");
                connection.setDoOutput(true);
                if (body == null) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }
                connection.setFixedLengthStreamingMode(bytes.length);
                final OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            // For a GET nothing was written, so reading the code is what sends the request.
            responseCode = connection.getResponseCode();
            reasonPhrase = connection.getResponseMessage();
            // Codes of 400 and up are read from the error stream, because getInputStream throws
            // for them; the error stream can be null when the server sent no body, and readString
            // turns that into "".
            response = readString(responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
        } finally {
            // Runs even when sending or reading throws, so the connection is released either way.
            connection.disconnect();
        }
    }

    @Nullable
    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Nullable
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    private String encodeParams() throws IOException {
        final StringBuilder sb = new StringBuilder();
        for (String[] param : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value becomes "", e.g. name "a b" with a null value gives "a+b=", since
            // URLEncoder writes spaces as '+'.
            sb.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * A missing stream (no body) gives "".
     */
    @NonNull
    private static String readString(@Nullable InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole answer is buffered in memory and decoded as UTF-8, whatever charset the
            // server declared.
            IoUtils.copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
