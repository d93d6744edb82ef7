package dev.musicplayer.local;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.musicplayer.Env;
import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.model.Track;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The on-disk side of the Local source: which folders/files the user admitted,
 * the parsed track index, and id -> path resolution.
 *
 * Admission-list model, like a "watch folders" list: the user adds audio files or
 * folders and only those are indexed. The default folder {@code <gameDir>/lunify-music}
 * is also indexed. Removing a track only drops it from the catalog, never from disk.
 */
public final class LocalLibrary {

    /** What kind of audio a file holds, which player reads it. */
    public enum Kind { MP3, PCM, FLAC, OGG, MP4 }
    /** MP3 files. PCM: wav/aif/au. */
    public static final Set<String> MP3 = Set.of("mp3");
    public static final Set<String> PCM = Set.of("wav", "wave", "aif", "aiff", "au");
    /** FLAC files. */
    public static final Set<String> FLAC = Set.of("flac");
    /** Ogg files. */
    public static final Set<String> OGG = Set.of("ogg", "oga");
    /** MPEG-4 audio in an mp4 container. */
    public static final Set<String> MP4 = Set.of("m4a", "mp4", "m4b");
    private static final int MAX_DEPTH = 12;
    private static final int MAX_FILES = 50_000; // hard cap, protection against a disk root
    /**
     * 8 MiB, 8 * 1024 * 1024 bytes; larger pictures get no cover.
     */
    private static final long MAX_IMAGE_BYTES = 8_388_608L;
    private static final int MAX_RESULTS = 3000;

    static final class Entry {
        String id;
        String path;
        String title;
        String artist;
        String album;
        String cover; // file:// into config/lunifymusic-local/covers/, may be null
        long size;
        long mtime;
        long durationMs;
    }

    private static final class IndexFile { List<Entry> entries = new ArrayList<>(); }

    private static final class SourcesFile {
        List<String> sources = new ArrayList<>();
        /** Files that were in the index but that the user removed. */
        List<String> excluded = new ArrayList<>();
    }

    private final Gson gson = new GsonBuilder().create();

    private final Map<String, Entry> byId = new ConcurrentHashMap<>();
    // folder -> cover file: URI (or "" = no picture), so a folder is looked up once per scan
    // instead of once per track.
    private final Map<Path, String> folderCovers = new ConcurrentHashMap<>();
    /**
     * One low-priority daemon thread: scans run one at a time and do not keep the JVM alive on
     * exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lunifymusic-local-index"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;
    });
    private final AtomicBoolean scanning = new AtomicBoolean();
    /** A scan was requested while another one runs: run one more pass right after instead of dropping it. */
    private final AtomicBoolean rescanAgain = new AtomicBoolean();

    private volatile List<Entry> sorted = List.of();
    private volatile List<String> sources = List.of();
    private volatile Set<String> excluded = Set.of();
    private volatile String progress = "";
    private volatile int version;

    private boolean loaded;

    private static Path dir() { return Env.configDir().resolve("lunifymusic-local"); }
    private static Path coversDir() { return dir().resolve("covers"); }

    /** lunify-music in the game folder, the "just drop your files here" place. */
    public static Path defaultFolder() { return Env.gameDir().resolve("lunify-music"); }

    /** True when the URI points into our covers folder. */
    public static boolean isCoverUri(URI uri) {
        // Both sides are normalized, so a URI with ".." segments is judged by where it resolves; a
        // URI that is not a file path ends up false.
        try { return Path.of(uri).toAbsolutePath().normalize().startsWith(coversDir().toAbsolutePath().normalize()); }
        catch (Exception e) { return false; }
    }

    /** Anything the library plays. */
    public static boolean isSupported(Path p) { return kindOf(p) != null; }

    /** True for MP3 files. */
    public static boolean isMp3(Path p) { return MP3.contains(extension(p)); }

    /** Which player handles the file, or {@code null} when the library does not play it. */
    public static Kind kindOf(Path p) {
        String e = extension(p);
        if (MP3.contains(e)) return Kind.MP3;
        if (PCM.contains(e)) return Kind.PCM;
        if (FLAC.contains(e)) return Kind.FLAC;
        if (OGG.contains(e)) return Kind.OGG;
        if (MP4.contains(e)) return Kind.MP4;
        return null;
    }

