package standin.web;

// Part of the stand-in HTTPS server: the Lunify server's media host (radio tracks and a live stream).
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * {@code /radio/FILE} serves a catalogue MP3; {@code /live} is an endless-looking ICY stream (MP3 at
 * real-time pace with {@code StreamTitle} metadata every {@link #META_INT} bytes), cut after a minute.
 */
public final class MediaService implements Web.Service {
    public static final String HOST = "media.lunify.example";
    static final int META_INT = 8192;
    private static final int BYTES_PER_SECOND = 4000; // the catalogue's 32 kbit/s MP3s
    private static final long MAX_MS = 60_000;

    private final Catalogue c;

    public MediaService(Catalogue c) { this.c = c; }

    @Override
    public Web.Res handle(Web.Req r) throws Exception {
        if (r.path().startsWith("/radio/")) {
            try {
                return Web.Res.bytes("audio/mpeg", c.file("audio", r.path().substring(7)));
            } catch (java.nio.file.NoSuchFileException e) {
                return Web.Res.notFound();
            }
        }
        if (!r.path().equals("/live")) return Web.Res.notFound();
        Catalogue.Track t = c.tracks.get(0);
        byte[] mp3 = c.file("audio", t.audio);
        boolean icy = "1".equals(r.header("Icy-MetaData"));
        return Web.Res.stream("audio/mpeg", icy ? Map.of("icy-metaint", Integer.toString(META_INT)) : Map.of(),
                out -> live(out, mp3, icy, t.artist + " - " + t.title));
    }

    private static void live(OutputStream out, byte[] mp3, boolean icy, String title) throws Exception {
        long start = System.currentTimeMillis();
        int at = 0, sinceMeta = 0;
        long sent = 0;
        while (System.currentTimeMillis() - start < MAX_MS) {
            int n = Math.min(1000, mp3.length - at);
            if (icy) n = Math.min(n, META_INT - sinceMeta);
            out.write(mp3, at, n);
            at = (at + n) % mp3.length;
            sent += n;
            sinceMeta += n;
            if (icy && sinceMeta == META_INT) {
                byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                int blocks = (text.length + 15) / 16;
                byte[] meta = new byte[1 + blocks * 16];
                meta[0] = (byte) blocks;
                System.arraycopy(text, 0, meta, 1, text.length);
                out.write(meta);
                sinceMeta = 0;
            }
            out.flush();
            long due = start + sent * 1000 / BYTES_PER_SECOND - 500; // half a second ahead
            long wait = due - System.currentTimeMillis();
            if (wait > 0) Thread.sleep(wait);
        }
    }
}
