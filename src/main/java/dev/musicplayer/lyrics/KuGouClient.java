/*
 * Fetches synced lyrics from KuGou in two steps inside LyricsIo.run: a search by "artist - title"
 * (title alone when the artist is null or blank), plus the length when known, then a download for
 * the first candidate that passes the length check and has content. The downloaded LRC comes
 * Base64-encoded and is decoded as UTF-8 before LrcParser reads it. get sends each request through
 * the host-restricted client and throws on any non-200 status.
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
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/** KuGou's lyrics service: a search by "artist - title" and length, then the LRC of the best candidate. */
final class KuGouClient {
    private KuGouClient() {}

    private static final String API = "https://lyrics.kugou.com";
    private static final SafeHttp HTTP = new SafeHttp(Set.of("lyrics.kugou.com"));
    private static final Map<String, String> HEADERS = Map.of("User-Agent", "Lunify Music (Minecraft mod)");
    /** A candidate this far off the track's length (ms) is another recording. */
    private static final long MAX_LENGTH_DIFF_MS = 8000;

    static CompletableFuture<List<LyricLine>> fetch(Track t) {
        return LyricsIo.run(() -> {
            String keyword = (t.artist() == null || t.artist().isBlank() ? "" : t.artist() + " - ") + t.title();
            JsonObject found = get("/search?ver=1&man=yes&client=pc&keyword=" + enc(keyword)
                    + (t.durationMs() > 0 ? "&duration=" + t.durationMs() : ""));
            for (JsonElement e : Json.array(found, "candidates")) {
                if (!e.isJsonObject()) continue;
                JsonObject c = e.getAsJsonObject();
                String d = Json.str(c, "duration");
                // A candidate is skipped only when both lengths are known and differ by more than
                // 8 s: for a 200000 ms track, 209000 is dropped and 207500 kept.
                if (t.durationMs() > 0 && !d.isEmpty() && Math.abs(Long.parseLong(d) - t.durationMs()) > MAX_LENGTH_DIFF_MS)
                    continue;
                // When LyricsService.wanted(t) is false, the search stops with an empty list
                // before any download is sent.
                if (!LyricsService.wanted(t)) return List.of();
                JsonObject lrc = get("/download?ver=1&client=pc&fmt=lrc&charset=utf8&id=" + enc(Json.str(c, "id"))
                        + "&accesskey=" + enc(Json.str(c, "accesskey")));
                String content = Json.str(lrc, "content");
                // A download without content moves on to the next candidate instead of ending the
                // search.
                if (content.isEmpty()) continue;
                return LrcParser.parse(new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8));
            }
            // An empty list, not a failure, when no candidate passed or none had content.
            return List.of();
        });
    }

    private static JsonObject get(String path) throws Exception {
        SafeHttp.Reply r = HTTP.send("GET", API + path, HEADERS, null);
        if (r.status() != 200) throw new IOException("KuGou: HTTP " + r.status());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
