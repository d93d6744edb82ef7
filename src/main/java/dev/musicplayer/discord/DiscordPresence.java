/*
 * Keeps Discord Rich Presence in step with the player over Discord's local IPC. start spawns one
 * daemon thread that calls update every five seconds. update builds an activity from
 * PlayerController and compares it with what was last sent (shownKey, shownStart); only on a
 * change does it connect if needed, send a SET_ACTIVITY frame and read the reply. Frames are an
 * 8-byte little-endian header (opcode, length) followed by UTF-8 JSON, and send, receive and read
 * all share the one socket field. Any IO or runtime failure closes the socket and clears shownKey,
 * so the next pass reconnects and resends.
 */
package dev.musicplayer.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.model.Track;
import dev.musicplayer.provider.MusicProvider;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

/**
 * Rich Presence through the local Discord client's IPC socket: the playing track, its artist
 * and progress while {@link PlayerConfig#discordPresence} is on, nothing when idle. Runs on its
 * own thread, reconnects when Discord starts later, and never holds up the game.
 *
 * <p>The Discord application id comes from {@code -Dlunify.discord.clientId}; without one
 * there is no presence.</p>
 */
public final class DiscordPresence {
    private DiscordPresence() {}

    private static final int OP_HANDSHAKE = 0, OP_FRAME = 1;
    /**
     * A new track or a seek reaches Discord at most this long after it happens.
     */
    private static final long PERIOD_MS = 5000;
    /** A position this far from where the last update put it counts as a seek. */
    private static final long DRIFT_MS = 3000;

    /**
     * start is synchronized and returns early once this is set, so repeated calls never make a
     * second thread.
     */
    private static Thread thread;
    private static ByteChannel socket;
    /** What Discord shows now: null for nothing. */
    private static String shownKey;
    /**
     * The timestamps.start last sent, or 0 when the activity had none.
     */
    private static long shownStart;