    private static String extension(Path p) {
        String n = p.getFileName() == null ? "" : p.getFileName().toString();
        int dot = n.lastIndexOf('.');
        return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private synchronized void ensureLoaded() {
        if (loaded) return;
        // Set before any work because rescan() below calls ensureLoaded() again on this thread;
        // the synchronized lock is reentrant, so only this flag stops the recursion. A failed load
        // still counts as loaded and is not retried.
        loaded = true;
        try {
            Path s = dir().resolve("sources.json");
            if (Files.exists(s)) {
                SourcesFile f = gson.fromJson(Files.readString(s, StandardCharsets.UTF_8), SourcesFile.class);
                if (f != null && f.sources != null) sources = List.copyOf(f.sources);
                if (f != null && f.excluded != null) excluded = Set.copyOf(f.excluded);
            }
            Path i = dir().resolve("index.json");
            if (Files.exists(i)) {
                IndexFile f = gson.fromJson(Files.readString(i, StandardCharsets.UTF_8), IndexFile.class);
                // Entries missing an id or path are dropped on load.
                if (f != null && f.entries != null) for (Entry e : f.entries)
                    if (e != null && e.id != null && e.path != null) byId.put(e.id, e);
            }
        } catch (Exception e) {
            // A broken index only costs a rescan, never the runtime.
            MusicPlayerMod.LOGGER.warn("Local library index is unreadable, it will be rebuilt", e);
        }
        // Materialise the default folder on disk: the "drop music here" place.
        try { Files.createDirectories(defaultFolder()); }
        catch (IOException e) { MusicPlayerMod.LOGGER.warn("Cannot create {}: {}", defaultFolder(), e.getMessage()); }
        publish();
        // Pull in files dropped while the game was off, in the background.
        rescan();
    }

    public int size() { ensureLoaded(); return byId.size(); }

    /** Bumps on every republish. */
    public int version() { return version; }

    /** Indexing progress while the pass is running, the track count once done. */
    public String status() {
        ensureLoaded();
        String p = progress;
        if (!p.isEmpty()) return p;
        int n = byId.size();
        return n == 0 ? dev.musicplayer.util.T.get("local.empty") : dev.musicplayer.util.T.tracks(n);
    }

    public Path pathOf(String id) {
        ensureLoaded();
        Entry e = id == null ? null : byId.get(id);
        return e == null ? null : Path.of(e.path);
    }

    /** Substring search over title + artist + album, ё folded. */
    public List<Track> search(String query) {
        ensureLoaded();
        // An empty or all-space query yields only empty words, which matches() skips, so every
        // track matches up to MAX_RESULTS.
        String[] words = normalize(query == null ? "" : query).split(" ");
        List<Track> out = new ArrayList<>();
        for (Entry e : sorted) {
            if (out.size() >= MAX_RESULTS) break;
            if (!matches(e, words)) continue;
            out.add(toTrack(e));
        }
        return out;
    }

    private static boolean matches(Entry e, String[] words) {
        String hay = normalize(e.title + " " + e.artist + " " + e.album);
        for (String w : words) if (!w.isEmpty() && !hay.contains(w)) return false;
        return true;
    }

    private static String normalize(String s) {
        // Lower-cased with the root locale, so results do not change with the system language.
        return s.toLowerCase(Locale.ROOT).replace('ё', 'е').trim();
    }

    private static Track toTrack(Entry e) {
        return new Track(e.id, e.title, e.artist, e.album == null ? "" : e.album,
                e.durationMs, e.cover, "local");
    }

    /**
     * Admits the dropped files and folders into the library and rescans.
     *
     * @return how many of them were newly admitted or re-admitted
     */
    public synchronized int addPaths(List<Path> dropped) {
        ensureLoaded();
        List<String> next = new ArrayList<>(sources);
        Set<String> ex = new HashSet<>(excluded);
        int added = 0;
        for (Path p : dropped) {
            Path abs = p.toAbsolutePath().normalize();
            // Paths that do not exist, or are files the library cannot play, are skipped without
            // counting.
            boolean ok = Files.isDirectory(abs) || (Files.isRegularFile(abs) && isSupported(abs));
            if (!ok) continue;
            // A file the user had removed is back in: re-drop means re-admit it.
            if (ex.remove(abs.toString())) added++;
            if (isCovered(next, abs)) continue;
            next.add(abs.toString());
            added++;
        }
        if (added > 0) {
            excluded = Set.copyOf(ex);
            sources = List.copyOf(next);
            saveSources();
            rescan();
        }
        return added;
    }

    private static boolean isCovered(List<String> sources, Path p) {
        for (String s : sources) {
            Path src = Path.of(s);
            // A directory source covers everything below it; a file source covers only itself.
            if (p.equals(src) || (Files.isDirectory(src) && p.startsWith(src))) return true;
        }
        // The default folder is always scanned, so paths inside it are never stored as sources.
        return p.startsWith(defaultFolder().toAbsolutePath().normalize());
    }

    /** Kicks off a background scan of every admitted source. Cheap to call while busy. */
    public void rescan() {
        ensureLoaded();
        // Only the caller that flips scanning from false to true submits a pass, so at most one
        // scan is queued or running on the single worker at any time.
        if (scanning.compareAndSet(false, true)) worker.execute(this::scan);
        // Already running: ask for one more pass instead of losing this request.
        else {
            // Set before re-reading scanning; scan() clears scanning before it reads this flag, so
            // either that pass sees the request or this check does, and a request cannot be lost
            // between the two.
            rescanAgain.set(true);
            // The pass may have ended before the flag was set: then nobody reads it, start it here.
            if (!scanning.get() && rescanAgain.getAndSet(false)) rescan();
        }
    }

    /**
     * Removes the track from the catalog, by id. The file stays where it is, on the disk.
     */
    public synchronized boolean remove(String id) {
        ensureLoaded();
        Entry e = id == null ? null : byId.remove(id);
        if (e == null) return false;
        // Remember the path: the scan would re-add the file otherwise.
        Set<String> next = new HashSet<>(excluded);
        next.add(e.path);
        excluded = Set.copyOf(next);
        saveSources();
        publish();
        saveIndex();
        return true;
    }

    private void scan() {
        try {
            // Covers repeat across a folder, so one pass shares them; driven from the
            // single worker thread only. Dropped first so a cover replaced on disk is seen
            // by the next scan.
            folderCovers.clear();
            List<Path> files = collect();
            Set<String> seen = new HashSet<>();
            int done = 0;
            for (Path f : files) {
                progress = dev.musicplayer.util.T.get("local.indexing", ++done, files.size());
                Entry e = entryFor(f);
                if (e == null) continue;
                synchronized (this) {
                    // Checked under the same lock that remove() holds, so a track removed during
                    // the pass is not put back.
                    if (excluded.contains(e.path)) continue; // removed by the user while this pass ran
                    seen.add(e.id);
                    byId.put(e.id, e);
                }
                // Publishes every 40 files so the list fills while a long pass runs.
                if (done % 40 == 0) publish(); // progressive: cached files show up at once
            }
            // Anything not confirmed by this pass is dropped, including files past the MAX_FILES
            // cap and files whose tags failed to read. A pass that throws never gets here, so the
            // previous catalog survives it.
            byId.keySet().retainAll(seen); // a vanished file leaves the catalog
            publish();
            saveIndex();
        } catch (Throwable t) {
            MusicPlayerMod.LOGGER.warn("Local library scan failed", t);
        } finally {
            progress = "";
            // Cleared before reading rescanAgain, which pairs with the re-check in rescan(); the
            // reverse order could leave a request that nobody picks up.
            scanning.set(false);
            // A request landed during the pass: scan again right away.
            if (rescanAgain.getAndSet(false)) rescan();
        }
    }

    private List<Path> collect() {
        List<Path> roots = new ArrayList<>();
        Path def = defaultFolder();
        if (Files.isDirectory(def)) roots.add(def);
        for (String s : sources) roots.add(Path.of(s));
        // Insertion order keeps the default folder's files first, then the sources in the order
        // they were admitted.
        Set<Path> out = new LinkedHashSet<>(); // dedupe when default is also an admitted source
        for (Path root : roots) {
            // Checked per root as well as inside the visitor, so the cap holds across all roots
            // together.
            if (out.size() >= MAX_FILES) break;
            if (Files.isRegularFile(root)) {
                // An admitted single file: include it, unless the user removed it.
                if (isSupported(root) && !excluded.contains(root.toString())) out.add(root);
                continue;
            }
            if (!Files.isDirectory(root)) continue;
            try {
                // No visit options, so symbolic links are not followed; MAX_DEPTH limits how many
                // folder levels below the root are entered.
                Files.walkFileTree(root, Set.of(), MAX_DEPTH, new SimpleFileVisitor<>() {
                    @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                        Path abs = f.toAbsolutePath().normalize();
                        // Skip files the user removed from the library.
                        if (a.isRegularFile() && isSupported(f) && !excluded.contains(abs.toString())) out.add(abs);
                        return out.size() >= MAX_FILES ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                    }
                    // An unreadable entry is skipped rather than ending the walk of the whole
                    // root.
                    @Override public FileVisitResult visitFileFailed(Path f, IOException e) { return FileVisitResult.CONTINUE; }
                });
            } catch (IOException ignored) {}
        }
        return new ArrayList<>(out);
    }

