package dev.musicplayer.lunify;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.audio.Decoders;
import dev.musicplayer.audio.StreamPlayer;
import dev.musicplayer.local.LocalLibrary;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;

import net.fabricmc.fabric.api.client.sound.v1.FabricSoundInstance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.BufferUtils;

/**
 * Plays replay audio through the game's sound engine; a clip's position follows {@link Replay#clock()}.
 *
 * A finished clip is decoded from mp3 bytes with the same decoder that plays local files. Live
 * audio has no known length, so its PCM is queued as it arrives and drained by the sound engine,
 * with the oldest chunks dropped when the queue grows too large.
 */
public final class ReplayAudio {
    private ReplayAudio() {}

    private static final Identifier ID = Identifier.fromNamespaceAndPath(MusicPlayerMod.MOD_ID, "replay_music");
    /** Bound on queued live audio (~10 s at 48 kHz stereo 16-bit); the oldest is dropped if overrun. */
    private static final int MAX_LIVE_BYTES = 480_000 * 4;

    private static volatile Sound current;
    private static volatile float volume = 0.8f;

    /** Plays a finished clip from mp3 bytes, starting at {@code posMs}. */
    public static void playTrack(byte[] mp3, long posMs, float vol) {
        volume = vol;
        MusicPlayerMod.LOGGER.info("Lunify replay audio: track from {} ms", posMs);
        try {
            start(Stream.track(mp3, posMs));
        } catch (Exception e) {
            MusicPlayerMod.LOGGER.warn("Lunify replay audio: cannot decode track", e);
        }
    }

    /** Feeds live PCM (interleaved signed-16 LE), starting/restarting the line when the format changes. */
    public static void pushLive(byte[] pcm, int rate, int channels, float vol) {
        volume = vol;
        Sound s = current;
        // A sound engine reload can silently stop the instance —
        // notice that instead of writing into a dead line, and restart.
        boolean lost = s != null && s.lost();
        // Restart on the first push, after a lost instance, when the current stream is a track, or
        // on a rate or channel change. The chunk that triggered the restart goes to the new
        // stream.
        if (s == null || lost || !s.stream.live || s.stream.format.getSampleRate() != rate
                || s.stream.format.getChannels() != channels) {
            MusicPlayerMod.LOGGER.info("Lunify replay audio: live {} Hz{}", rate,
                    lost ? " (restart after sound engine reload)" : "");
            s = start(Stream.live(rate, channels));
            if (s == null) return;
        }
        s.stream.push(pcm);
    }

