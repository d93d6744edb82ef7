package dev.musicplayer.hud;

import dev.musicplayer.Env;
import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.compat.Tex;
import dev.musicplayer.compat.Textures;
import dev.musicplayer.local.LocalLibrary;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Downloads and caches album art. Encoded bytes are kept on disk so a track is
 * fetched once; pixels are decoded on a background thread and uploaded to the
 * GPU on the render thread.
 */
public final class CoverArt {
    public static final int TEXTURE_SIZE = 64;
    public static final int BIG_SIZE = 256;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
    private static final ExecutorService DOWNLOADER = Executors.newFixedThreadPool(1, r -> {
        Thread t = new Thread(r, "lunifymusic-art");
        t.setDaemon(true);
        return t;
    });

    /** One texture/pixel cache: the small sidebar size and the big Now Playing size. */
    private static final class Cache {
        final int size;
        final int keep; // max textures kept resident
        final String prefix; // texture name prefix
        final Map<String, Tex> ready = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Tex> eldest) {
                if (size() <= keep) return false;
                Textures.release(eldest.getValue());
                return true;
            }
        });
        final Map<String, int[]> decoded = new ConcurrentHashMap<>();
        final Map<String, Boolean> inFlight = new ConcurrentHashMap<>();

        Cache(int size, int keep, String prefix) {
            this.size = size;
            this.keep = keep;
            this.prefix = prefix;
        }

        /** Queue a background download + decode + dominant-color extraction. */
        void offer(String key, String url) {
            if (key == null || url == null || url.isBlank()) return;
            if (ready.containsKey(key) || decoded.containsKey(key)) return;
            if (inFlight.putIfAbsent(key, Boolean.TRUE) != null) return;
            DOWNLOADER.submit(() -> download(this, key, url));
        }

        /** Upload decoded art to the GPU. Render thread only. */
        void upload() {
            if (decoded.isEmpty()) return;
            for (String key : decoded.keySet().toArray(new String[0])) {
                int[] argb = decoded.remove(key);
                if (argb == null) continue;
                Tex t = Textures.upload(prefix + Integer.toHexString(key.hashCode()), argb, size);
                if (t != null) {
                    Tex previous = ready.put(key, t);
                    // Release a texture that the new upload replaced.
                    if (previous != null && !previous.equals(t)) Textures.release(previous);
                }
            }
        }
    }

    private static final Cache SMALL = new Cache(TEXTURE_SIZE, 16, "cover_");
    private static final Cache BIG = new Cache(BIG_SIZE, 32, "coverbig_");

    private CoverArt() {
    }

    private static Path cacheDir() {
        return Env.configDir().resolve("lunifymusic-cache");
    }

    private static Path cacheFile(String key, String url) {
        String safe = key.replaceAll("[^A-Za-z0-9_-]", "_");
        if (safe.length() > 60) safe = safe.substring(0, 60);
        return cacheDir().resolve(safe + "_" + Integer.toHexString(url.hashCode()) + ".img");
    }

    private static final long MAX_IMAGE_BYTES = 8L * 1024 * 1024;
    /** Caps the on-disk art cache so it can't grow without limit. */
    private static final int MAX_CACHE_FILES = 300;

    /** Cached bytes, or null when absent/oversized/unreadable. */
    private static byte[] readCache(Path f) {
        try {
            return Files.isRegularFile(f) && Files.size(f) <= MAX_IMAGE_BYTES
                    ? Files.readAllBytes(f) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Bytes of a local cover file, or null for anything else. */
    private static byte[] readLocal(String url) {
        try {
            URI uri = URI.create(url);
            if (!LocalLibrary.isCoverUri(uri)) return null;
            Path p = Path.of(uri);
            return Files.isRegularFile(p) && Files.size(p) <= MAX_IMAGE_BYTES
                    ? Files.readAllBytes(p) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeCache(Path f, byte[] data) {
        try {
            Files.createDirectories(f.getParent());
            Files.write(f, data);
        } catch (Exception ignored) {
        }
    }

    /** Once per session: drop the oldest files past the cap so the cache stays bounded. */
    private static volatile boolean pruned;

    private static void pruneCache() {
        if (pruned) return;
        pruned = true;
        try {
            File[] files = cacheDir().toFile().listFiles();
            if (files == null || files.length <= MAX_CACHE_FILES) return;
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < files.length - MAX_CACHE_FILES; i++) files[i].delete();
        } catch (Exception ignored) {
        }
    }

    /** Per-cover accent: a saturated album color for now-playing UI colouring. */
    private static final Map<String, Integer> ACCENTS = new ConcurrentHashMap<>();

    /** Album accent for a cover key, or {@code -1} when none is known yet. */
    public static int accent(String key) {
        if (key == null) return -1;
        Integer c = ACCENTS.get(key);
        return c == null ? -1 : c;
    }

    /**
     * The strongest hue in the art, boosted for use as a colour. Neutrals are
     * tallied separately so a near-black album reads as black and not as
     * whatever saturated accent its few bright pixels carry.
     */
    static int dominant(int[] px) {
        float[] w = new float[24];
        float[] r = new float[24];
        float[] g = new float[24];
        float[] b = new float[24];
        float[] hsb = new float[3];
        float gray = 0, gr = 0, gg = 0, gb = 0;
        for (int i = 0; i < px.length; i += 3) { // sample a third of the pixels
            int c = px[i];
            if ((c >>> 24) < 128) continue;
            int cr = (c >> 16) & 0xFF;
            int cg = (c >> 8) & 0xFF;
            int cb = c & 0xFF;
            Color.RGBtoHSB(cr, cg, cb, hsb);
            if (hsb[1] < 0.18F || hsb[2] < 0.15F) {
                gray++;
                gr += cr;
                gg += cg;
                gb += cb;
                continue;
            }
            float weight = hsb[1] * hsb[1] * (0.25F + hsb[2]); // chroma + brightness
            int h = Math.min(23, (int) (hsb[0] * 24));
            w[h] += weight;
            r[h] += cr * weight;
            g[h] += cg * weight;
            b[h] += cb * weight;
        }
        int best = -1;
        for (int i = 0; i < 24; i++) if (w[i] > 0 && (best < 0 || w[i] > w[best])) best = i;
        if (best < 0 || w[best] < 4) {
            // No colour worth speaking of: go with the average of the greys.
            if (gray <= 0) return -1;
            return ((int) (gr / gray) << 16) | ((int) (gg / gray) << 8) | (int) (gb / gray);
        }
        int cr = (int) (r[best] / w[best]);
        int cg = (int) (g[best] / w[best]);
        int cb = (int) (b[best] / w[best]);
        // Boost saturation a little and keep a brightness floor.
        Color.RGBtoHSB(cr, cg, cb, hsb);
        return Color.HSBtoRGB(hsb[0], Math.min(1F, hsb[1] * 1.15F), Math.max(0.55F, hsb[2])) & 0xFFFFFF;
    }

    /** The small cover texture for a key, or null while it is still loading. */
    public static Tex get(String key) {
        if (key == null || key.isBlank()) return null;
        return SMALL.ready.get(key);
    }

    /** The big Now Playing cover, or null while it is still loading. */
    public static Tex getBig(String key) {
        if (key == null || key.isBlank()) return null;
        return BIG.ready.get(key);
    }

    /** Queue a background download + decode for the small sidebar size. */
    public static void offerRemote(String key, String url) {
        SMALL.offer(key, url);
    }

    /** Queue a background download + decode for the big Now Playing size. */
    public static void offerBig(String key, String url) {
        BIG.offer(key, url);
    }

    /** Upload finished downloads to the GPU. Render thread only. */
    public static void tick() {
        SMALL.upload();
        BIG.upload();
    }

    private static HttpResponse<byte[]> fetch(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15)).GET().build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    private static void download(Cache cache, String key, String url) {
        try {
            pruneCache();
            Path file = cacheFile(key, url);
            // Local cover files are read directly and never written to the cache.
            byte[] body = url.startsWith("file:") ? readLocal(url) : readCache(file);
            if (body == null && url.startsWith("file:")) return; // cover file gone
            if (body == null) {
                HttpResponse<byte[]> response = fetch(url);
                // Fall back to the -large variant when the -t500x500 image is missing.
                if (response.statusCode() == 404 && url.contains("-t500x500.")) {
                    response = fetch(url.replace("-t500x500.", "-large."));
                }
                if (response.statusCode() != 200) {
                    MusicPlayerMod.LOGGER.warn("Album art request returned {} for {}", response.statusCode(), url);
                    return;
                }
                body = response.body();
                if (body.length > MAX_IMAGE_BYTES) return; // refuse to decode a huge download
                writeCache(file, body);
            }
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(body));
            if (src == null) return;
            int[] argb = toRoundedArgb(src, cache.size);
            int accent = dominant(argb);
            if (accent >= 0) ACCENTS.put(key, accent);
            cache.decoded.put(key, argb);
        } catch (Exception e) {
            MusicPlayerMod.LOGGER.warn("Album art download failed", e);
        } finally {
            cache.inFlight.remove(key);
        }
    }

    /** Centre-crop to a square of {@code size} px and round the corners. Runs on a worker thread. */
    private static int[] toRoundedArgb(BufferedImage src, int size) {
        BufferedImage img = new BufferedImage(
                size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        int side = Math.min(src.getWidth(), src.getHeight());
        int sx = (src.getWidth() - side) / 2;
        int sy = (src.getHeight() - side) / 2;
        g.drawImage(src, 0, 0, size, size, sx, sy, sx + side, sy + side, null);
        g.dispose();

        int radius = size / 8;
        int[] px = img.getRGB(0, 0, size, size, null, 0, size);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float cover = cornerCoverage(x, y, size, radius);
                if (cover >= 1F) continue; // fully inside
                int i = y * size + x;
                int argb = px[i];
                int a = Math.round(((argb >>> 24) & 0xFF) * cover);
                px[i] = (a << 24) | (argb & 0x00FFFFFF);
            }
        }
        return px;
    }

    /**
     * Fraction of a pixel that lies inside the rounded rectangle, with a
     * one-pixel anti-aliased edge. Pixels outside the corner squares are
     * fully kept.
     */
    private static float cornerCoverage(int x, int y, int size, int radius) {
        float cx;
        float cy;
        float px = x + 0.5F;
        float py = y + 0.5F;
        float dx = 0;
        float dy = 0;
        if (px < radius) dx = radius - px;
        else if (px > size - radius) dx = px - (size - radius);
        if (py < radius) dy = radius - py;
        else if (py > size - radius) dy = py - (size - radius);
        if (dx == 0 || dy == 0) return 1F; // not in a corner region
        cx = dx;
        cy = dy;
        float dist = (float) Math.sqrt(cx * cx + cy * cy);
        if (dist <= radius - 0.5F) return 1F;
        if (dist >= radius + 0.5F) return 0F;
        return radius + 0.5F - dist;
    }
}