    /** Reuses the cached entry while size+mtime is unchanged: a second scan costs only stat() calls. */
    private Entry entryFor(Path f) {
        try {
            long size = Files.size(f);
            long mtime = Files.getLastModifiedTime(f).toMillis();
            String id = idOf(f);
            Entry old = byId.get(id);
            // The id comes from the path string alone, so a moved or renamed file gets a new id
            // and is read again, and the old id falls out at retainAll.
            if (old != null && old.size == size && old.mtime == mtime) return old;

            boolean mp3 = isMp3(f);
            Kind kind = kindOf(f);
            // FLAC, Ogg and MP4 get duration and tags from the container reader.
            ContainerTags.Info info = (kind == Kind.FLAC || kind == Kind.OGG || kind == Kind.MP4)
                    ? ContainerTags.read(f, extension(f)) : null;
            long duration = info != null ? info.durationMs() : TagReader.durationMs(f, mp3);
            // Bytes to milliseconds at 128 kbit/s: 4,000,000 bytes * 8000 / 128,000 = 250,000 ms,
            // about 4 min 10 s.
            if (duration <= 0L && mp3) duration = (size * 8000L) / 128_000L; // header busted, assume 128 CBR
            // A file we cannot measure is not admitted.
            if (duration <= 0L) {
                MusicPlayerMod.LOGGER.warn("Local library skipped {}: cannot read its duration", f.getFileName());
                return null;
            }

            TagReader.Tags tags;
            if (info != null) tags = info.tags();
            else tags = mp3 ? TagReader.read(f) : TagReader.Tags.EMPTY;
            String[] guess = fromFileName(f);

            Entry e = new Entry();
            e.id = id;
            e.path = f.toString();
            e.size = size;
            e.mtime = mtime;
            e.durationMs = duration;
            e.title = tags.title().isBlank() ? guess[1] : tags.title();
            e.artist = tags.artist().isBlank() ? guess[0] : tags.artist();
            e.album = tags.album();
            e.cover = storeCover(tags.cover(), f.getParent());
            return e;
        } catch (Exception e) {
            MusicPlayerMod.LOGGER.debug("Skipping {}: {}", f, e.toString());
            return null;
        }
    }

