package standin.web;

// Part of the stand-in HTTPS server: the small music catalogue it serves, read from stubs/data.
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Tracks with real audio, covers and lyrics files; playlists; stations. */
public final class Catalogue {
    public static final class Track {
        public String id, title, artist, artistId, album, albumId, genre, audio, cover, lrc, ttml, txt, spotify, soundcloud;
        public long durationMs;
        public boolean previewOnly;
    }

    public static final class Playlist {
        public String owner, kind, title;
        public List<String> tracks = new ArrayList<>();
    }

    public static final class Station {
        public String type, tag, name;
    }

    public List<Track> tracks = new ArrayList<>();
    public List<Playlist> playlists = new ArrayList<>();
    public List<Station> stations = new ArrayList<>();
    public String siteVersion;

    transient Path dir;

    /** The catalogue in {@code dir} (catalogue.json with audio/, covers/ and lyrics/ beside it). */
    public static Catalogue load(Path dir) throws IOException {
        Catalogue c = new Gson().fromJson(Files.readString(dir.resolve("catalogue.json")), Catalogue.class);
        c.dir = dir;
        return c;
    }

    public byte[] file(String sub, String name) throws IOException {
        return Files.readAllBytes(dir.resolve(sub).resolve(name));
    }

    public String text(String sub, String name) throws IOException {
        return Files.readString(dir.resolve(sub).resolve(name));
    }

    public Track byId(String id) {
        for (Track t : tracks) if (t.id.equals(id)) return t;
        return null;
    }

    public Track bySpotify(String id) {
        for (Track t : tracks) if (id.equals(t.spotify)) return t;
        return null;
    }

    /** Tracks whose title, artist or album holds every word of the query. */
    public List<Track> search(String query) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Track> out = new ArrayList<>();
        for (Track t : tracks) {
            String hay = (t.title + " " + t.artist + " " + t.album).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= hay.contains(w);
            if (all && !query.isBlank()) out.add(t);
        }
        return out;
    }
}