    /** Starts the presence thread (once). */
    public static synchronized void start() {
        if (thread != null) return;
        // An absent property reads as the empty default, which counts as blank and leaves presence
        // off.
        String clientId = System.getProperty("lunify.discord.clientId", "");
        if (clientId.isBlank()) {
            MusicPlayerMod.LOGGER.info("Discord presence: no application id set, presence is off");
            return;
        }
        thread = new Thread(() -> loop(clientId), "lunifymusic-discord");
        // Daemon, so the thread does not keep the game process alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    private static void loop(String clientId) {
        while (true) {
            try {
                update(clientId);
            } catch (IOException | RuntimeException e) {
                MusicPlayerMod.LOGGER.debug("Discord presence: {}", e.toString());
                // close drops both the socket and shownKey, so the next pass connects again and
                // resends the activity.
                close();
            }
            try {
                Thread.sleep(PERIOD_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the loop, but thread stays set, so start will not launch it
                // again.
                return;
            }
        }
    }

    private static void update(String clientId) throws IOException {
        JsonObject activity = PlayerConfig.get().discordPresence ? activity() : null;
        // The key joins details and state; the start time is kept apart so it can be compared with
        // a tolerance.
        String key = activity == null ? null : activity.get("details").getAsString() + "\n" + activity.get("state").getAsString();
        long start = activity == null || !activity.has("timestamps") ? 0
                : activity.getAsJsonObject("timestamps").get("start").getAsLong();
        // While playing, start equals now minus position and barely moves; a seek of 10 s forward
        // shifts it by 10000 ms, which is over DRIFT_MS and forces a resend, while jitter under
        // 3000 ms is ignored.
        boolean same = Objects.equals(key, shownKey) && Math.abs(start - shownStart) < DRIFT_MS;
        // Unchanged but disconnected with something to show falls through, so a restarted Discord
        // gets the activity again.
        if (same && (socket != null || key == null)) return;
        if (socket == null) {
            // With no connection and nothing to show, there is no need to connect just to clear.
            if (key == null) { shownKey = null; return; } // nothing to show and nothing shown
            connect(clientId);
        }
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        // Gson stores a null activity as JSON null, which is how an open connection clears the
        // presence when playback stops.
        args.add("activity", activity);
        JsonObject cmd = new JsonObject();
        cmd.addProperty("cmd", "SET_ACTIVITY");
        cmd.add("args", args);
        cmd.addProperty("nonce", UUID.randomUUID().toString());
        send(OP_FRAME, cmd);
        // The reply is read to keep request and response frames in step; its content is not
        // checked.
        receive();
        shownKey = key;
        shownStart = start;
    }

    /** The activity for the playing track, or null when nothing plays. */
    private static JsonObject activity() {
        PlayerController ctl = PlayerController.I;
        Track t = ctl.current;
        if (t == null || ctl.idle) return null;
        MusicProvider p = ctl.engine();
        if (!p.isPlaying()) return null;
        JsonObject a = new JsonObject();
        a.addProperty("type", 2); // "Listening to"
        a.addProperty("details", clip(t.title()));
        a.addProperty("state", clip(t.artist() == null || t.artist().isBlank() ? "Lunify Music" : t.artist()));
        if (t.durationMs() > 0) {
            // Example: clock 1000000 and position 30000 give start 970000, and a 180000 ms track
            // gives end 1150000.
            long start = System.currentTimeMillis() - p.positionMs();
            JsonObject ts = new JsonObject();
            ts.addProperty("start", start);
            ts.addProperty("end", start + t.durationMs());
            a.add("timestamps", ts);
        }
        JsonObject assets = new JsonObject();
        // Only https cover URLs are sent as the large image; otherwise just the hover text is set.
        if (t.coverUrl() != null && t.coverUrl().startsWith("https://")) assets.addProperty("large_image", t.coverUrl());
        assets.addProperty("large_text", clip(t.album() == null || t.album().isBlank() ? MusicPlayerMod.NAME : t.album()));
        a.add("assets", assets);
        return a;
    }

    /** Discord takes 2 to 128 characters per field. */
    private static String clip(String s) {
        String v = s == null ? "" : s.strip();
        // Example: "A" becomes "A " and null becomes two spaces; over 128 characters, 127 are kept
        // plus the ellipsis, making 128.
        if (v.length() < 2) v = (v + "  ").substring(0, 2);
        return v.length() > 128 ? v.substring(0, 127) + "…" : v;
    }

    private static void connect(String clientId) throws IOException {
        IOException last = new IOException("Discord is not running");
        // Discord on Windows listens on the named pipe \\.\pipe\discord-ipc-N, opened as a file.
        boolean windows = System.getProperty("os.name", "").startsWith("Windows");
        // Unix-like systems search these directories in order and skip unset ones; Windows uses
        // only the pipe namespace.
        for (String dir : windows ? new String[]{"\\\\.\\pipe"} : new String[]{System.getenv("XDG_RUNTIME_DIR"), System.getenv("TMPDIR"),
                System.getenv("TMP"), System.getenv("TEMP"), "/tmp"}) {
            if (dir == null || dir.isBlank()) continue;
            // Tries discord-ipc-0 to discord-ipc-9 in each directory; the first that completes the
            // handshake is kept.
            for (int i = 0; i < 10; i++) {
                Path p = Path.of(dir, "discord-ipc-" + i);
                // Missing Unix sockets are skipped; Windows pipes are not checked first, so
                // opening a missing one fails and lands in the catch.
                if (!windows && !Files.exists(p)) continue;
                try {
                    if (windows) socket = new RandomAccessFile(p.toString(), "rw").getChannel();
                    else {
                        SocketChannel unix = SocketChannel.open(StandardProtocolFamily.UNIX);
                        // The field is set before connect so that close in the catch also closes
                        // the channel when connect fails.
                        socket = unix;
                        unix.connect(UnixDomainSocketAddress.of(p));
                    }
                    JsonObject hello = new JsonObject();
                    hello.addProperty("v", 1);
                    hello.addProperty("client_id", clientId);
                    send(OP_HANDSHAKE, hello);
                    JsonObject ready = receive();
                    // A reply without evt counts as a refusal.
                    if (!"READY".equals(ready.has("evt") ? ready.get("evt").getAsString() : "")) {
                        throw new IOException("Discord refused the handshake: " + ready);
                    }
                    MusicPlayerMod.LOGGER.info("Discord presence: connected through {}", p);
                    return;
                } catch (IOException e) {
                    last = e;
                    close();
                }
            }
        }
        // Reports the last failure, or "not running" when no candidate socket existed.
        throw last;
    }

    private static void send(int op, JsonObject body) throws IOException {
        byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        // Example: a 20-byte JSON body gives a 28-byte buffer with the opcode, 20 and the body,
        // flipped for writing.
        b.putInt(op).putInt(json.length).put(json).flip();
        while (b.hasRemaining()) socket.write(b);
    }

    private static JsonObject receive() throws IOException {
        ByteBuffer head = read(8).order(ByteOrder.LITTLE_ENDIAN);
        head.getInt(); // opcode
        int len = head.getInt();
        // A negative length or one over 1 MiB is treated as a broken stream rather than allocated.
        if (len < 0 || len > 1 << 20) throw new IOException("bad Discord frame");
        return JsonParser.parseString(StandardCharsets.UTF_8.decode(read(len)).toString()).getAsJsonObject();
    }

    /**
     * Keeps reading until exactly n bytes arrive; end of stream first is an error.
     */
    private static ByteBuffer read(int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n);
        while (b.hasRemaining()) if (socket.read(b) < 0) throw new IOException("Discord closed the connection");
        return b.flip();
    }

    private static void close() {
        try {
            // Errors while closing are ignored; the fields are reset either way.
            if (socket != null) socket.close();
        } catch (IOException ignored) { }
        socket = null;
        shownKey = null;
    }
}
