package standin.web;

// Part of the stand-in HTTPS server: Yandex Music's API, its OAuth server, media storage and covers.
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One listener account (uid 77). Tokens come from the sign-in page ({@code /authorize}) or a
 * confirmed device code; likes, dislikes and wave sessions are kept per account; downloads and
 * lyrics links are signed as the real service signs them.
 */
public final class YandexService implements Web.Service {
    public static final String[] HOSTS = {"api.music.yandex.net", "oauth.yandex.ru", "storage.mds.yandex.net", "avatars.yandex.net"};
    private static final String UID = "77";
    private static final String DOWNLOAD_SALT = "XGRlBW9FXlekgbPrRHuSiA";
    private static final String LYRICS_KEY = "p93jhgh689SBReK6ghtw62";

    private final Catalogue c;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** device_code -> user_code, and the user codes confirmed on the sign-in page. */
    private final Map<String, String> deviceCodes = new ConcurrentHashMap<>();
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();
    public final Set<String> likes = new LinkedHashSet<>();
    public final Set<String> dislikes = ConcurrentHashMap.newKeySet();
    /** wave session -> the seed it started from */
    public final Map<String, String> seeds = new ConcurrentHashMap<>();
    /** Every wave feedback event type, in order. */
    public final List<String> feedback = new CopyOnWriteArrayList<>();

    public YandexService(Catalogue c) { this.c = c; }

    /** What the user does on the device page: confirms the code shown in the game. */
    public void confirm(String userCode) { confirmed.add(userCode); }

    private static Web.Res error(int status, String name, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("name", name);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return Web.Res.json(status, o);
    }

    private static Web.Res result(JsonElement r) {
        JsonObject o = new JsonObject();
        o.add("result", r);
        return Web.Res.json(o);
    }

    @Override
    public synchronized Web.Res handle(Web.Req r) throws Exception {
        return switch (r.host()) {
            case "oauth.yandex.ru" -> oauth(r);
            case "storage.mds.yandex.net" -> storage(r);
            // Covers ignore the size segment that follows the cover id, where the client puts the
            // size in place of the %% in coverUri, and always return the same stored PNG, whereas
            // the real avatars host scales the image to the size asked for.
            case "avatars.yandex.net" -> Web.Res.bytes("image/png", c.file("covers", r.path().split("/")[2]));
            default -> api(r);
        };
    }

    private Web.Res oauth(Web.Req r) {
        switch (r.path()) {
            // No client_id, redirect address or sign-in is checked, so every request gets a new
            // token at once, unlike Yandex OAuth, which makes the user sign in and approve the app
            // first.
            case "/authorize" -> { // the user is signed in and allows access
                String t = "y0_" + UUID.randomUUID().toString().replace("-", "");
                tokens.add(t);
                return Web.Res.redirect("https://music.yandex.ru/#access_token=" + t + "&token_type=bearer&expires_in=31536000");
            }
            case "/device/code" -> {
                String device = UUID.randomUUID().toString(), user = String.format("%06d", (int) (Math.random() * 1_000_000));
                deviceCodes.put(device, user);
                JsonObject o = new JsonObject();
                o.addProperty("device_code", device);
                o.addProperty("user_code", user);
                o.addProperty("verification_url", "https://oauth.yandex.ru/device?user_code=" + user);
                o.addProperty("interval", 1);
                // The expires_in value is only advertised: a device code here stays usable until a
                // token is issued for it, whereas Yandex OAuth stops accepting a device code once
                // that time has passed.
                o.addProperty("expires_in", 300);
                return Web.Res.json(o);
            }
            case "/device" -> {
                // Any user code, even one never issued, is confirmed without a sign-in, where the
                // real device page makes the user sign in before the code is approved.
                confirm(r.q("user_code"));
                return Web.Res.text(200, "text/html", "<p>Confirmed</p>");
            }
            case "/token" -> {
                // Only the code field of the form is read; client_id, client_secret and grant_type
                // are ignored, whereas Yandex OAuth rejects a token request from a client it does
                // not know.
                Map<String, String> f = r.form();
                String user = deviceCodes.get(f.getOrDefault("code", ""));
                JsonObject o = new JsonObject();
                if (user == null) {
                    o.addProperty("error", "invalid_grant");
                    o.addProperty("error_description", "Code has expired");
                    return Web.Res.json(400, o);
                }
                if (!confirmed.contains(user)) {
                    o.addProperty("error", "authorization_pending");
                    return Web.Res.json(400, o);
                }
                deviceCodes.remove(f.get("code"));
                String t = "y0_" + UUID.randomUUID().toString().replace("-", "");
                tokens.add(t);
                o.addProperty("access_token", t);
                o.addProperty("token_type", "bearer");
                return Web.Res.json(o);
            }
            default -> { return Web.Res.notFound(); }
        }
    }