    /** Stable id: the same file maps to the same id across rescans. */
    private static String idOf(Path f) throws Exception {
        // The path is hashed exactly as given, so two spellings of the same file give two ids;
        // callers pass normalized absolute paths from collect().
        byte[] d = MessageDigest.getInstance("SHA-256").digest(f.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder("L");
        // "L" plus the first 8 digest bytes as hex: always 17 characters.
        for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i])); // 16 hex is plenty
        return sb.toString();
    }

    /** {artist, title} from "Artist - Title.mp3", numeric track prefix stripped. */
    private static String[] fromFileName(Path f) {
        String n = f.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot, such as ".mp3", whole.
        if (dot > 0) n = n.substring(0, dot);
        // Underscores become spaces, then a leading 1-3 digit number followed by ".", ")" or "-"
        // is cut: "01. Artist - Title.mp3" gives {"Artist", "Title"}.
        n = n.replace('_', ' ').replaceFirst("^\\s*\\d{1,3}\\s*[.)\\-]\\s*", "").trim();
        int sep = n.indexOf(" - ");
        // Requires text on both sides of " - "; otherwise the whole stem is the title and the
        // artist is empty.
        if (sep > 0 && sep + 3 < n.length()) {
            return new String[]{n.substring(0, sep).trim(), n.substring(sep + 3).trim()};
        }
        // Falls back to the full file name when stripping left nothing, so the title is never
        // empty.
        return new String[]{"", n.isEmpty() ? f.getFileName().toString() : n};
    }

    /** Embedded picture has priority, then a loose folder.jpg/cover.jpg. Files are content-addressed. */
    private String storeCover(byte[] embedded, Path folder) {
        try {
            byte[] bytes = embedded;
            if (bytes == null || bytes.length == 0) {
                // The folder lookup is cached per folder; embedded art is per track and stays per file.
                String cached = folder == null ? null : folderCovers.get(folder);
                if (cached != null) return cached.isEmpty() ? null : cached;
                String uri = null;
                byte[] img = folder == null ? null : folderImage(folder);
                if (img != null) uri = writeCover(img);
                // ConcurrentHashMap takes no null values, so "" records a folder with no picture
                // and stops it being probed again in this pass.
                if (folder != null) folderCovers.put(folder, uri == null ? "" : uri);
                return uri;
            }
            return writeCover(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] folderImage(Path folder) throws IOException {
        // First existing match in this order wins; a candidate over MAX_IMAGE_BYTES is skipped and
        // the next one is tried.
        for (String name : new String[]{"cover", "folder", "front", "album"})
            for (String ext : new String[]{"jpg", "jpeg", "png"}) {
                Path p = folder.resolve(name + "." + ext);
                if (Files.isRegularFile(p) && Files.size(p) <= MAX_IMAGE_BYTES) return Files.readAllBytes(p);
            }
        return null;
    }

    private String writeCover(byte[] bytes) throws Exception {
        if (bytes.length > MAX_IMAGE_BYTES) return null;
        // Content-addressed: identical art shared by many tracks becomes one file of 40 hex chars
        // plus ".img", and an existing file is never rewritten.
        byte[] d = MessageDigest.getInstance("SHA-1").digest(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        Path file = coversDir().resolve(sb + ".img");
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        }
        return file.toUri().toString();
    }

    /** Sidecar next to the audio file: "track.lrc" / "track.txt". Synced wins, plain follows. */
    public String lyricsText(Path audio) {
        Path side = sideText(audio);
        try {
            // Sidecars of 1 MiB (1,048,576 bytes) or more are not read and the tags are used
            // instead.
            if (side != null && Files.size(side) < 1_048_576L) return TagReader.decodeText(Files.readAllBytes(side));
        } catch (IOException ignored) {}
        // No sidecar: the text can live in the tags of the file itself. MP3 through ID3,
        // Ogg/FLAC/M4A through their own comment blocks.
        if (isMp3(audio)) return TagReader.read(audio).lyrics();
        Kind kind = kindOf(audio);
        if (kind == Kind.FLAC || kind == Kind.OGG || kind == Kind.MP4)
            return ContainerTags.read(audio, extension(audio)).tags().lyrics();
        return "";
    }

    /**
     * A .lrc/.txt next to the track counts only when it plausibly belongs to it:
     * same "artist title" or same title in the file name.
     */
    private static Path sideText(Path audio) {
        Path dir = audio.getParent();
        if (dir == null) return null;
        Set<String> want = nameKeys(audio);
        Path best = null;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path p : files) {
                String ext = extension(p);
                if (!ext.equals("lrc") && !ext.equals("txt")) continue;
                if (nameKeys(p).stream().noneMatch(want::contains)) continue;
                // Any .lrc replaces an earlier pick, a .txt only fills an empty slot. Among files
                // of the same kind the pick follows directory listing order.
                if (best == null || ext.equals("lrc")) best = p; // lrc beats txt
            }
        } catch (IOException ignored) {}
        return best;
    }

    // Two keys per file: "artist title" and "title" alone; one match is enough.
    private static Set<String> nameKeys(Path f) {
        String[] parts = fromFileName(f); // {artist, title}
        Set<String> keys = new HashSet<>();
        keys.add(normalize(parts[0].isEmpty() ? parts[1] : parts[0] + " " + parts[1])
                .replaceAll("[^\\p{L}\\p{N}]+", " ").trim());
        keys.add(normalize(parts[1]).replaceAll("[^\\p{L}\\p{N}]+", " ").trim());
        keys.remove("");
        return keys;
    }

    private synchronized void publish() {
        List<Entry> list = new ArrayList<>(byId.values());
        // Sorted by artist, then title, both case-folded; version changes on every call so readers
        // can tell a new snapshot from the old one.
        list.sort(Comparator.comparing((Entry e) -> normalize(e.artist == null ? "" : e.artist))
                .thenComparing(e -> normalize(e.title == null ? "" : e.title)));
        // Replaced as a whole list, never changed in place, so search() iterates a stable
        // snapshot.
        sorted = list;
        version++;
    }

    private void saveSources() {
        try {
            SourcesFile f = new SourcesFile();
            f.sources = new ArrayList<>(sources);
            f.excluded = new ArrayList<>(excluded);
            Files.createDirectories(dir());
            Files.writeString(dir().resolve("sources.json"), gson.toJson(f), StandardCharsets.UTF_8);
        } catch (IOException e) {
            MusicPlayerMod.LOGGER.warn("Could not save local sources", e);
        }
    }

    private synchronized void saveIndex() {
        try {
            IndexFile f = new IndexFile();
            f.entries = new ArrayList<>(byId.values());
            Files.createDirectories(dir());
            // Written to a side file and moved over index.json, so an interrupted write leaves the
            // previous index in place.
            Path tmp = dir().resolve("index.json.tmp");
            Files.writeString(tmp, gson.toJson(f), StandardCharsets.UTF_8);
            Files.move(tmp, dir().resolve("index.json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            MusicPlayerMod.LOGGER.warn("Could not save local index", e);
        }
    }
}
