package standin.web;

// Stand-in for the online services the mod talks to (none reachable here): one HTTPS server on
// this machine for all their host names, doing the real work on a small catalogue.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves every host the mod names on 127.0.0.1:443 (or {@code -Dlunify.standin.port}). The mod
 * keeps its real host names: runs point them here with {@code -Djdk.net.hosts.file=FILE} and trust
 * the server's self-signed certificate with {@code -Djavax.net.ssl.trustStore=FILE}; {@link #prepare}
 * writes both files.
 */
public final class WebServer {
    private static final String PASS = "changeit";
    /** The Lunify game server's name (its stand-in is reached through the host example's {@code join}). */
    private static final String GAME_HOST = "play.musichub.example";

    public final Catalogue catalogue;
    public final SiteService site;
    public final LyricsSites lyrics;
    public final YandexService yandex;
    public final SoundCloudService soundcloud;
    public final SpotifyService spotify;
    public final MediaService media;
    private final Map<String, Web.Service> byHost = new LinkedHashMap<>();
    private HttpsServer server;

    public WebServer(Path dataDir) throws IOException {
        catalogue = Catalogue.load(dataDir);
        site = new SiteService(catalogue);
        byHost.put("music-site.example", site);
        // Modrinth's API host is answered by the same SiteService as the music site, so its
        // replies come from the local catalogue, unlike the real Modrinth API, which serves
        // Modrinth's own project index.
        byHost.put("api.modrinth.com", site);
        lyrics = new LyricsSites(catalogue);
        serve(lyrics, LyricsSites.HOSTS);
        yandex = new YandexService(catalogue);
        serve(yandex, YandexService.HOSTS);
        soundcloud = new SoundCloudService(catalogue);
        serve(soundcloud, SoundCloudService.HOSTS);
        spotify = new SpotifyService(catalogue);
        serve(spotify, SpotifyService.HOSTS);
        media = new MediaService(catalogue);
        serve(media, MediaService.HOST);
    }

    /** Adds a service for more host names. */
    public void serve(Web.Service service, String... hosts) {
        for (String h : hosts) byHost.put(h, service);
    }

    public List<String> hosts() { return List.copyOf(byHost.keySet()); }

    /**
     * Writes the hosts file (every host name to 127.0.0.1) and a key store plus trust store for a
     * certificate naming them all, where the JVM settings say, unless they are there already.
     */
    public void prepare() throws Exception {
        Path hostsFile = Path.of(System.getProperty("jdk.net.hosts.file", "standin/hosts"));
        Path trust = Path.of(System.getProperty("javax.net.ssl.trustStore", "standin/truststore.p12"));
        Files.createDirectories(hostsFile.toAbsolutePath().getParent());
        Files.createDirectories(trust.toAbsolutePath().getParent());
        StringBuilder hostsText = new StringBuilder();
        for (String h : byHost.keySet()) hostsText.append("127.0.0.1 ").append(h).append('\n');
        hostsText.append("127.0.0.1 ").append(GAME_HOST).append('\n');
        Files.writeString(hostsFile, hostsText);
        Path keys = keyStore();
        Path named = keys.resolveSibling("standin-names.txt");
        if (Files.exists(keys) && Files.exists(trust) && Files.exists(named) && Files.readString(named).equals(hostsText.toString())) return;
        Files.deleteIfExists(keys);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : byHost.keySet()) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        Path cer = keys.resolveSibling("standin.cer");
        run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Lunify stand-in", "-ext", san.toString(), "-keystore", keys.toString(),
                "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        run(keytool, "-exportcert", "-alias", "standin", "-keystore", keys.toString(), "-storepass", PASS, "-file", cer.toString());
        Files.deleteIfExists(trust);
        run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cer.toString(), "-keystore", trust.toString(),
                "-storetype", "PKCS12", "-storepass", PASS);
        Files.writeString(named, hostsText);
    }

    private static Path keyStore() {
        Path trust = Path.of(System.getProperty("javax.net.ssl.trustStore", "standin/truststore.p12"));
        return trust.toAbsolutePath().resolveSibling("standin-keys.p12");
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    public void start() throws Exception {
        prepare();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore().toFile())) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("lunify.standin.port", 443);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-web");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::exchange);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Web.Res res;
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        URI uri = ex.getRequestURI();
        try {
            Map<String, String> headers = new HashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Web.Req req = new Web.Req(ex.getRequestMethod(), host, uri.getRawPath(), Web.params(uri.getRawQuery()), headers, body);
            Web.Service s = byHost.get(host);
            res = s == null ? Web.Res.notFound() : s.handle(req);
            if (res == null) res = Web.Res.notFound();
        } catch (Exception e) {
            res = Web.Res.text(500, "text/plain", String.valueOf(e));
        }
        System.out.println("web: " + ex.getRequestMethod() + " " + host + uri.getRawPath() + " " + res.status());
        ex.getResponseHeaders().set("Content-Type", res.type());
        res.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if (res.streamer() != null) {
            ex.sendResponseHeaders(res.status(), 0);
            try {
                res.streamer().write(ex.getResponseBody());
            } catch (Exception e) {
                // the listener went away
            }
            ex.close();
            return;
        }
        ex.sendResponseHeaders(res.status(), res.body().length == 0 ? -1 : res.body().length);
        if (res.body().length > 0) ex.getResponseBody().write(res.body());
        ex.close();
    }

    /**
     * Runs the server until stopped: {@code WebServer DATA_DIR}. A console line
     * {@code soundcloud new-client-id} gives SoundCloud's web client a new id.
     */
    public static void main(String[] args) throws Exception {
        WebServer w = new WebServer(Path.of(args.length > 0 ? args[0] : "stubs/data"));
        w.start();
        System.out.println("stand-in web server up for " + w.hosts());
        var console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.trim().equals("soundcloud new-client-id")) {
                w.soundcloud.newClientId();
                System.out.println("soundcloud: the web client has a new id");
            } else if (!line.isBlank()) System.out.println("unknown command: " + line);
        }
        Thread.currentThread().join();
    }
}
