package dev.musicplayer.hud;

import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.lyrics.LrcParser;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Track;
import dev.musicplayer.util.T;

import java.util.ArrayList;
import java.util.List;

/** Render-time view of the playback state shared by every HUD widget. */
public final class Snapshot {

    public String id, title, artist, coverUrl;
    public long durationMs;
    public long posMs;
    public boolean playing;
    public List<LyricLine> lyrics = List.of();
    public boolean synced;

    public static Snapshot live() {
        final PlayerController ctl = PlayerController.I;
        final Track t = ctl.current;
        if (t == null || ctl.idle) return null;
        final Snapshot s = new Snapshot();
        s.id = t.id();
        s.title = t.title() == null ? "" : t.title();
        s.artist = t.artist() == null ? "" : t.artist();
        s.coverUrl = t.coverUrl();
        s.durationMs = t.durationMs();
        s.posMs = ctl.engine().positionMs();
        s.playing = ctl.engine().isPlaying();
        s.lyrics = ctl.lyrics;
        s.synced = !s.lyrics.isEmpty() && s.lyrics.get(0).timeMs() != Long.MAX_VALUE;
        return s;
    }

    public static Snapshot liveOrDemo() {
        final Snapshot s = live();
        return s != null ? s : demo();
    }

    private static List<LyricLine> demoLyrics;

    /** Synthetic data so widgets can be shown and positioned with nothing
     *  playing. The lyric lines come from translation keys. */
    public static Snapshot demo() {
        if (demoLyrics == null) {
            final String[] text = new String[8];
            for (int i = 0; i < text.length; i++) {
                // Line 5 is an instrumental break; the rest come from the lang file.
                text[i] = i == 5 ? "♪" : T.get("demo.line." + i);
            }
            final List<LyricLine> l = new ArrayList<>();
            for (int i = 0; i < text.length; i++) l.add(new LyricLine(60_000 + i * 4_000L, text[i]));
            demoLyrics = l;
        }
        final Snapshot s = new Snapshot();
        s.id = "demo";
        s.title = T.get("demo.title");
        s.artist = T.get("demo.artist");
        s.durationMs = 215_000;
        s.posMs = 60_000 + (System.currentTimeMillis() % 32_000);
        s.playing = true;
        s.lyrics = demoLyrics;
        s.synced = true;
        return s;
    }

    public int lyricIndex() { return synced ? LrcParser.currentIndex(lyrics, posMs) : -1; }

    public double fraction() {
        return durationMs <= 0 ? 0 : Math.max(0, Math.min(1, posMs / (double) durationMs));
    }

    public static String fmt(long ms) {
        final long s = Math.max(0, ms) / 1000;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /** A track without a positive duration has no finite length and is
     *  treated as a live stream. */
    public boolean onAir() { return durationMs <= 0; }

    /** elapsed / total, or a live badge for a tune that never ends. */
    public String timeLabel() {
        return onAir()
                ? T.get("radio.live_label")
                : fmt(posMs) + " / " + fmt(durationMs);
    }
}
