package dev.musicplayer.provider;

import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.util.T;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** One music platform: its account, its catalogue and the playback of its tracks. */
public interface MusicProvider {

    Platform platform();

    boolean isLoggedIn();

    /** The signed-in account's name, or empty. */
    String accountName();

    void logout();

    CompletableFuture<List<Track>> search(String query);

    CompletableFuture<List<Track>> likedTracks();

    /** The name of {@link #likedTracks()} in the UI. */
    default String likedLabel() { return T.get("player.likes"); }

    default boolean supportsLikes() { return false; }

    default boolean isLiked(String trackId) { return false; }

    default CompletableFuture<Void> setLiked(Track t, boolean like) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("likes"));
    }

    /** Whether the track's audio is on disk already. */
    default boolean isCached(String trackId) { return false; }

    /** How much of the track's audio is loaded, in percent; -1 when unknown. */
    default int loadPercent(String trackId) { return -1; }

    /** Tracks to fetch ahead of {@code currentId}; {@code keep} are the ids whose files must stay. */
    default void setPrefetch(String currentId, List<Track> ahead, Set<String> keep) {}

    /** The platform's own lyrics (synced or plain); never null, empty when it has none. */
    default CompletableFuture<List<LyricLine>> lyrics(Track t, boolean synced) {
        return CompletableFuture.completedFuture(List.of());
    }

    CompletableFuture<Void> play(Track t);

    void stop();

    void pause();

    void resume();

    void seek(long ms);

    long positionMs();

    boolean isPlaying();

    void setVolume(float volume01);

    void onFinished(Runnable r);

    void onAudioError(Consumer<String> sink);
}
