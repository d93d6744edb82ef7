package standin.spotify;

// Stand-in for the Spotify desktop app (not available here): its MPRIS player on a D-Bus session bus.
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.types.Variant;

import standin.web.Catalogue;

/**
 * {@code org.mpris.MediaPlayer2.spotify}: opens a track URI and plays it, pauses, seeks and takes a
 * volume; its position advances while it plays and stops at the track's end (the catalogue's length).
 * {@code SpotifyApp BUS_SOCKET [DATA_DIR]} starts a private session bus there and the app on it,
 * and prints what changes.
 */
public final class SpotifyApp implements AutoCloseable {

    @DBusInterfaceName("org.mpris.MediaPlayer2.Player")
    public interface Player extends DBusInterface {
        void Play();

        void Pause();

        void OpenUri(String uri);

        void SetPosition(DBusPath trackId, long positionUs);
    }

    /** The exported player object. */
    public final class App implements Player, Properties {
        @Override public String getObjectPath() { return "/org/mpris/MediaPlayer2"; }

        @Override public synchronized void Play() {
            if (track != null && !playing) { playing = true; since = System.currentTimeMillis(); }
            report();
        }

        @Override public synchronized void Pause() { position = position(); playing = false; report(); }

        @Override
        public synchronized void OpenUri(String uri) {
            track = uri.substring(uri.lastIndexOf(':') + 1);
            Catalogue.Track t = catalogue.bySpotify(track);
            lengthMs = t == null ? 0 : t.durationMs;
            position = 0;
            since = System.currentTimeMillis();
            playing = true;
            report();
        }

        @Override
        public synchronized void SetPosition(DBusPath trackId, long positionUs) {
            if (track != null && trackId.getPath().endsWith("/" + track)) {
                position = positionUs / 1000;
                since = System.currentTimeMillis();
                report();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <A> A Get(String iface, String name) {
            return (A) GetAll(iface).get(name);
        }

        @Override
        public synchronized <A> void Set(String iface, String name, A value) {
            if (name.equals("Volume")) volume = ((Number) value).doubleValue();
            report();
        }

        @Override
        public synchronized Map<String, Variant<?>> GetAll(String iface) {
            Map<String, Variant<?>> m = new HashMap<>();
            long pos = position();
            m.put("PlaybackStatus", new Variant<>(track == null ? "Stopped" : playing ? "Playing" : "Paused"));
            m.put("Position", new Variant<>(pos * 1000L));
            m.put("Volume", new Variant<>(volume));
            Map<String, Variant<?>> meta = new HashMap<>();
            if (track != null) {
                meta.put("mpris:trackid", new Variant<>(new DBusPath("/com/spotify/track/" + track)));
                meta.put("mpris:length", new Variant<>(lengthMs * 1000L));
            }
            m.put("Metadata", new Variant<>(meta, "a{sv}"));
            return m;
        }
    }

    private final DBusConnection bus;
    private final Catalogue catalogue;
    /** The player object; its methods are the app's own buttons too. */
    public final App app = new App();
    /** Print each change (the app started from its {@code main}). */
    private boolean printing;
    volatile String track;
    volatile boolean playing;
    volatile double volume = 1.0;
    /** The open track's length. */
    public volatile long lengthMs;
    private long position, since;

    /** Starts the app on the bus at {@code address} (e.g. {@code unix:path=/tmp/bus}). */
    public SpotifyApp(String address, Catalogue catalogue) throws Exception {
        this.catalogue = catalogue;
        bus = DBusConnectionBuilder.forAddress(address).withShared(false).build();
        bus.requestBusName("org.mpris.MediaPlayer2.spotify");
        bus.exportObject(app.getObjectPath(), app);
    }

    private synchronized long position() {
        long p = position + (playing ? System.currentTimeMillis() - since : 0);
        if (p >= lengthMs) {
            playing = false;
            position = p = lengthMs;
        }
        return p;
    }

    private void report() {
        if (!printing || track == null) return;
        Catalogue.Track t = catalogue.bySpotify(track);
        System.out.printf(java.util.Locale.ROOT, "spotify: %s, %s at %.1f s, volume %.2f%n", t == null ? track : t.artist + " - " + t.title,
                playing ? "playing" : "paused", position() / 1000.0, volume);
    }

    public String track() { return track; }
    public boolean playing() { return playing; }
    public double volume() { return volume; }

    /** Starts a private session bus listening at {@code socket}; the caller stops the process. */
    public static Process startBus(Path socket) throws IOException, InterruptedException {
        Files.createDirectories(socket.getParent());
        Files.deleteIfExists(socket);
        Path conf = socket.resolveSibling("bus.conf");
        Files.writeString(conf, """
                <!DOCTYPE busconfig PUBLIC "-//freedesktop//DTD D-Bus Bus Configuration 1.0//EN"
                 "http://www.freedesktop.org/standards/dbus/1.0/busconfig.dtd">
                <busconfig><type>session</type><listen>unix:path=%s</listen><auth>EXTERNAL</auth>
                <policy context="default"><allow send_destination="*" eavesdrop="true"/><allow eavesdrop="true"/><allow own="*"/></policy>
                </busconfig>""".formatted(socket));
        Process p = new ProcessBuilder("dbus-daemon", "--config-file=" + conf, "--nofork", "--nopidfile")
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !Files.exists(socket); i++) Thread.sleep(50);
        if (!Files.exists(socket)) throw new IOException("dbus-daemon did not start");
        return p;
    }

    /** {@code SpotifyApp BUS_SOCKET [DATA_DIR]}: a private session bus at the socket, the app on it, until stopped. */
    public static void main(String[] args) throws Exception {
        Path socket = Path.of(args.length > 0 ? args[0] : "run/standin/bus").toAbsolutePath();
        Process daemon = startBus(socket);
        Runtime.getRuntime().addShutdownHook(new Thread(daemon::destroy));
        SpotifyApp app = new SpotifyApp("unix:path=" + socket, Catalogue.load(Path.of(args.length > 1 ? args[1] : "stubs/data")));
        app.printing = true;
        System.out.println("Spotify app stand-in up: DBUS_SESSION_BUS_ADDRESS=unix:path=" + socket + "; type pause or play");
        // The app's own buttons: "pause" and "play" typed on the console.
        new java.io.BufferedReader(new java.io.InputStreamReader(System.in)).lines().forEach(line -> {
            if (line.trim().equals("pause")) app.app.Pause();
            else if (line.trim().equals("play")) app.app.Play();
        });
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        bus.close();
    }
}
