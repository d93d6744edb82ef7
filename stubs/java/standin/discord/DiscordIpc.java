package standin.discord;

// Stand-in for the Discord desktop client (not available here): its local IPC socket only.
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Listens on {@code DIR/discord-ipc-0}: answers the handshake with READY and keeps the last
 * activity a {@code SET_ACTIVITY} command sent (null once cleared). {@code DiscordIpc [DIR]} runs it
 * until stopped (DIR: {@code $XDG_RUNTIME_DIR}) and prints each activity.
 */
public final class DiscordIpc implements AutoCloseable {
    private final ServerSocketChannel server;
    private final Path socket;
    private volatile JsonElement activity = JsonNull.INSTANCE;
    private volatile int updates;
    private volatile String clientId;
    /** Print each activity (started from {@code main}). */
    private boolean printing;

    public DiscordIpc(Path dir) throws IOException {
        Files.createDirectories(dir);
        socket = dir.resolve("discord-ipc-0");
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Thread t = new Thread(this::accept, "standin-discord");
        t.setDaemon(true);
        t.start();
    }

    /** The last activity set, or JSON null. */
    public JsonElement activity() { return activity; }

    public int updates() { return updates; }

    public String clientId() { return clientId; }

    private void accept() {
        while (server.isOpen()) {
            try (SocketChannel c = server.accept()) {
                while (true) {
                    ByteBuffer head = read(c, 8).order(ByteOrder.LITTLE_ENDIAN);
                    int op = head.getInt(), len = head.getInt();
                    JsonObject msg = JsonParser.parseString(StandardCharsets.UTF_8.decode(read(c, len)).toString()).getAsJsonObject();
                    JsonObject reply = new JsonObject();
                    if (op == 0) {
                        clientId = msg.get("client_id").getAsString();
                        reply.addProperty("cmd", "DISPATCH");
                        reply.addProperty("evt", "READY");
                    } else {
                        reply.addProperty("cmd", msg.get("cmd").getAsString());
                        reply.add("nonce", msg.get("nonce"));
                        if ("SET_ACTIVITY".equals(msg.get("cmd").getAsString())) {
                            activity = msg.getAsJsonObject("args").get("activity");
                            updates++;
                            if (printing) System.out.println("discord: " + describe(activity));
                            reply.add("data", activity);
                        }
                    }
                    byte[] b = reply.toString().getBytes(StandardCharsets.UTF_8);
                    ByteBuffer out = ByteBuffer.allocate(8 + b.length).order(ByteOrder.LITTLE_ENDIAN);
                    out.putInt(1).putInt(b.length).put(b).flip();
                    while (out.hasRemaining()) c.write(out);
                }
            } catch (IOException | RuntimeException e) {
                // the client went away; wait for the next one
            }
        }
    }

    /** What Discord would show: details, state and the time stamps. */
    private static String describe(JsonElement a) {
        if (a == null || a.isJsonNull()) return "no activity";
        JsonObject o = a.getAsJsonObject();
        JsonObject ts = o.has("timestamps") ? o.getAsJsonObject("timestamps") : new JsonObject();
        return "details \"" + (o.has("details") ? o.get("details").getAsString() : "") + "\", state \""
                + (o.has("state") ? o.get("state").getAsString() : "") + "\""
                + (ts.has("start") ? ", from " + java.time.Instant.ofEpochMilli(ts.get("start").getAsLong()) : "")
                + (ts.has("end") ? " to " + java.time.Instant.ofEpochMilli(ts.get("end").getAsLong()) : "");
    }

    /** {@code DiscordIpc [DIR]}: the socket in DIR (default {@code $XDG_RUNTIME_DIR}) until stopped. */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : System.getenv("XDG_RUNTIME_DIR")).toAbsolutePath();
        DiscordIpc ipc = new DiscordIpc(dir);
        ipc.printing = true;
        System.out.println("Discord stand-in up: " + dir.resolve("discord-ipc-0") + " (XDG_RUNTIME_DIR=" + dir + ")");
        Thread.currentThread().join();
    }

    private static ByteBuffer read(SocketChannel c, int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n);
        while (b.hasRemaining()) if (c.read(b) < 0) throw new IOException("closed");
        return b.flip();
    }

    @Override
    public void close() throws IOException {
        server.close();
        Files.deleteIfExists(socket);
    }
}
