package dev.musicplayer.lyrics;

import dev.musicplayer.model.LyricLine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses lyric text into {@link LyricLine}s.
 * <p>
 * Synced lyrics come in two dialects. Plain LRC puts one or more {@code [mm:ss.xx]} timestamps
 * at the start of each line, for example {@code [00:01.00]text} or {@code [01:06.85][01:39.01]repeated}.
 * Enhanced LRC also tags every word,
 * {@code [01:20.98]<01:20.98>lyrics <01:21.19>in <01:21.45>Japanese}; those word times become
 * {@link LyricLine.Word}s.
 * <p>
 * Lines that do not start with a timestamp (headers such as {@code [ar:] [ti:] [al:]}) are
 * dropped, an {@code [offset:]} tag is applied, and the result is sorted so lines with several
 * timestamps land in time order. Unsynced text becomes plain lines with no timing.
 */
public final class LrcParser {

    private static final Pattern TAG =
            Pattern.compile("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]");

    /** A per-word tag of enhanced LRC. */
    private static final Pattern WORD_TAG =
            Pattern.compile("<(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?>");

    private static final Pattern OFFSET =
            Pattern.compile("^\\s*\\[offset:\\s*([+-]?\\d{1,6})\\s*]", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    private LrcParser() {
    }

    /** Plain, untimed text: one line per text line, without timing. */
    public static List<LyricLine> plain(String text) {
        List<LyricLine> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        for (String line : text.split("\\R")) {
            out.add(new LyricLine(Long.MAX_VALUE, line));
        }
        return out;
    }

    public static List<LyricLine> parse(String lrc) {
        List<LyricLine> out = new ArrayList<>();
        if (lrc == null) return out;

        // {@code [offset:+500]} subtracts 500 ms from every time, so the lines show earlier.
        // {@code [offset:-500]} adds it, so they show later.
        long offset = 0;
        Matcher om = OFFSET.matcher(lrc);
        if (om.find()) {
            offset = Long.parseLong(om.group(1));
        }

        for (String raw : lrc.split("\\R")) {
            Matcher m = TAG.matcher(raw);
            List<Long> times = new ArrayList<>();
            int end = 0;
            // only timestamps stacked directly at the start of the line count
            while (m.find() && m.start() == end) {
                long min = Long.parseLong(m.group(1));
                long sec = Long.parseLong(m.group(2));
                // 1 to 3 fraction digits. [.26] is 26 hundredths, [.5] is half a second, [.456] is milliseconds.
                String frac = m.group(3);
                long ms = 0;
                if (frac != null) {
                    ms = Long.parseLong(frac);
                    if (frac.length() == 1) ms *= 100;
                    else if (frac.length() == 2) ms *= 10;
                }
                times.add(min * 60000 + sec * 1000 + ms);
                end = m.end();
            }
            if (times.isEmpty()) continue;

            String body = raw.substring(end);
            if (WORD_TAG.matcher(body).find()) {
                // enhanced LRC. Word times need the same offset the line times get.
                for (long t : times) {
                    out.add(parseWords(Math.max(0, t - offset), body, offset));
                }
            } else {
                String text = body.trim();
                for (long t : times) {
                    out.add(new LyricLine(Math.max(0, t - offset), text));
                }
            }
        }

        out.sort(Comparator.comparingLong(LyricLine::timeMs));
        return out;
    }

    private static long tagMs(Matcher m) {
        long ms = 0;
        String frac = m.group(3);
        if (frac != null) {
            ms = Long.parseLong(frac);
            if (frac.length() == 1) ms *= 100;
            else if (frac.length() == 2) ms *= 10;
        }
        return Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + ms;
    }

    /**
     * Parses an enhanced line: {@code <01:20.98>lyrics <01:21.19>in <01:21.45>Japanese}.
     * The line text is the body with every {@code <time>} tag stripped. It is split into
     * whitespace-separated words, each timed by the last tag at or before its start, and never
     * earlier than the line itself.
     */
    private static LyricLine parseWords(long lineMs, String body, long offset) {
        StringBuilder plain = new StringBuilder();
        // position in {@code plain} where a tag stood → tag time
        List<long[]> marks = new ArrayList<>();
        Matcher m = WORD_TAG.matcher(body);
        int last = 0;
        while (m.find()) {
            plain.append(body, last, m.start());
            marks.add(new long[]{plain.length(), Math.max(0, tagMs(m) - offset)});
            last = m.end();
        }
        plain.append(body.substring(last));
        String text = plain.toString();

        List<LyricLine.Word> words = new ArrayList<>();
        int i = 0, n = text.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(text.charAt(i))) i++;
            int start = i;
            while (i < n && !Character.isWhitespace(text.charAt(i))) i++;
            if (i > start) {
                long t = lineMs;
                for (long[] mk : marks) {
                    if (mk[0] > start) break;
                    t = mk[1];
                }
                words.add(new LyricLine.Word(Math.max(lineMs, t), text.substring(start, i)));
            }
        }
        return new LyricLine(lineMs, text.trim(), words.isEmpty() ? null : words);
    }

    /**
     * The index of the line matching the given position, or {@code -1} before the first line.
     * Binary search over the sorted lines.
     */
    public static int currentIndex(List<LyricLine> lines, long positionMs) {
        // the lyric shift moves the position the lines are looked up at
        positionMs -= TrackLyrics.totalShift();
        int lo = 0, hi = lines.size() - 1, ans = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (lines.get(mid).timeMs() <= positionMs) {
                ans = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return ans;
    }
}
