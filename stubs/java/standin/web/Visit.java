package standin.web;

// Stand-in for the user's web browser: opens a link and follows its redirects, also to this machine's loopback.
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * {@code Visit URL}: what a signed-in user's browser does with a sign-in link, printing each address,
 * the cookies it is given and the address it ends on. A folder (a path or {@code file:} URI) is shown
 * with what it holds, as a file manager would. With the file named by {@code -Dstandin.browser.tamper}
 * present, the link's {@code code_challenge} is altered on the way.
 */
public final class Visit {
    private Visit() {}

    public static void main(String[] args) throws Exception {
        String url = args[0];
        if (url.startsWith("file:") || !url.contains("://")) {
            Path dir = url.startsWith("file:") ? Path.of(URI.create(url)) : Path.of(url);
            System.out.println("browser: folder " + dir.toAbsolutePath());
            try (Stream<Path> s = Files.list(dir)) {
                s.sorted().forEach(p -> System.out.println("browser:   " + p.getFileName()));
            }
            return;
        }
        String tamper = System.getProperty("standin.browser.tamper", "");
        if (!tamper.isEmpty() && Files.exists(Path.of(tamper))) url = url.replaceFirst("code_challenge=[^&]+", "code_challenge=altered");
        HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
        for (int hop = 0; hop < 10; hop++) {
            HttpResponse<String> r;
            try {
                r = http.send(HttpRequest.newBuilder(URI.create(url.replaceFirst("#.*", ""))).build(), HttpResponse.BodyHandlers.ofString());
            } catch (Exception e) {
                System.out.println("browser: ended on " + url + " (the page does not open: " + e + ")");
                return;
            }
            System.out.println("browser: " + r.statusCode() + " " + url);
            for (String c : r.headers().allValues("Set-Cookie")) System.out.println("browser: cookie " + c.split(";", 2)[0]);
            String next = r.headers().firstValue("Location").orElse(null);
            if (r.statusCode() / 100 != 3 || next == null) {
                System.out.println("browser: ended on " + url);
                return;
            }
            url = URI.create(url).resolve(next).toString();
        }
    }
}