    /** Stops anything playing (also lets an equal new track restart). */
    public static void stop() {
        Sound s = current;
        // Cleared before the stop is queued, so start's task and tick() both treat this instance
        // as replaced.
        current = null;
        if (s == null) return;
        // Marked ended first so lost() stays false and any read in progress returns the end.
        s.stream.ended = true;
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().getSoundManager().stop(s));
    }

    public static void setVolume(float v) {
        volume = v;
    }

    /** Current position of the playing clip, or -1 when idle / live. */
    public static long positionMs() {
        Sound s = current;
        return s == null || s.stream.live ? -1 : s.stream.positionMs();
    }

    public static boolean active() {
        return current != null;
    }

    /** True when the instance we tracked stopped without us asking (e.g. a sound engine reload). */
    public static boolean lost() {
        Sound s = current;
        return s != null && s.lost();
    }

    private static Sound start(Stream stream) {
        Sound old = current;
        Sound s = new Sound(stream);
        current = s;
        Minecraft mc = Minecraft.getInstance();
        // Sound manager calls run on the client thread, so this method returns before playback
        // starts.
        mc.execute(() -> {
            if (old != null) { old.stream.ended = true; mc.getSoundManager().stop(old); }
            if (current == s) mc.getSoundManager().play(s);
            else s.stream.close(); // replaced or stopped before it ever played
        });
        return s;
    }

    /** The sound instance: plays {@code stream} relative (centred), never repeating. */
    private static final class Sound extends AbstractTickableSoundInstance implements FabricSoundInstance {
        final Stream stream;
        // Remember when we were asked to start, so a stop we did not ask for can be told apart
        // from a sound that has not begun yet.
        private final long createdAt = System.currentTimeMillis();

        /** True if playback was requested but the instance is no longer active and was not ended by us. */
        boolean lost() {
            // A new instance reaches the sound manager only later, on the client thread. For its
            // first 1500 ms an inactive instance is therefore not reported as lost.
            return !stream.ended && System.currentTimeMillis() - createdAt > 1500
                    && !Minecraft.getInstance().getSoundManager().isActive(this);
        }

        Sound(Stream stream) {
            super(SoundEvent.createVariableRangeEvent(ID), SoundSource.RECORDS, SoundInstance.createUnseededRandom());
            this.stream = stream;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.looping = false;
            this.volume = ReplayAudio.volume;
        }

        @Override
        public void tick() {
            this.volume = Math.max(1e-4f, ReplayAudio.volume);
            // The stream ended and was replaced or stopped: stop this instance.
            if (stream.ended && current != this) stop();
        }

        @Override
        public CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary loader, Identifier id,
                                                             boolean repeatInstantly) {
            return CompletableFuture.completedFuture(stream);
        }
    }

    private static final class Stream implements AudioStream {
        final AudioFormat format;
        final boolean live;
        private final StreamPlayer.Source source;

        /** Live PCM chunks in. */
        private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();
        private final AtomicInteger queued = new AtomicInteger();
        private byte[] pending;
        private int pendingAt;

        private final long startMs;
        /**
         * Field initialisers run when the constructor is called, which track() does only after its
         * skip decoding. Decoding time is therefore not counted as played time.
         */
        private final long startClock = Replay.clock();
        volatile boolean ended;

        private Stream(AudioFormat format, StreamPlayer.Source source, long startMs, boolean live) {
            this.format = format;
            this.source = source;
            this.startMs = startMs;
            this.live = live;
        }

        static Stream track(byte[] mp3, long posMs) throws Exception {
            StreamPlayer.Source src = Decoders.open(LocalLibrary.Kind.MP3, mp3);
            AudioFormat f = src.format();
            // Skip to the requested position by decoding and discarding.
            long skip = (long) (posMs / 1000.0 * f.getSampleRate()) * f.getFrameSize();
            byte[] tmp = new byte[1 << 14];
            try {
                while (skip > 0) {
                    int n = src.read(tmp);
                    if (n <= 0) break;
                    skip -= n;
                }
            } catch (Exception e) {
                // The Stream is not built yet and cannot close the source itself, so it is closed
                // here before rethrowing.
                src.close();
                throw e;
            }
            return new Stream(f, src, Math.max(0, posMs), false);
        }

        static Stream live(int rate, int channels) {
            return new Stream(new AudioFormat(rate, 16, channels, true, false), null, 0, true);
        }

        /** Appends live PCM, dropping the oldest chunk if the queue exceeds its bound. */
        void push(byte[] pcm) {
            if (ended) return;
            queue.add(pcm);
            // At most one chunk is dropped per push.
            if (queued.addAndGet(pcm.length) > MAX_LIVE_BYTES) {
                // Trim by dropping whole chunks from the front - bounded latency, small click.
                byte[] drop = queue.poll();
                if (drop != null) queued.addAndGet(-drop.length);
            }
        }

        long positionMs() {
            // Position is the start offset plus replay clock time since construction, never less
            // than the offset. Starting at 5000 ms with the clock 1200 ms on gives 6200.
            return startMs + Math.max(0, Replay.clock() - startClock);
        }

        @Override public AudioFormat getFormat() { return format; }

        @Override
        public ByteBuffer read(int size) throws IOException {
            int fs = Math.max(1, format.getFrameSize());
            // The request is rounded down to whole frames but never below one frame. With 4-byte
            // frames, 1001 becomes 1000 and 2 becomes 4.
            size = Math.max(fs, (size / fs) * fs);
            byte[] out = new byte[size];
            int filled = 0;
            try {
                if (live) {
                    // Drain queued PCM; if short (underrun) the rest stays zero = silence for a beat.
                    while (filled < size) {
                        if (pending == null || pendingAt >= pending.length) {
                            pending = queue.poll();
                            pendingAt = 0;
                            if (pending == null) break;
                            // The byte count drops as soon as a chunk is taken for reading, so the
                            // chunk being drained does not count toward the bound.
                            queued.addAndGet(-pending.length);
                        }
                        int n = Math.min(size - filled, pending.length - pendingAt);
                        System.arraycopy(pending, pendingAt, out, filled, n);
                        pendingAt += n;
                        filled += n;
                    }
                    // An empty buffer marks the end. It is returned only once the stream is ended
                    // and nothing could be drained.
                    if (ended && filled == 0) return BufferUtils.createByteBuffer(0);
                    // Otherwise live reads always return the full requested size, with underruns
                    // left as zeros, so the engine keeps pulling.
                    filled = size;                // pad the tail with silence so frames stay aligned
                } else {
                    byte[] tmp = new byte[Math.min(size, 1 << 14)];
                    while (filled < size && !ended) {
                        int n = source.read(tmp);
                        // Source exhaustion marks the stream ended, so the next read returns an
                        // empty buffer.
                        if (n <= 0) { ended = true; break; }
                        n = Math.min(n, size - filled);
                        System.arraycopy(tmp, 0, out, filled, n);
                        filled += n;
                    }
                    // A trailing partial frame is dropped; 1003 bytes with 4-byte frames leaves
                    // 1000.
                    filled = (filled / fs) * fs;
                }
            } catch (Exception e) {
                // Any decode failure ends the stream and surfaces as the IOException that the
                // interface declares.
                ended = true;
                throw new IOException(e);
            }
            ByteBuffer buffer = BufferUtils.createByteBuffer(filled);
            buffer.put(out, 0, filled).flip();
            return buffer;
        }

        @Override public void close() { ended = true; if (source != null) source.close(); }
    }
}
