package dev.musicplayer.lunify;

import com.google.gson.JsonObject;

import dev.musicplayer.model.Track;
import dev.musicplayer.util.T;

/** One server-side radio as reported by the server. */
public record Radio(String id, String name, String owner, String skin, boolean mine, boolean ctl,
                    double dist, boolean hear, boolean on, String src, String station, String stationName,
                    String title, String artist, String cover, long dur, long pos, boolean live,
                    boolean seek, boolean skip, boolean shuffle, String repeat, boolean hpOk,
                    String resume, boolean pet, boolean skinned, boolean canLike, boolean liked,
                    /** Our clock when this snapshot arrived — grounds {@link #posNow} so the bar keeps moving. */
                    long recvAt) {
    /**
     * recvAt is later compared with Replay.clock(), so now should come from that clock.
     */
    static Radio parse(JsonObject o, long now) {
        return new Radio(s(o, "id"), s(o, "name"), s(o, "owner"), s(o, "skin"), b(o, "mine"),
                b(o, "ctl"), d(o, "dist"), b(o, "hear"), b(o, "on"),
                s(o, "src"), s(o, "station"), s(o, "stationName"), s(o, "title"), s(o, "artist"),
                s(o, "cover"), l(o, "dur"), l(o, "pos"), b(o, "live"), b(o, "seek"), b(o, "skip"),
                b(o, "shuffle"), s(o, "repeat"), b(o, "hpOk"), s(o, "resume"), b(o, "pet"),
                b(o, "skinned"), b(o, "canLike"), b(o, "liked"), now);
    }

    /** The position right now: the last reported position advanced on our own clock, capped at the duration. */
    public long posNow() {
        // When paused or live, the reported position is used as it is.
        if (!on || live) return pos;
        long p = pos + (Replay.clock() - recvAt);
        // A duration of 0 means unknown, so the position is not capped.
        return dur > 0 ? Math.min(dur, p) : p;
    }

    /** A negative distance marks a radio in another world. */
    public boolean otherWorld() { return dist < 0; }

    /** The custom name when skinned, otherwise the generic label. */
    public String displayName() {
        // parse() maps missing fields to "", so these strings are not null when they come from the
        // server.
        if (skinned && !name.isBlank()) return name;
        return T.get(pet ? "radio.name_pet" : "radio.name_radio");
    }

    /** What the radio is playing, as a track. */
    public Track toTrack() {
        // Title first, then the station name, then the radio's own name.
        String t = title.isBlank() ? stationName.isBlank() ? displayName() : stationName : title;
        // With no artist: the generic title label if there is also no title, otherwise the station
        // name.
        String a = artist.isBlank() ? title.isBlank() ? T.get("radio.title") : stationName : artist;
        // The id embeds trackKey, so it changes whenever the track changes.
        return new Track("lunify:" + id + ":" + trackKey(),
                t, a, stationName, live ? 0 : dur, cover.isBlank() ? null : cover, RadioProvider.PROVIDER_ID);
    }

    /** Changes whenever the track does. */
    public String trackKey() {
        // A 32-bit String hash in hex; two different tracks can produce the same key.
        return Integer.toHexString((src + "|" + station + "|" + title + "|" + artist).hashCode());
    }

    /** What this radio is playing, for the row and the HUD. */
    public String headline() {
        if (!title.isBlank()) return title;
        if (!stationName.isBlank()) return stationName;
        return "";
    }

    private static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }
    private static boolean b(JsonObject o, String k) {
        // A missing or null field reads as false.
        return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }
    private static long l(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L;
    }
    private static double d(JsonObject o, String k) {
        // A missing distance defaults to -1, which otherWorld() treats as another world.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : -1;
    }
}
