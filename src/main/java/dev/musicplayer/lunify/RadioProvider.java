/*
 * Presents the client's radio state as a music provider. Search turns the server's station list
 * into tracks whose ids carry a "station:" prefix, and playing such a track asks the followed
 * radio to switch station. Pause, resume, next, prev and seek likewise become "act" commands sent
 * through RadioClient, and only when the followed radio reports ctl(). Position and playing state
 * are read from the followed radio's latest snapshot, preferring the headphone stream's position
 * when it belongs to that radio.
 */
package dev.musicplayer.lunify;

import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.provider.MusicProvider;
import dev.musicplayer.util.T;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Lunify radios as a music provider: stations are the search results, controls go to the followed radio.
 */
public final class RadioProvider implements MusicProvider {

    /**
     * isRadio compares a track's provider against this id, so every track made here must carry it.
     */
    public static final String PROVIDER_ID = "lunify";

    /** Is this track a radio? (judged by the provider only.) */
    public static boolean isRadio(Track t) {
        return t != null && PROVIDER_ID.equals(t.provider());
    }

    @Override
    public Platform platform() {
        return Platform.LUNIFY;
    }

    /* ─── session ─── */

    @Override
    public boolean isLoggedIn() {
        return RadioClient.I.connected;
    }

    @Override
    public String accountName() {
        RadioClient rc = RadioClient.I;
        if (!rc.connected) return T.get("radio.acc_offline");
        // Counts the radios flagged mine in the latest state; two such radios give the acc_mine
        // text with 2.
        long mine = rc.radios.stream().filter(Radio::mine).count();
        return mine > 0 ? T.get("radio.acc_mine", mine)
                : T.get("radio.acc_server", rc.serverName);
    }

    @Override
    public void logout() {
        // There is no account; logging out leaves radio mode.
        RadioClient.I.setRadioMode(false);
    }

    /* ─── search: only stations ─── */

    @Override
    public CompletableFuture<List<Track>> search(String query) {
        // A null or blank query becomes empty and matches every station; otherwise matching
        // ignores case, so " Rock " finds "Classic rock".
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
        List<Track> out = new ArrayList<>();
        for (RadioClient.Station s : RadioClient.I.stations) {
            if (!q.isEmpty() && !s.name().toLowerCase(Locale.ROOT).contains(q)) continue;
            // play() recognises station tracks only by this prefix and strips it to get the
            // station id.
            out.add(new Track("station:" + s.id(), s.name(), T.get("radio.station_item"), "",
                    0L, null, PROVIDER_ID));
        }
        return CompletableFuture.completedFuture(out);
    }

    /** "Favorites" are stations; the picker (as in any other provider) calls this. */
    @Override
    public CompletableFuture<List<Track>> likedTracks() {
        return search("");
    }

    @Override
    public String likedLabel() {
        return T.get("radio.stations_label");
    }

    /* ─── playback control ─── */

    @Override
    public CompletableFuture<Void> play(Track t) {
        if (t != null && t.id().startsWith("station:")) {
            Radio r = RadioClient.I.followed();
            if (r != null && r.ctl()) {
                // For example, the track "station:jazz" sends act(radioId, "station", "jazz");
                // with no followed or controllable radio nothing is sent.
                RadioClient.I.act(r.id(), "station", t.id().substring("station:".length()));
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void stop() {
        // Stopping means leaving headphones, if they are on.
        if (Headphones.I.active()) RadioClient.I.headphones(null);
    }

    @Override
    public void pause() {
        toggle(false);
    }

    @Override
    public void resume() {
        toggle(true);
    }

    private void toggle(boolean on) {
        Radio r = RadioClient.I.followed();
        // Sends only when the wanted state differs, so pausing a radio that is already off sends
        // nothing. Resuming passes r.resume() as the value, while pausing passes none.
        if (r != null && r.ctl() && r.on() != on) {
            RadioClient.I.act(r.id(), "toggle", r.on() ? null : r.resume());
        }
    }

    public void next() {
        Radio r = RadioClient.I.followed();
        if (r != null && r.ctl()) RadioClient.I.act(r.id(), "next", null);
    }

    public void prev() {
        Radio r = RadioClient.I.followed();
        if (r != null && r.ctl()) RadioClient.I.act(r.id(), "prev", null);
    }

    @Override
    public void seek(long positionMs) {
        Radio r = RadioClient.I.followed();
        // Seeking also needs the radio's own seek() flag, on top of ctl().
        if (r != null && r.ctl() && r.seek()) {
            RadioClient.I.act(r.id(), "seek", Long.toString(positionMs));
        }
    }

    @Override
    public long positionMs() {
        long hp = Headphones.I.positionMs();
        // A negative headphone position means no stream; it is used only when the headphone device
        // is the followed radio. Otherwise the radio's computed position is used, or 0 when
        // nothing is followed.
        if (hp >= 0 && RadioClient.I.followedId != null && RadioClient.I.followedId.equals(Headphones.I.device())) return hp;
        Radio r = RadioClient.I.followed();
        return r == null ? 0 : r.posNow();
    }

    @Override
    public boolean isPlaying() {
        Radio r = RadioClient.I.followed();
        return r != null && r.on();
    }

    // Volume is not handled here.
    @Override
    public void setVolume(float volume01) {}

    // Radio playback reports no finish or audio errors through this provider.
    @Override
    public void onFinished(Runnable r) {}

    @Override
    public void onAudioError(Consumer<String> c) {}
}
