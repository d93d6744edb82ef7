package dev.musicplayer.lyrics;

import dev.musicplayer.model.LyricLine;

import java.util.List;

/**
 * When each word of a word-timed line is sung, on the lines' own (unshifted) time base:
 * a word lasts until the next one starts, and the last one until the next line.
 */
public final class WordTimings {
    /** How long the last word of the last line lasts. */
    private static final long LAST_WORD_MS = 1000;

    public final String[] words;
    public final long[] start;
    public final long[] end;

    private WordTimings(int n) {
        words = new String[n];
        start = new long[n];
        end = new long[n];
    }

    /** The timings of {@code line}, or null when it has none; {@code next} may be null. */
    public static WordTimings of(LyricLine line, LyricLine next) {
        if (line == null || !line.hasWordTimings()) return null;
        List<LyricLine.Word> w = line.words();
        WordTimings t = new WordTimings(w.size());
        for (int i = 0; i < w.size(); i++) {
            t.words[i] = w.get(i).text().trim();
            t.start[i] = w.get(i).timeMs();
        }
        for (int i = 0; i < w.size(); i++) {
            long to = i + 1 < w.size() ? t.start[i + 1]
                    : next != null && next.timeMs() != Long.MAX_VALUE ? next.timeMs() : t.start[i] + LAST_WORD_MS;
            t.end[i] = Math.max(t.start[i], to);
        }
        return t;
    }
}
