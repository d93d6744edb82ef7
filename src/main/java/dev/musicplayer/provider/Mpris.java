package dev.musicplayer.provider;

import dev.musicplayer.MusicPlayerMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.interfaces.DBus;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.types.Variant;

/**
 * The Spotify desktop app over D-Bus MPRIS, on the user's session bus: open a track, play,
 * pause, seek, set the volume and read back what it plays.
 */
final class Mpris {
    private Mpris() {}

    private static final String BUS_NAME = "org.mpris.MediaPlayer2.spotify";
    private static final String PATH = "/org/mpris/MediaPlayer2";
    private static final String PLAYER = "org.mpris.MediaPlayer2.Player";
    /** After a failed connect, the bus is not tried again for this long. */
    private static final long RETRY_MS = 5000;

    /** What the app plays; {@code trackId} is the bare Spotify id. */
    record State(String trackId, boolean playing, long positionMs) {}

    /** A call to the app that may fail. */
    interface Call {
        void run() throws Exception;
    }

    @DBusInterfaceName(PLAYER)
    interface Player extends DBusInterface {
        void Play();

        void Pause();

        void OpenUri(String uri);

        void SetPosition(DBusPath trackId, long positionUs);
    }

    private static DBusConnection bus;
    private static long failedAt;

    static boolean linux() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
    }

    /** Whether the game itself runs in a Flatpak sandbox, which hides the app's bus name. */
    static boolean sandboxed() {
        return System.getenv("FLATPAK_ID") != null || Files.exists(Path.of("/.flatpak-info"));
    }

    private static synchronized DBusConnection bus() throws Exception {
        if (bus != null && bus.isConnected()) return bus;
        if (System.currentTimeMillis() - failedAt < RETRY_MS) throw new IllegalStateException("no session bus");
        try {
            bus = DBusConnectionBuilder.forSessionBus().withShared(false).build();
            return bus;
        } catch (Exception e) {
            failedAt = System.currentTimeMillis();
            bus = null;
            throw e;
        }
    }

    /** Whether the app is running and reachable. */
    static boolean available() {
        if (!linux()) return false;
        try {
            return bus().getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus.class)
                    .NameHasOwner(BUS_NAME);
        } catch (Exception e) {
            MusicPlayerMod.LOGGER.debug("MPRIS: no session bus: {}", e.getMessage());
            return false;
        }
    }

    private static Player player() throws Exception {
        return bus().getRemoteObject(BUS_NAME, PATH, Player.class);
    }

    private static Properties props() throws Exception {
        return bus().getRemoteObject(BUS_NAME, PATH, Properties.class);
    }

    static void openUri(String uri) throws Exception { player().OpenUri(uri); }

    static void play() throws Exception { player().Play(); }

    static void pause() throws Exception { player().Pause(); }

    static void setVolume(double volume01) throws Exception {
        props().Set(PLAYER, "Volume", Math.max(0.0, Math.min(1.0, volume01)));
    }

    /** Seeks within the given track; a failure is only logged. */
    static void setPosition(String trackId, long ms) {
        try {
            player().SetPosition(new DBusPath("/com/spotify/track/" + trackId), Math.max(0, ms) * 1000L);
        } catch (Exception e) {
            MusicPlayerMod.LOGGER.debug("MPRIS: seek failed: {}", e.getMessage());
        }
    }

    /** What the app plays now, or null when it cannot be asked. */
    static State state() {
        try {
            Properties p = props();
            String status = p.Get(PLAYER, "PlaybackStatus");
            Number position = p.Get(PLAYER, "Position");
            Map<String, ?> meta = p.Get(PLAYER, "Metadata");
            Object id = meta == null ? null : meta.get("mpris:trackid");
            if (id instanceof Variant<?> v) id = v.getValue();
            String raw = id == null ? "" : String.valueOf(id);
            String bare = raw.substring(Math.max(raw.lastIndexOf('/'), raw.lastIndexOf(':')) + 1);
            return new State(bare, "Playing".equals(status), position == null ? 0 : position.longValue() / 1000L);
        } catch (Exception e) {
            return null;
        }
    }
}
