/*
 * Offers the player's own audio files as a platform. Search and the liked list both run the
 * library's search on a worker thread, and lyrics come from the text the library finds for a file.
 * Playback reads the whole file and hands it to the engine kept for the file's kind. A generation
 * counter, bumped by every play and stop, lets a slow file read drop its start when a newer
 * request came meanwhile, and keeps a superseded track's end callback silent. The current engine,
 * volume and callbacks are volatile fields shared by the game thread and the workers; the engine
 * switch happens under the provider's lock, as does stop.
 */
package dev.musicplayer.provider;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.audio.AacPlayer;
import dev.musicplayer.audio.AudioEngine;
import dev.musicplayer.audio.FlacPlayer;
import dev.musicplayer.audio.Mp3Player;
import dev.musicplayer.audio.OggPlayer;
import dev.musicplayer.audio.PcmPlayer;
import dev.musicplayer.local.LocalLibrary;
import dev.musicplayer.lyrics.LrcParser;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.util.T;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The player's own audio files: the {@link LocalLibrary} as a platform, each file played by
 * the engine for its kind. Always "logged in"; the card shows the library's state.
 */
public final class LocalMusicProvider implements MusicProvider {

    private final LocalLibrary library = new LocalLibrary();
    /**
     * One engine per file kind, filled once in the constructor and reused for every track of that
     * kind; only the one held in engine counts as current.
     */
    private final Map<LocalLibrary.Kind, AudioEngine> engines = new EnumMap<>(LocalLibrary.Kind.class);
    /**
     * Counts play and stop requests; a worker or an end callback compares the number it was given
     * with the latest to learn whether it is still wanted.
     */
    private final AtomicInteger generation = new AtomicInteger();

    /**
     * The engine of the last play that got through; null until then. Each transport method reads
     * it once into a local, so a concurrent switch cannot change it halfway through a call.
     */
    private volatile AudioEngine engine;
    /**
     * Kept apart from any engine so an engine picked later starts at the volume set while another
     * engine, or none, was current.
     */
    private volatile float volume = 0.8f;
    private volatile Runnable finished;
    private volatile Consumer<String> errorSink;

    public LocalMusicProvider() {
        engines.put(LocalLibrary.Kind.MP3, new Mp3Player());
        engines.put(LocalLibrary.Kind.FLAC, new FlacPlayer());
        engines.put(LocalLibrary.Kind.OGG, new OggPlayer());
        engines.put(LocalLibrary.Kind.MP4, new AacPlayer());
        engines.put(LocalLibrary.Kind.PCM, new PcmPlayer());
        for (AudioEngine e : engines.values()) {
            // Every engine reports its errors, but only the current engine reaches the sink; an
            // error from an engine left behind by a kind switch is dropped. A throwable without a
            // message is passed on as its toString.
            e.onError(err -> {
                Consumer<String> sink = errorSink;
                if (sink != null && e == engine) sink.accept(err.getMessage() != null ? err.getMessage() : err.toString());
            });
        }
    }

    @Override public Platform platform() { return Platform.LOCAL; }
    @Override public boolean isLoggedIn() { return true; }
    /** The library's state (indexing progress or track count) in place of an account. */
    @Override public String accountName() { return library.status(); }
    @Override public void logout() {}

    /** Bumps whenever the library's list changes. */
    public int libraryVersion() { return library.version(); }

    /** Rescans the admitted folders and files. */
    public void refresh() { library.rescan(); }

    /** Admits dropped files and folders; how many were new. */
    public int addPaths(List<Path> paths) { return library.addPaths(paths); }

    /** Drops a track from the library; the file stays on the disk. */
    public boolean remove(String id) { return library.remove(id); }

    public Path pathOf(String id) { return library.pathOf(id); }

