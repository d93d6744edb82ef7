package dev.musicplayer.net;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A small HTTPS client that talks only to the hosts it was made for: every request,
 * redirects included, must go over https to a host ending in one of the allowed suffixes.
 */
public final class SafeHttp {

    /** Status and body of one answer. */
    public record Reply(int status, String body) {}

    private static final int MAX_REDIRECTS = 5;
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER).build();

    private final Set<String> allowed;

    public SafeHttp(Set<String> allowedHostSuffixes) {
        this.allowed = allowedHostSuffixes;
    }

    /** Whether {@code url} is https on an allowed host. */
    public boolean allows(String url) {
        try {
            URI u = URI.create(url);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (!"https".equalsIgnoreCase(u.getScheme())) return false;
            for (String s : allowed) if (host.equals(s) || host.endsWith("." + s)) return true;
        } catch (IllegalArgumentException ignored) { }
        return false;
    }

    /** Sends one request ({@code body} may be null) and follows redirects within the allowed hosts. */
    public Reply send(String method, String url, Map<String, String> headers, String body)
            throws IOException, InterruptedException {
        HttpResponse<String> r = exchange(method, url, headers, body, HttpResponse.BodyHandlers.ofString());
        return new Reply(r.statusCode(), r.body());
    }

    /** The bytes at {@code url} (a GET); fails unless the answer is 2xx. */
    public byte[] download(String url, Map<String, String> headers) throws IOException, InterruptedException {
        HttpResponse<byte[]> r = exchange("GET", url, headers, null, HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() / 100 != 2) throw new IOException("HTTP " + r.statusCode());
        return r.body();
    }

    private <T> HttpResponse<T> exchange(String method, String url, Map<String, String> headers, String body,
                                         HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException {
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            if (!allows(url)) throw new IOException("Host not allowed: " + url);
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(body));
            if (headers != null) headers.forEach(b::header);
            HttpResponse<T> r = CLIENT.send(b.build(), handler);
            String next = r.statusCode() / 100 == 3 ? r.headers().firstValue("Location").orElse(null) : null;
            if (next == null) return r;
            url = URI.create(url).resolve(next).toString();
        }
        throw new IOException("Too many redirects: " + url);
    }
}
