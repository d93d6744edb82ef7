package standin.web;

// Stand-in for the user's web browser: opens a link and follows its redirects, also to this machine's loopback.
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * {@code Visit URL}: what a signed-in user's browser does with a sign-in link. With the file named
 * by {@code -Dstandin.browser.tamper} present, the link's {@code code_challenge} is altered on the way.
 */
public final class Visit {
    private Visit() {}

    public static void main(String[] args) throws Exception {
        String url = args[0];
        String tamper = System.getProperty("standin.browser.tamper", "");
        if (!tamper.isEmpty() && Files.exists(Path.of(tamper))) url = url.replaceFirst("code_challenge=[^&]+", "code_challenge=altered");
        HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
        for (int hop = 0; hop < 10; hop++) {
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
            System.out.println(r.statusCode() + " " + url);
            String next = r.headers().firstValue("Location").orElse(null);
            if (r.statusCode() / 100 != 3 || next == null) return;
            url = URI.create(url).resolve(next).toString();
        }
    }
}
