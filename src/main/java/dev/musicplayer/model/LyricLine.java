package dev.musicplayer.model;

import java.util.List;

/**
 * One lyrics line. {@code timeMs == Long.MAX_VALUE} marks plain (unsynced) text;
 * {@code words} carries per-word timings when the source has them, else null.
 */
public record LyricLine(long timeMs, String text, List<Word> words) {

    public LyricLine(long timeMs, String text) {
        this(timeMs, text, null);
    }

    /** Whether the line has per-word timings. */
    public boolean hasWordTimings() {
        return words != null && !words.isEmpty();
    }

    /** A word (with the spaces around it) and the time it is sung at. */
    public record Word(long timeMs, String text) {}
}
