/*
 * Serves the catalogue in SoundCloud's shapes: the page hands out a session cookie, a script
 * carries the client id that the API checks, stream lookups return a media URL, and likes are kept
 * in memory.
 */
package standin.web;

// Part of the stand-in HTTPS server: SoundCloud's web client (its page and scripts), api-v2, media and artwork.
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The catalogue as SoundCloud tracks (ids from the catalogue's {@code soundcloud} field). The API
 * wants the client id that the web client's script carries; a user token (the {@code oauth_token}
 * cookie, see {@link #signIn}) reaches {@code /me}, and the likes when it was given that scope.
 */
public final class SoundCloudService implements Web.Service {
    public static final String[] HOSTS = {"soundcloud.com", "api-v2.soundcloud.com", "a-v2.sndcdn.com", "cf-media.sndcdn.com", "i1.sndcdn.com"};
    private static final String USER = "88";

    private final Catalogue c;
    private volatile String clientId = UUID.randomUUID().toString().replace("-", "");
    /** The {@code oauth_token} cookie of the browser's signed-in session. */
    private String browserToken;
    /** token -> whether it reaches the likes */
    private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();
    public final Set<String> likes = new LinkedHashSet<>();

    public SoundCloudService(Catalogue c) { this.c = c; }

    /** A signed-in browser's {@code oauth_token} cookie; {@code likes}: the session may touch the likes. */
    public String signIn(boolean likes) {
        String t = "2-" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, likes);
        return t;
    }

    /** The web client gets a new id (as SoundCloud's now and then); the old one is refused from now on. */
    public void newClientId() { clientId = UUID.randomUUID().toString().replace("-", ""); }

    private Catalogue.Track bySc(String id) {
        for (Catalogue.Track t : c.tracks) if (id.equals(t.soundcloud)) return t;
        return null;
    }

    private static String auth(String id) { return "ta-" + Integer.toHexString(("ta" + id).hashCode()); }

    private JsonObject track(Catalogue.Track t) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "track");
        o.addProperty("id", Long.parseLong(t.soundcloud));
        o.addProperty("title", t.artist + " - " + t.title); // uploads name the artist in the title
        o.addProperty("duration", t.durationMs);
        o.addProperty("artwork_url", "https://i1.sndcdn.com/artworks-" + t.cover.replace(".png", "") + "-large.jpg");
        o.addProperty("policy", t.previewOnly ? "SNIP" : "ALLOW");
        o.addProperty("track_authorization", auth(t.soundcloud));
        JsonObject user = new JsonObject();
        user.addProperty("username", t.artist.toLowerCase(Locale.ROOT).replace(" ", ""));
        o.add("user", user);
        JsonObject format = new JsonObject();
        format.addProperty("protocol", "progressive");
        format.addProperty("mime_type", "audio/mpeg");
        JsonObject tc = new JsonObject();
        tc.addProperty("url", "https://api-v2.soundcloud.com/media/soundcloud:tracks:" + t.soundcloud + "/stream/progressive");
        tc.addProperty("preset", "mp3_0_0");
        tc.addProperty("snipped", t.previewOnly);
        tc.add("format", format);
        JsonArray tcs = new JsonArray();
        tcs.add(tc);
        JsonObject media = new JsonObject();
        media.add("transcodings", tcs);
        o.add("media", media);
        return o;
    }

    private static Web.Res status(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return Web.Res.json(code, o);
    }

    @Override
    public synchronized Web.Res handle(Web.Req r) throws Exception {
        switch (r.host()) {
            case "soundcloud.com" -> {
                // the page, as its signed-in user's browser gets it: with the session cookie
                if (browserToken == null) browserToken = signIn(true);
                return new Web.Res(200, "text/html", ("<html><body><script crossorigin src=\"https://a-v2.sndcdn.com/assets/0-1a2b.js\"></script>"
                        + "<script crossorigin src=\"https://a-v2.sndcdn.com/assets/49-3c4d.js\"></script></body></html>").getBytes(StandardCharsets.UTF_8),
                        Map.of("Set-Cookie", "oauth_token=" + browserToken + "; Domain=.soundcloud.com; Path=/; Secure"));
            }
            case "a-v2.sndcdn.com" -> {
                return Web.Res.text(200, "application/javascript", r.path().endsWith("49-3c4d.js")
                        ? "(function(){var e={client_id:\"" + clientId + "\",env:\"production\"};})();" : "console.log(1);");
            }
            case "cf-media.sndcdn.com" -> {
                Catalogue.Track t = bySc(r.path().substring(1).replace(".mp3", ""));
                return t == null ? status(404) : Web.Res.bytes("audio/mpeg", c.file("audio", t.audio));
            }
            case "i1.sndcdn.com" -> {
                String name = r.path().replaceFirst("^/artworks-", "").replaceFirst("-(t500x500|large)\\.jpg$", ".png");
                // The artwork name ends in .jpg, but this answers with the catalogue's PNG bytes
                // as image/png, where SoundCloud serves JPEG.
                return Web.Res.bytes("image/png", c.file("covers", name));
            }
            default -> { return api(r); }
        }
    }

    private Web.Res api(Web.Req r) {
        if (!clientId.equals(r.q("client_id"))) return status(401);
        String a = r.header("Authorization");
        String token = a.startsWith("OAuth ") ? a.substring(6) : null;
        if (token != null && !tokens.containsKey(token)) return status(401);
        String p = r.path();
        String[] s = p.split("/");
        if (p.equals("/search/tracks")) {
            JsonArray col = new JsonArray();
            // All matches come at once, because limit and offset are ignored and no next_href is
            // given, unlike SoundCloud's paged collections.
            for (Catalogue.Track t : c.search(r.q("q"))) col.add(track(t));
            JsonObject o = new JsonObject();
            o.add("collection", col);
            return Web.Res.json(o);
        }
        if (s.length == 3 && s[1].equals("tracks")) {
            Catalogue.Track t = bySc(s[2]);
            return t == null ? status(404) : Web.Res.json(track(t));
        }
        if (p.startsWith("/media/soundcloud:tracks:")) {
            String id = p.substring("/media/soundcloud:tracks:".length()).split("/")[0];
            if (!auth(id).equals(r.q("track_authorization"))) return status(403);
            JsonObject o = new JsonObject();
            o.addProperty("url", "https://cf-media.sndcdn.com/" + id + ".mp3?Policy=stand-in");
            return Web.Res.json(o);
        }
        if (token == null) return status(401);
        if (p.equals("/me")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", Long.parseLong(USER));
            o.addProperty("username", "scuser");
            return Web.Res.json(o);
        }
        if (p.startsWith("/users/" + USER + "/track_likes")) {
            if (!tokens.get(token)) return status(403);
            if (s.length == 5) {
                if (bySc(s[4]) == null) return status(404);
                if (r.method().equals("PUT")) likes.add(s[4]); else likes.remove(s[4]);
                return Web.Res.json(new JsonObject());
            }
            JsonArray col = new JsonArray();
            // Likes come in the order they were added, oldest first and unpaged, where SoundCloud
            // lists them newest first.
            for (String id : likes) {
                JsonObject item = new JsonObject();
                item.add("track", track(bySc(id)));
                col.add(item);
            }
            JsonObject o = new JsonObject();
            o.add("collection", col);
            return Web.Res.json(o);
        }
        return status(404);
    }
}