    private JsonObject track(Catalogue.Track t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("title", t.title);
        o.addProperty("durationMs", t.durationMs);
        o.addProperty("available", true);
        o.addProperty("coverUri", "avatars.yandex.net/get-music-content/" + t.cover + "/%%");
        JsonArray artists = new JsonArray();
        artists.add(artist(t));
        o.add("artists", artists);
        JsonArray albums = new JsonArray();
        albums.add(album(t));
        o.add("albums", albums);
        return o;
    }

    private static JsonObject artist(Catalogue.Track t) {
        JsonObject a = new JsonObject();
        a.addProperty("id", t.artistId);
        a.addProperty("name", t.artist);
        return a;
    }

    private JsonObject album(Catalogue.Track t) {
        JsonObject a = new JsonObject();
        a.addProperty("id", t.albumId);
        a.addProperty("title", t.album);
        a.addProperty("coverUri", "avatars.yandex.net/get-music-content/" + t.cover + "/%%");
        JsonArray artists = new JsonArray();
        artists.add(artist(t));
        a.add("artists", artists);
        return a;
    }

    private JsonObject playlist(Catalogue.Playlist p) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", p.owner);
        o.addProperty("kind", p.kind);
        o.addProperty("title", p.title);
        o.addProperty("trackCount", p.tracks.size());
        JsonObject owner = new JsonObject();
        owner.addProperty("uid", p.owner);
        owner.addProperty("name", "Test Listener");
        o.add("owner", owner);
        return o;
    }

    private JsonArray tracks(Iterable<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            Catalogue.Track t = c.byId(id);
            if (t != null) a.add(track(t));
        }
        return a;
    }

    private static JsonObject results(JsonArray a) {
        JsonObject o = new JsonObject();
        o.add("results", a);
        return o;
    }

    private Web.Res api(Web.Req r) throws Exception {
        String auth = r.header("Authorization");
        if (!auth.startsWith("OAuth ") || !tokens.contains(auth.substring(6))) {
            return error(401, "session-expired", "Your OAuth token is not valid");
        }
        String p = r.path();
        String[] s = p.split("/");
        if (p.equals("/account/status")) {
            JsonObject acc = new JsonObject();
            // Every valid token maps to this same fixed account, whereas the real service answers
            // with the account the token was issued to.
            acc.addProperty("uid", Integer.parseInt(UID));
            acc.addProperty("login", "listener");
            acc.addProperty("displayName", "Test Listener");
            JsonObject o = new JsonObject();
            o.add("account", acc);
            return result(o);
        }
        if (p.equals("/search")) {
            String q = r.q("text").toLowerCase();
            JsonArray ts = new JsonArray(), ar = new JsonArray(), al = new JsonArray(), pl = new JsonArray();
            Set<String> seenArtists = new LinkedHashSet<>(), seenAlbums = new LinkedHashSet<>();
            for (Catalogue.Track t : c.search(q)) ts.add(track(t));
            for (Catalogue.Track t : c.tracks) {
                if (t.artist.toLowerCase().contains(q) && seenArtists.add(t.artistId)) ar.add(artist(t));
                if ((t.album.toLowerCase().contains(q) || q.contains(t.album.toLowerCase())) && seenAlbums.add(t.albumId)) al.add(album(t));
            }
            for (Catalogue.Playlist pl1 : c.playlists) if (pl1.title.toLowerCase().contains(q)) pl.add(playlist(pl1));
            JsonObject o = new JsonObject();
            o.add("tracks", results(ts));
            o.add("artists", results(ar));
            o.add("albums", results(al));
            o.add("playlists", results(pl));
            return result(o);
        }
        if (s.length == 4 && s[1].equals("artists") && s[3].equals("tracks")) {
            List<String> ids = new ArrayList<>();
            for (Catalogue.Track t : c.tracks) if (t.artistId.equals(s[2])) ids.add(t.id);
            JsonObject o = new JsonObject();
            o.add("tracks", tracks(ids));
            return result(o);
        }
        if (s.length == 4 && s[1].equals("albums") && s[3].equals("with-tracks")) {
            List<String> ids = new ArrayList<>();
            for (Catalogue.Track t : c.tracks) if (t.albumId.equals(s[2])) ids.add(t.id);
            JsonObject o = new JsonObject();
            o.addProperty("id", s[2]);
            JsonArray vols = new JsonArray();
            vols.add(tracks(ids));
            o.add("volumes", vols);
            return result(o);
        }
        if (p.equals("/users/" + UID + "/playlists/list")) {
            JsonArray a = new JsonArray();
            for (Catalogue.Playlist pl : c.playlists) if (pl.owner.equals(UID)) a.add(playlist(pl));
            return result(a);
        }
        if (s.length == 5 && s[1].equals("users") && s[3].equals("playlists")) {
            for (Catalogue.Playlist pl : c.playlists) {
                if (!pl.owner.equals(s[2]) || !pl.kind.equals(s[4])) continue;
                JsonObject o = playlist(pl);
                JsonArray items = new JsonArray();
                for (JsonElement t : tracks(pl.tracks)) {
                    JsonObject item = new JsonObject();
                    item.add("track", t);
                    items.add(item);
                }
                o.add("tracks", items);
                return result(o);
            }
            return error(404, "not-found", "Playlist not found");
        }
        if (p.equals("/users/" + UID + "/likes/tracks")) {
            JsonArray a = new JsonArray();
            for (String id : likes) {
                JsonObject ref = new JsonObject();
                ref.addProperty("id", id);
                ref.addProperty("albumId", c.byId(id).albumId);
                a.add(ref);
            }
            JsonObject lib = new JsonObject();
            lib.add("tracks", a);
            JsonObject o = new JsonObject();
            o.add("library", lib);
            return result(o);
        }
        if (p.startsWith("/users/" + UID + "/likes/tracks/") || p.startsWith("/users/" + UID + "/dislikes/tracks/")) {
            for (String id : r.form().getOrDefault("track-ids", "").split(",")) {
                if (c.byId(id) == null) return error(400, "validate", "Unknown track " + id);
                if (p.contains("/dislikes/")) { dislikes.add(id); likes.remove(id); }
                else if (p.endsWith("/add-multiple")) likes.add(id);
                else likes.remove(id);
            }
            JsonObject o = new JsonObject();
            o.addProperty("revision", likes.size());
            return result(o);
        }
        if (p.equals("/tracks") && r.method().equals("POST")) {
            return result(tracks(List.of(r.form().getOrDefault("track-ids", "").split(","))));
        }
        if (p.equals("/rotor/session/new") || (s.length == 5 && s[1].equals("rotor") && s[4].equals("tracks"))) {
            JsonObject body = JsonParser.parseString(r.body()).getAsJsonObject();
            String session = s.length == 5 ? s[3] : UUID.randomUUID().toString();
            if (body.has("seeds")) seeds.put(session, body.getAsJsonArray("seeds").get(0).getAsString());
            Set<String> heard = new LinkedHashSet<>();
            if (body.has("queue")) for (JsonElement e : body.getAsJsonArray("queue")) heard.add(e.getAsString());
            JsonArray seq = new JsonArray();
            for (Catalogue.Track t : bySeed(seeds.getOrDefault(session, ""))) {
                if (heard.contains(t.id) || dislikes.contains(t.id) || seq.size() >= 2) continue;
                JsonObject item = new JsonObject();
                item.add("track", track(t));
                seq.add(item);
            }
            JsonObject o = new JsonObject();
            o.addProperty("radioSessionId", session);
            o.addProperty("batchId", UUID.randomUUID().toString());
            o.add("sequence", seq);
            return result(o);
        }
        if (s.length == 5 && s[1].equals("rotor") && s[4].equals("feedback")) {
            feedback.add(JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonObject("event").get("type").getAsString());
            return result(new com.google.gson.JsonPrimitive("ok"));
        }
        if (p.equals("/rotor/stations/list")) {
            JsonArray a = new JsonArray();
            for (Catalogue.Station st : c.stations) {
                JsonObject id = new JsonObject();
                id.addProperty("type", st.type);
                id.addProperty("tag", st.tag);
                JsonObject station = new JsonObject();
                station.add("id", id);
                station.addProperty("name", st.name);
                JsonObject item = new JsonObject();
                item.add("station", station);
                a.add(item);
            }
            return result(a);
        }
        if (s.length == 4 && s[1].equals("tracks") && s[3].equals("download-info")) {
            if (c.byId(s[2]) == null) return error(404, "not-found", "Track not found");
            JsonObject info = new JsonObject();
            info.addProperty("codec", "mp3");
            info.addProperty("bitrateInKbps", 192);
            info.addProperty("direct", false);
            info.addProperty("downloadInfoUrl", "https://storage.mds.yandex.net/download-info/" + s[2]);
            JsonArray a = new JsonArray();
            a.add(info);
            return result(a);
        }
        if (s.length == 4 && s[1].equals("tracks") && s[3].equals("lyrics")) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(LYRICS_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String sign = Base64.getEncoder().encodeToString(mac.doFinal((s[2] + r.q("timeStamp")).getBytes(StandardCharsets.UTF_8)));
            if (!sign.equals(r.q("sign"))) return error(400, "validate", "Bad sign");
            Catalogue.Track t = c.byId(s[2]);
            boolean lrc = r.q("format").equals("LRC");
            if (t == null || (lrc ? t.lrc : t.txt) == null) return error(404, "not-found", "No lyrics");
            JsonObject o = new JsonObject();
            o.addProperty("downloadUrl", "https://storage.mds.yandex.net/lyrics/" + (lrc ? t.lrc : t.txt));
            return result(o);
        }
        return error(404, "not-found", "No such method");
    }

    private static String secret(String id) {
        return Integer.toHexString(("s" + id).hashCode());
    }

    private Web.Res storage(Web.Req r) throws Exception {
        String[] s = r.path().split("/");
        if (s.length == 3 && s[1].equals("download-info")) {
            return Web.Res.text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><download-info><host>storage.mds.yandex.net</host>"
                    + "<path>/get/" + s[2] + ".mp3</path><ts>" + Long.toHexString(System.currentTimeMillis())
                    + "</ts><region>-1</region><s>" + secret(s[2]) + "</s></download-info>");
        }
        if (s.length == 3 && s[1].equals("lyrics")) return Web.Res.text(200, "text/plain", c.text("lyrics", s[2]));
        if (s.length == 6 && s[1].equals("get-mp3")) { // /get-mp3/SIGN/TS/get/ID.mp3
            String id = s[5].replace(".mp3", "");
            String path = "get/" + s[5];
            String sign = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest((DOWNLOAD_SALT + path + secret(id)).getBytes(StandardCharsets.UTF_8)));
            Catalogue.Track t = c.byId(id);
            if (t == null || !sign.equals(s[2])) return Web.Res.text(403, "text/plain", "Forbidden");
            return Web.Res.bytes("audio/mpeg", c.file("audio", t.audio));
        }
        return Web.Res.notFound();
    }

    /**
     * A wave's tracks: a genre's ({@code genre:rock}), an artist's ({@code artist:501}), or for My Wave
     * those by the artists of the user's likes (the whole catalogue while nothing is liked).
     */
    private List<Catalogue.Track> bySeed(String seed) {
        String[] kv = seed.split(":", 2);
        String value = kv.length > 1 ? kv[1] : "";
        Set<String> artists = new HashSet<>();
        for (String id : likes) artists.add(c.byId(id).artistId);
        List<Catalogue.Track> out = new ArrayList<>();
        for (Catalogue.Track t : c.tracks) {
            boolean fits = switch (kv[0]) {
                case "genre" -> value.equals(t.genre);
                case "artist" -> value.equals(t.artistId);
                default -> artists.isEmpty() || artists.contains(t.artistId);
            };
            if (fits) out.add(t);
        }
        return out;
    }
}
