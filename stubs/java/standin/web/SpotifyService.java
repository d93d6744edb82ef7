/*
 * Answers Spotify's accounts service and Web API from the catalogue: /authorize issues a code for
 * the signed-in account, /api/token trades it or a refresh token for new tokens, and every API
 * call needs a bearer token issued here.
 */
package standin.web;

// Part of the stand-in HTTPS server: Spotify's accounts service (PKCE sign-in) and Web API, with one Connect device.
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two accounts, one Premium and one free; {@link #signedIn} is the one the browser is signed in
 * with. Codes are bound to the PKCE challenge, tokens are issued and refreshed, saved tracks are
 * kept, and the "Kitchen speaker" device plays what it is told, its position advancing in time.
 */
public final class SpotifyService implements Web.Service {
    public static final String[] HOSTS = {"accounts.spotify.com", "api.spotify.com"};

    private record Code(String challenge, String clientId, String redirect, String user) {}

    private final Catalogue c;
    /** Which account the user's browser is signed in with: "premium" or "free". */
    public volatile String signedIn = "premium";
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, String> access = new ConcurrentHashMap<>(), refresh = new ConcurrentHashMap<>();
    public final Set<String> saved = new LinkedHashSet<>();
    // the device
    public volatile boolean deviceActive;
    public volatile String playingId;
    public volatile boolean playing;
    public volatile int volume = 100;
    private long position, since;

    public SpotifyService(Catalogue c) { this.c = c; }

    private static Web.Res error(int status, String message, String reason) {
        JsonObject e = new JsonObject();
        e.addProperty("status", status);
        e.addProperty("message", message);
        if (reason != null) e.addProperty("reason", reason);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return Web.Res.json(status, o);
    }

    private static Web.Res none() { return new Web.Res(204, "application/json", new byte[0], Map.of()); }

    @Override
    public synchronized Web.Res handle(Web.Req r) throws Exception {
        return r.host().equals("accounts.spotify.com") ? accounts(r) : api(r);
    }

    private Web.Res accounts(Web.Req r) throws Exception {
        // Redirects at once with no consent page and ignores scope and code_challenge_method,
        // where Spotify requires S256.
        if (r.path().equals("/authorize")) { // the signed-in user agrees
            String code = UUID.randomUUID().toString();
            codes.put(code, new Code(r.q("code_challenge"), r.q("client_id"), r.q("redirect_uri"), signedIn));
            return Web.Res.redirect(r.q("redirect_uri") + "?code=" + code + "&state=" + r.q("state"));
        }
        if (!r.path().equals("/api/token")) return Web.Res.notFound();
        Map<String, String> f = r.form();
        String user;
        JsonObject err = new JsonObject();
        err.addProperty("error", "invalid_grant");
        if ("authorization_code".equals(f.get("grant_type"))) {
            Code code = codes.remove(f.getOrDefault("code", ""));
            if (code == null || !code.clientId().equals(f.get("client_id")) || !code.redirect().equals(f.get("redirect_uri"))) {
                err.addProperty("error_description", "Invalid authorization code");
                return Web.Res.json(400, err);
            }
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(f.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII)));
            if (!challenge.equals(code.challenge())) {
                err.addProperty("error_description", "code_verifier was incorrect");
                return Web.Res.json(400, err);
            }
            user = code.user();
        } else {
            // Any grant_type other than authorization_code is taken as a refresh, and the client
            // id is not checked, where Spotify rejects unknown grant types and needs the client id
            // for a PKCE refresh.
            user = refresh.get(f.getOrDefault("refresh_token", ""));
            if (user == null) {
                err.addProperty("error_description", "Refresh token revoked");
                return Web.Res.json(400, err);
            }
        }
        String token = "BQ" + UUID.randomUUID().toString().replace("-", "");
        String rt = "AQ" + UUID.randomUUID().toString().replace("-", "");
        access.put(token, user);
        refresh.put(rt, user);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "Bearer");
        // Tokens never expire in this stub despite this value, while Spotify's stop working after
        // an hour.
        o.addProperty("expires_in", 3600);
        o.addProperty("refresh_token", rt);
        return Web.Res.json(o);
    }

    private JsonObject track(Catalogue.Track t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.spotify);
        o.addProperty("name", t.title);
        o.addProperty("type", "track");
        o.addProperty("duration_ms", t.durationMs);
        o.addProperty("is_local", false);
        JsonArray artists = new JsonArray();
        JsonObject a = new JsonObject();
        a.addProperty("name", t.artist);
        artists.add(a);
        o.add("artists", artists);
        JsonObject album = new JsonObject();
        album.addProperty("uri", "spotify:album:" + t.albumId);
        album.addProperty("name", t.album);
        album.add("images", new JsonArray());
        o.add("album", album);
        return o;
    }

    private JsonObject playlist(Catalogue.Playlist p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", "pl" + p.kind);
        o.addProperty("name", p.title);
        JsonObject owner = new JsonObject();
        owner.addProperty("display_name", "Sky Listener");
        o.add("owner", owner);
        JsonObject items = new JsonObject();
        items.addProperty("total", p.tracks.size());
        o.add("items", items);
        o.add("images", new JsonArray());
        return o;
    }

    private static JsonObject items(JsonArray a) {
        JsonObject o = new JsonObject();
        o.add("items", a);
        return o;
    }

    /** Where the device is in its track now; a track played to its end stops there. */
    private long positionNow() {
        Catalogue.Track t = playingId == null ? null : c.bySpotify(playingId);
        long p = position + (playing ? System.currentTimeMillis() - since : 0);
        if (t != null && p >= t.durationMs) {
            playing = false;
            position = p = t.durationMs;
        }
        return p;
    }

    private Web.Res api(Web.Req r) throws Exception {
        String a = r.header("Authorization");
        String user = a.startsWith("Bearer ") ? access.get(a.substring(7)) : null;
        if (user == null) return error(401, "Invalid access token", null);
        String p = r.path().replaceFirst("^/v1", "");
        String[] s = p.split("/");
        int offset = r.q("offset").isEmpty() ? 0 : Integer.parseInt(r.q("offset"));
        switch (p) {
            case "/me" -> {
                JsonObject o = new JsonObject();
                o.addProperty("id", user + "_id");
                o.addProperty("display_name", user.equals("premium") ? "Sky Listener" : "Free Listener");
                o.addProperty("product", user);
                return Web.Res.json(o);
            }
            case "/search" -> {
                // Tracks are returned whatever the type parameter says, limit is ignored, and any
                // offset above zero gives empty results.
                JsonArray ts = new JsonArray(), pls = new JsonArray();
                if (offset == 0) {
                    for (Catalogue.Track t : c.search(r.q("q"))) ts.add(track(t));
                    if (r.q("type").contains("playlist")) for (Catalogue.Playlist pl : c.playlists)
                        if (pl.title.toLowerCase().contains(r.q("q").toLowerCase())) pls.add(playlist(pl));
                }
                JsonObject o = new JsonObject();
                o.add("tracks", items(ts));
                o.add("playlists", items(pls));
                return Web.Res.json(o);
            }
            case "/me/tracks", "/me/library" -> {
                if (r.method().equals("GET")) {
                    JsonArray a1 = new JsonArray();
                    // Saved tracks come oldest first, where Spotify lists them newest first.
                    if (offset == 0) for (String id : saved) {
                        JsonObject item = new JsonObject();
                        item.add("track", track(c.bySpotify(id)));
                        a1.add(item);
                    }
                    return Web.Res.json(items(a1));
                }
                // The whole ids value is taken as one id, while Spotify accepts a comma-separated
                // list.
                String id = p.equals("/me/tracks") ? r.q("ids") : r.q("uris").replace("spotify:track:", "");
                if (c.bySpotify(id) == null) return error(400, "Invalid id", null);
                if (r.method().equals("PUT")) saved.add(id); else saved.remove(id);
                return none();
            }
            case "/me/playlists" -> {
                JsonArray a1 = new JsonArray();
                if (offset == 0) for (Catalogue.Playlist pl : c.playlists) a1.add(playlist(pl));
                return Web.Res.json(items(a1));
            }
            case "/me/player/devices" -> {
                JsonObject d = new JsonObject();
                d.addProperty("id", "dev1");
                d.addProperty("name", "Kitchen speaker");
                d.addProperty("type", "Speaker");
                d.addProperty("is_active", deviceActive);
                d.addProperty("is_restricted", false);
                JsonArray ds = new JsonArray();
                ds.add(d);
                JsonObject o = new JsonObject();
                o.add("devices", ds);
                return Web.Res.json(o);
            }
            case "/me/player" -> {
                // Transfer is handled before the Premium check below, so a free account can
                // activate the device here, where Spotify requires Premium; device_ids and play
                // are ignored.
                if (r.method().equals("PUT")) {
                    deviceActive = true;
                    return none();
                }
                if (playingId == null) return none();
                JsonObject o = new JsonObject();
                long pos = positionNow();
                o.addProperty("is_playing", playing);
                o.addProperty("progress_ms", pos);
                o.add("item", track(c.bySpotify(playingId)));
                return Web.Res.json(o);
            }
            default -> { }
        }
        if (p.startsWith("/me/player/")) {
            if (!user.equals("premium")) return error(403, "Player command failed: Premium required", "PREMIUM_REQUIRED");
            if (!deviceActive && !p.endsWith("/play")) return error(404, "Player command failed: No active device found", "NO_ACTIVE_DEVICE");
            switch (s[3]) {
                case "play" -> {
                    deviceActive = true;
                    String body = r.body();
                    if (!body.isBlank()) {
                        JsonObject b = JsonParser.parseString(body).getAsJsonObject();
                        String uri = b.has("uris") ? b.getAsJsonArray("uris").get(0).getAsString()
                                : b.getAsJsonObject("offset").get("uri").getAsString();
                        playingId = uri.replace("spotify:track:", "");
                        position = b.has("position_ms") ? b.get("position_ms").getAsLong() : 0;
                    } else {
                        position = positionNow();
                    }
                    playing = true;
                    since = System.currentTimeMillis();
                }
                case "pause" -> {
                    position = positionNow();
                    playing = false;
                }
                case "seek" -> {
                    position = Long.parseLong(r.q("position_ms"));
                    since = System.currentTimeMillis();
                }
                case "volume" -> volume = Integer.parseInt(r.q("volume_percent"));
                // Commands that Spotify offers, such as next, previous, shuffle and repeat, get
                // 404 here.
                default -> { return error(404, "Service not found", null); }
            }
            return none();
        }
        if (s.length == 4 && s[1].equals("playlists")) {
            JsonArray a1 = new JsonArray();
            for (Catalogue.Playlist pl : c.playlists) {
                if (!("pl" + pl.kind).equals(s[2]) || offset > 0) continue;
                for (String id : pl.tracks) {
                    JsonObject item = new JsonObject();
                    item.add(s[3].equals("items") ? "item" : "track", track(c.byId(id)));
                    a1.add(item);
                }
            }
            return Web.Res.json(items(a1));
        }
        if (s.length == 3 && s[1].equals("tracks")) {
            Catalogue.Track t = c.bySpotify(s[2]);
            return t == null ? error(404, "Not found", null) : Web.Res.json(track(t));
        }
        return error(404, "Service not found", null);
    }
}
