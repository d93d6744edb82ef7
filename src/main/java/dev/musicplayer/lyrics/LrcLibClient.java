/*
 * Looks a track up on LRCLIB inside LyricsIo.attempt. It first asks /get with title, artist, the
 * album when set, and whole seconds, then, if that gave nothing, asks /search by title and artist
 * alone. From /get, a 200 with lines returns at once, 404 and 400 fall through to the search, and
 * any other status throws. lines turns one JSON record into LyricLines through LrcParser,
 * preferring synced text over plain.
 */
package dev.musicplayer.lyrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Track;
import dev.musicplayer.net.SafeHttp;
import dev.musicplayer.util.Json;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * LRCLIB: the exact match by title, artist, album and length first, then a search.
 * A failed request fails the future; "not found" completes it with an empty list.
 */
final class LrcLibClient {
    private LrcLibClient() {}

    private static final String API = "https://lrclib.net/api";
    private static final SafeHttp HTTP = new SafeHttp(Set.of("lrclib.net"));
    private static final Map<String, String> HEADERS = Map.of("User-Agent", "Lunify Music (Minecraft mod)");
    /** A search hit this far off the track's length (seconds) is another recording. */
    private static final double MAX_LENGTH_DIFF = 3;

    static CompletableFuture<List<LyricLine>> fetch(Track t) {
        return LyricsIo.attempt(() -> {
            // Integer division truncates: a 215900 ms track is sent as 215 s. Anything under 1000
            // ms gives 0, which leaves out the duration parameter and turns off the length filter
            // below.
            long secs = t.durationMs() / 1000;
            String q = "track_name=" + enc(t.title()) + "&artist_name=" + enc(t.artist())
                    + (t.album() == null || t.album().isBlank() ? "" : "&album_name=" + enc(t.album()))
                    + (secs > 0 ? "&duration=" + secs : "");
            SafeHttp.Reply r = HTTP.send("GET", API + "/get?" + q, HEADERS, null);
            if (r.status() == 200) {
                List<LyricLine> l = lines(JsonParser.parseString(r.body()).getAsJsonObject());
                if (!l.isEmpty()) return l;
            } else if (r.status() != 404 && r.status() != 400) {
                throw new IOException("LRCLIB: HTTP " + r.status());
            }
            // When LyricsService.wanted(t) is false, this returns an empty list before the second
            // request is sent.
            if (!LyricsService.wanted(t)) return List.of();

            SafeHttp.Reply s = HTTP.send("GET", API + "/search?track_name=" + enc(t.title())
                    + "&artist_name=" + enc(t.artist()), HEADERS, null);
            if (s.status() != 200) throw new IOException("LRCLIB: HTTP " + s.status());
            List<LyricLine> plain = List.of();
            for (JsonElement e : JsonParser.parseString(s.body()).getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                String d = Json.str(o, "duration");
                // Hits more than 3 s off are skipped: for a 215 s track, 218 passes (exactly 3)
                // and 218.5 is dropped.
                if (secs > 0 && !d.isEmpty() && Math.abs(Double.parseDouble(d) - secs) > MAX_LENGTH_DIFF) continue;
                List<LyricLine> l = lines(o);
                // Long.MAX_VALUE on the first line marks plain text, so the first synced hit wins.
                // Only the first non-empty plain result is kept, as the answer when no hit is
                // synced.
                if (!l.isEmpty() && l.get(0).timeMs() != Long.MAX_VALUE) return l;
                if (plain.isEmpty()) plain = l;
            }
            return plain;
        });
    }

    /** Synced lines when the record has them, else its plain text. */
    private static List<LyricLine> lines(JsonObject o) {
        String synced = Json.str(o, "syncedLyrics");
        if (!synced.isBlank()) {
            List<LyricLine> l = LrcParser.parse(synced);
            // Synced text that parses to no lines falls back to plainLyrics.
            if (!l.isEmpty()) return l;
        }
        String plain = Json.str(o, "plainLyrics");
        return plain.isBlank() ? List.of() : LrcParser.plain(plain.strip());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
