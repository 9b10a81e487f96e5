package com.fenravan.iv.client.browser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Sends a request and reads the answer with a size cap, so a broken or hostile server cannot
 * make the client buffer an unbounded body. Over the cap, the read stops with an IOException.
 */
public final class SafeHttp {
    /** Default caps: 4 MiB for text, 32 MiB for binary answers (images, audio). */
    private static final long MAX_TEXT = 4L * 1024 * 1024;
    private static final long MAX_BYTES = 32L * 1024 * 1024;

    private SafeHttp() {}

    public static HttpResponse<String> send(HttpClient client, HttpRequest request) throws IOException, InterruptedException {
        return send(client, request, MAX_TEXT);
    }

    public static HttpResponse<String> send(HttpClient client, HttpRequest request, long maxBytes)
            throws IOException, InterruptedException {
        // The body is streamed, so nothing is buffered before the cap applies.
        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Decoded as UTF-8 whatever charset the response declares.
        return new Capped<>(response, new String(read(response.body(), maxBytes), StandardCharsets.UTF_8));
    }

    public static HttpResponse<byte[]> sendBytes(HttpClient client, HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        return new Capped<>(response, read(response.body(), MAX_BYTES));
    }

    private static byte[] read(InputStream in, long maxBytes) throws IOException {
        // Closing the stream on success and on overflow alike releases the connection.
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Counted before writing, so no bytes past the cap reach the buffer. With the 4
                // MiB cap, the read fails as soon as the total passes 4,194,304.
                total += n;
                if (total > maxBytes) throw new IOException("response larger than " + maxBytes + " bytes");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The original response with its body replaced by the bytes read. */
    private record Capped<T>(HttpResponse<InputStream> raw, T body) implements HttpResponse<T> {
        @Override public int statusCode() { return raw.statusCode(); }
        @Override public HttpRequest request() { return raw.request(); }
        /**
         * Redirect history is not carried over.
         */
        @Override public java.util.Optional<HttpResponse<T>> previousResponse() { return java.util.Optional.empty(); }
        @Override public java.net.http.HttpHeaders headers() { return raw.headers(); }
        @Override public java.util.Optional<javax.net.ssl.SSLSession> sslSession() { return raw.sslSession(); }
        @Override public java.net.URI uri() { return raw.uri(); }
        @Override public HttpClient.Version version() { return raw.version(); }
    }
}
