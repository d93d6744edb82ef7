/*
 * Answers LRCLIB, KuGou and AMLL TTML requests from the catalogue's lyric files, chosen by the
 * request's host, with switches that make LRCLIB fail or answer late.
 */
package standin.web;

// Part of the stand-in HTTPS server: LRCLIB, KuGou's lyrics service and the AMLL TTML database.
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

/** Lyrics of the catalogue as the three lyrics sites serve them. */
public final class LyricsSites implements Web.Service {
    public static final String[] HOSTS = {"lrclib.net", "lyrics.kugou.com", "raw.githubusercontent.com"};

    private final Catalogue c;
    /** Test switches: LRCLIB answers 500, or answers late. */
    public volatile boolean lrclibDown;
    public volatile long lrclibDelayMs;

    public LyricsSites(Catalogue c) { this.c = c; }

    @Override
    public Web.Res handle(Web.Req r) throws Exception {
        return switch (r.host()) {
            case "lrclib.net" -> lrclib(r);
            case "lyrics.kugou.com" -> kugou(r);
            default -> amll(r);
        };
    }

    private static boolean same(String a, String b) {
        return a.trim().toLowerCase(Locale.ROOT).equals(b.trim().toLowerCase(Locale.ROOT));
    }

    private String synced(Catalogue.Track t) throws Exception {
        return t.lrc == null ? null : c.text("lyrics", t.lrc);
    }

    /** The lyrics as plain text: the text file, or the LRC without its tags. */
    private String plain(Catalogue.Track t) throws Exception {
        if (t.txt != null) return c.text("lyrics", t.txt);
        String s = synced(t);
        return s == null ? null : s.replaceAll("\\[[^]]*]|<[^>]*>", "").strip();
    }

    private JsonObject record(Catalogue.Track t) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.parseInt(t.id));
        o.addProperty("trackName", t.title);
        o.addProperty("artistName", t.artist);
        o.addProperty("albumName", t.album);
        o.addProperty("duration", t.durationMs / 1000.0);
        // Always false in this stub, where LRCLIB marks instrumental tracks true; a catalogue
        // track with no lyrics is simply not found.
        o.addProperty("instrumental", false);
        o.addProperty("plainLyrics", plain(t));
        o.addProperty("syncedLyrics", synced(t));
        return o;
    }

    private Web.Res lrclib(Web.Req r) throws Exception {
        if (lrclibDelayMs > 0) Thread.sleep(lrclibDelayMs);
        if (lrclibDown) return Web.Res.text(500, "text/plain", "Internal Server Error");
        if (r.path().equals("/api/get")) {
            for (Catalogue.Track t : c.tracks) {
                boolean durationOk = r.q("duration").isEmpty()
                        || Math.abs(Double.parseDouble(r.q("duration")) - t.durationMs / 1000.0) <= 2;
                boolean albumOk = r.q("album_name").isEmpty() || same(r.q("album_name"), t.album);
                if (same(r.q("track_name"), t.title) && same(r.q("artist_name"), t.artist) && albumOk && durationOk
                        && (t.lrc != null || t.txt != null)) {
                    return Web.Res.json(record(t));
                }
            }
            JsonObject nf = new JsonObject();
            nf.addProperty("code", 404);
            nf.addProperty("name", "TrackNotFound");
            nf.addProperty("message", "Failed to find specified track");
            return Web.Res.json(404, nf);
        }
        if (r.path().equals("/api/search")) {
            JsonArray a = new JsonArray();
            String q = r.q("q").isEmpty() ? r.q("track_name") : r.q("q");
            for (Catalogue.Track t : c.search(q)) {
                if ((t.lrc != null || t.txt != null)
                        && (r.q("artist_name").isEmpty() || t.artist.toLowerCase(Locale.ROOT).contains(r.q("artist_name").toLowerCase(Locale.ROOT)))) {
                    a.add(record(t));
                }
            }
            return Web.Res.json(a);
        }
        return Web.Res.notFound();
    }

    private static String accessKey(String id) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(("kg" + id).getBytes(StandardCharsets.UTF_8))).substring(0, 32);
    }

    private Web.Res kugou(Web.Req r) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        if (r.path().equals("/search")) {
            JsonArray cands = new JsonArray();
            for (Catalogue.Track t : c.tracks) {
                String kw = r.q("keyword").toLowerCase(Locale.ROOT);
                if (t.lrc == null || !kw.contains(t.title.toLowerCase(Locale.ROOT))) continue;
                JsonObject cand = new JsonObject();
                cand.addProperty("id", t.id);
                cand.addProperty("accesskey", accessKey(t.id));
                cand.addProperty("duration", t.durationMs);
                cand.addProperty("song", t.title);
                cand.addProperty("singer", t.artist);
                cands.add(cand);
            }
            o.add("candidates", cands);
            return Web.Res.json(o);
        }
        if (r.path().equals("/download")) {
            Catalogue.Track t = c.byId(r.q("id"));
            if (t == null || t.lrc == null || !accessKey(t.id).equals(r.q("accesskey"))) {
                o.addProperty("status", 404);
                return Web.Res.json(o);
            }
            // The download's fmt and charset query parameters are ignored, so the stub always
            // answers LRC as UTF-8, where KuGou can also serve its KRC format.
            o.addProperty("fmt", "lrc");
            o.addProperty("content", Base64.getEncoder().encodeToString(synced(t).getBytes(StandardCharsets.UTF_8)));
            return Web.Res.json(o);
        }
        return Web.Res.notFound();
    }

    private Web.Res amll(Web.Req r) throws Exception {
        String prefix = "/amll-dev/amll-ttml-db/main/spotify-lyrics/";
        if (!r.path().startsWith(prefix) || !r.path().endsWith(".ttml")) return Web.Res.notFound();
        String id = r.path().substring(prefix.length(), r.path().length() - ".ttml".length());
        for (Catalogue.Track t : c.tracks) {
            // Served as application/xml, unlike raw.githubusercontent.com, which serves raw files
            // as text/plain.
            if (id.equals(t.spotify) && t.ttml != null) return Web.Res.text(200, "application/xml", c.text("lyrics", t.ttml));
        }
        return Web.Res.text(404, "text/plain", "404: Not Found");
    }
}