    /** Opens the default music folder in the file manager, creating it first. */
    public boolean openFolder() {
        Path dir = LocalLibrary.defaultFolder().toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir);
            // Without AWT desktop support for opening folders, the xdg-open command is started
            // instead; if that cannot start, the IOException lands in the catch and the result is
            // false.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(dir.toFile());
            } else {
                new ProcessBuilder("xdg-open", dir.toString()).start();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            MusicPlayerMod.LOGGER.warn("Cannot open {}: {}", dir, e.getMessage());
            return false;
        }
    }

    @Override
    public CompletableFuture<List<Track>> search(String query) {
        // The future fails with whatever the library's search throws.
        return Background.run(() -> library.search(query));
    }

    /** The whole library. */
    @Override
    public CompletableFuture<List<Track>> likedTracks() {
        return search("");
    }

    /** The track's .lrc/.txt beside it, or the lyrics in its tags. */
    @Override
    public CompletableFuture<List<LyricLine>> lyrics(Track t, boolean synced) {
        // A track the library no longer knows gets an empty list at once, without a worker.
        Path file = library.pathOf(t.id());
        if (file == null) return CompletableFuture.completedFuture(List.of());
        return Background.run(() -> {
            String text = library.lyricsText(file);
            if (text == null || text.isBlank()) return List.of();
            // Synced mode returns the timed lines, even when there are none. Plain mode splits the
            // stripped text only when LrcParser found no timed lines, so a file that does carry
            // timed lines gives an empty plain list.
            List<LyricLine> timed = LrcParser.parse(text);
            return synced ? timed : timed.isEmpty() ? LrcParser.plain(text.strip()) : List.of();
        });
    }

    @Override
    public CompletableFuture<Void> play(Track t) {
        // Bumped before the lookup, so even a request that fails at once supersedes an earlier one
        // that is still reading its file.
        int gen = generation.incrementAndGet();
        Path file = library.pathOf(t.id());
        // An unknown id, or a file whose kind the library cannot name, fails at once with the
        // translated missing-file message instead of reaching a worker.
        LocalLibrary.Kind kind = file == null ? null : LocalLibrary.kindOf(file);
        if (kind == null) {
            return CompletableFuture.failedFuture(new IOException(T.get("err.local_missing", t.title())));
        }
        return Background.run(() -> {
            // The whole file is read before the lock is taken, so a slow disk does not hold up
            // stop or another play.
            byte[] data = Files.readAllBytes(file);
            // Shares the provider's lock with stop: a stop that lands before the generation check
            // cancels this start, and one that lands after it stops the engine started here.
            synchronized (this) {
                if (gen != generation.get()) return null; // another track was chosen meanwhile
                AudioEngine next = engines.get(kind);
                // The previous engine is stopped only when the kind changes; for the same kind,
                // play is called again on that same engine without stopping it here.
                if (engine != null && engine != next) engine.stop();
                engine = next;
                next.setVolume(volume);
                // The end callback runs the finished hook only while no later play or stop has
                // happened, so a replaced track cannot move the queue on.
                next.play(data, 0, () -> {
                    Runnable r = finished;
                    if (gen == generation.get() && r != null) r.run();
                });
            }
            return null;
        });
    }

    @Override
    public synchronized void stop() {
        // Bumping the generation also makes a play still reading its file drop its start, and
        // silences the end callback of the track being stopped.
        generation.incrementAndGet();
        AudioEngine e = engine;
        if (e != null) e.stop();
    }

    @Override public void pause() { AudioEngine e = engine; if (e != null) e.pause(); }
    @Override public void resume() { AudioEngine e = engine; if (e != null) e.resume(); }
    @Override public void seek(long ms) { AudioEngine e = engine; if (e != null) e.seek(ms); }
    @Override public long positionMs() { AudioEngine e = engine; return e == null ? 0 : e.positionMs(); }
    @Override public boolean isPlaying() { AudioEngine e = engine; return e != null && e.isPlaying(); }

    @Override
    public void setVolume(float v) {
        // Stored even with no engine, so the next play applies it.
        volume = v;
        AudioEngine e = engine;
        if (e != null) e.setVolume(v);
    }

    @Override public void onFinished(Runnable r) { finished = r; }
    @Override public void onAudioError(Consumer<String> sink) { errorSink = sink; }
}
