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
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            if (!allows(url)) throw new IOException("Host not allowed: " + url);
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(body));
            if (headers != null) headers.forEach(b::header);
            HttpResponse<String> r = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
            String next = r.statusCode() / 100 == 3 ? r.headers().firstValue("Location").orElse(null) : null;
            if (next == null) return new Reply(r.statusCode(), r.body());
            url = URI.create(url).resolve(next).toString();
        }
        throw new IOException("Too many redirects: " + url);
    }
}
