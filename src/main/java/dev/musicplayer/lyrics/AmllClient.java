package dev.musicplayer.lyrics;

import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.net.SafeHttp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The AMLL TTML database: word-timed lyrics by the platform's track id. It files tracks by
 * Spotify id (among platforms this mod plays), so other tracks get none.
 */
final class AmllClient {
    private AmllClient() {}

    private static final String DB = "https://raw.githubusercontent.com/amll-dev/amll-ttml-db/main";
    private static final SafeHttp HTTP = new SafeHttp(Set.of("raw.githubusercontent.com"));
    private static final String TTM = "http://www.w3.org/ns/ttml#metadata";
    private static final Map<String, String> HEADERS = Map.of("User-Agent", "Lunify Music (Minecraft mod)");

    static CompletableFuture<List<LyricLine>> fetch(Track t) {
        if (!Platform.SPOTIFY.id.equals(t.provider())) return CompletableFuture.completedFuture(List.of());
        return LyricsIo.run(() -> {
            SafeHttp.Reply r = HTTP.send("GET", DB + "/spotify-lyrics/"
                    + URLEncoder.encode(t.id(), StandardCharsets.UTF_8) + ".ttml", HEADERS, null);
            if (r.status() == 404) return List.of();
            if (r.status() != 200) throw new IOException("AMLL: HTTP " + r.status());
            return parse(r.body());
        });
    }

    /**
     * The lines of a TTML document: each {@code <p>} is a line, its timed {@code <span>}s the
     * words. Spans not parted by white space make one word (one per syllable in the file);
     * background vocals, translations and romanisations are left out.
     */
    static List<LyricLine> parse(String ttml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList ps = f.newDocumentBuilder()
                .parse(new ByteArrayInputStream(ttml.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagNameNS("*", "p");
        List<LyricLine> out = new ArrayList<>();
        for (int i = 0; i < ps.getLength(); i++) {
            Element p = (Element) ps.item(i);
            long lineMs = time(p.getAttribute("begin"));
            StringBuilder text = new StringBuilder();
            List<LyricLine.Word> words = new ArrayList<>();
            boolean joined = false; // the next span continues the last word
            for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.TEXT_NODE) {
                    text.append(n.getTextContent());
                    if (n.getTextContent().chars().anyMatch(Character::isWhitespace)) joined = false;
                    continue;
                }
                if (!(n instanceof Element span) || span.hasAttributeNS(TTM, "role")) continue;
                String w = span.getTextContent();
                text.append(w);
                if (joined && !words.isEmpty()) {
                    LyricLine.Word last = words.remove(words.size() - 1);
                    words.add(new LyricLine.Word(last.timeMs(), last.text() + w));
                } else if (!w.isBlank()) {
                    words.add(new LyricLine.Word(Math.max(lineMs, time(span.getAttribute("begin"))), w));
                }
                joined = !w.isEmpty() && !Character.isWhitespace(w.charAt(w.length() - 1));
            }
            String line = text.toString().trim().replaceAll("\\s+", " ");
            if (!line.isEmpty()) out.add(new LyricLine(lineMs, line, words.isEmpty() ? null : words));
        }
        out.sort((a, b) -> Long.compare(a.timeMs(), b.timeMs()));
        return out;
    }

    /** A TTML clock value: {@code 12.345}, {@code 1:02.345} or {@code 01:02:03.456}, in ms. */
    static long time(String s) {
        if (s == null || s.isBlank()) return 0;
        double secs = 0;
        for (String part : s.trim().replace("s", "").split(":")) secs = secs * 60 + Double.parseDouble(part);
        return Math.round(secs * 1000);
    }
}
