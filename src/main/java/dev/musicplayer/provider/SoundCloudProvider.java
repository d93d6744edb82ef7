/*
 * Uses SoundCloud's web API. Every request goes through send, which adds the web client's id and,
 * when one is given, the user's OAuth header. On a 401 it throws the id away and retries once with
 * a new one scraped from the site's scripts. Track JSON from search and likes becomes Track
 * records in tracks and is remembered by id, so play can usually skip a lookup. play picks a
 * progressive transcoding and resolves it to a direct MP3 link. It then downloads the file whole
 * and passes it to Mp3Provider.start with the generation taken when play was called. Account
 * fields are volatile, written to TokenStore on link and cleared on logout.
 */
package dev.musicplayer.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.config.TokenStore;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.net.SafeHttp;
import dev.musicplayer.util.Json;
import dev.musicplayer.util.T;
import dev.musicplayer.util.TrackNames;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SoundCloud over the API the public web client uses ({@code api-v2.soundcloud.com}). Usable
 * without an account; linking the user's OAuth token adds their likes. Tracks are played
 * from their progressive MP3 stream, or as the preview when the full stream is not offered.
 */
public final class SoundCloudProvider extends Mp3Provider {

    private static final String API = "https://api-v2.soundcloud.com";
    private static final String SITE = "https://soundcloud.com";
    /**
     * Only hosts under these domains are fetched; clientId asks this client whether a script URL
     * is allowed before requesting it.
     */
    private static final SafeHttp HTTP = new SafeHttp(Set.of("soundcloud.com", "sndcdn.com"));
    /** The web client's id, as its scripts carry it. */
    private static final Pattern CLIENT_ID = Pattern.compile("client_id\\s*[:=]\\s*\"([0-9A-Za-z]{32})\"");
    /**
     * Matches script tags whose src is an absolute https .js URL; group 1 is that URL, collected
     * in page order.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script[^>]+src=\"(https://[^\"]+\\.js)\"");

    /** Tracks that played as their preview only. */
    private static final Set<String> PREVIEW = ConcurrentHashMap.newKeySet();

    /**
     * Ids of liked tracks, replaced as a whole by likedTracks and changed one at a time by
     * setLiked, so isLiked needs no request.
     */
    private final Set<String> likedIds = ConcurrentHashMap.newKeySet();
    /**
     * Raw track JSON by id, filled by tracks and read by play; nothing removes entries, so it
     * grows with every distinct track listed.
     */
    private final Map<String, JsonObject> known = new ConcurrentHashMap<>();

    /**
     * Null means not known yet: clientId then scrapes and stores a new one, and send sets it back
     * to null on a 401.
     */
    private volatile String clientId;
    private volatile String token;
    private volatile String userId;
    private volatile String userName = "";
    private volatile boolean likesOk;

    public SoundCloudProvider() {
        clientId = TokenStore.get("soundcloudClientId");
        token = TokenStore.get("soundcloudToken");
        userId = TokenStore.get("soundcloudUser");
        String name = TokenStore.get("soundcloudName");
        userName = name == null ? "" : name;
        // Likes count as reachable only with a token and the stored flag set to exactly "true".
        likesOk = token != null && "true".equals(TokenStore.get("soundcloudLikes"));
    }

    /** Whether the track was played as its preview, the full stream not being offered. */
    public static boolean isPreviewOnly(String id) {
        // A null id is checked first because a ConcurrentHashMap key set throws on a null lookup.
        // PREVIEW is static, so every instance shares it.
        return id != null && PREVIEW.contains(id);
    }

    @Override public Platform platform() { return Platform.SOUNDCLOUD; }
    /** Searching and playing need no account. */
    @Override public boolean isLoggedIn() { return true; }
    @Override public String accountName() { return isLinked() ? userName : ""; }

    public boolean isLinked() { return token != null; }

    /** Whether the linked token reaches the user's likes. */
    public boolean canLike() { return isLinked() && likesOk; }

    @Override public boolean supportsLikes() { return canLike(); }
    @Override public boolean isLiked(String trackId) { return likedIds.contains(trackId); }

    /** Links the user's OAuth token (the {@code oauth_token} cookie of soundcloud.com). */
    public CompletableFuture<Void> link(String raw) {
        // Takes the bare token or one prefixed by "OAuth " in any letter case; "oauth  2-abc"
        // becomes "2-abc".
        String t = raw == null ? "" : raw.trim().replaceFirst("(?i)^oauth\\s+", "");
        if (t.isEmpty()) return CompletableFuture.failedFuture(new IOException(T.get("err.sc_no_token")));
        return Background.run(() -> {
            // The token is checked against /me before anything is stored, so a refused token
            // leaves the previous link in place.
            JsonObject me = get("/me", t);
            String id = Json.str(me, "id");
            if (id.isEmpty()) throw new IOException(T.get("err.sc_no_token"));
            // Probed once at link time: a token that reads /me but not the likes still links, only
            // without likes.
            boolean likes = likesReachable(id, t);
            token = t;
            userId = id;
            userName = Json.str(me, "username");
            likesOk = likes;
            TokenStore.set("soundcloudToken", t);
            TokenStore.set("soundcloudUser", id);
            TokenStore.set("soundcloudName", userName);
            // Null rather than "false"; the constructor reads any value other than "true" as
            // unreachable.
            TokenStore.set("soundcloudLikes", likes ? "true" : null);
            return null;
        });
    }

    /**
     * Any failure, whether a network error or a refusal, counts as unreachable.
     */
    private boolean likesReachable(String id, String t) {
        try {
            get("/users/" + id + "/track_likes?limit=1", t);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Unlinks the account; lists and queue stay as they are. */
    @Override
    public void logout() {
        // The client id is left alone, since it is not tied to the account; each account key in
        // TokenStore is then set to null.
        token = null;
        userId = null;
        userName = "";
        likesOk = false;
        likedIds.clear();
        for (String k : new String[]{"soundcloudToken", "soundcloudUser", "soundcloudName", "soundcloudLikes"}) {
            TokenStore.set(k, null);
        }
    }

    /* ------------------------------------------------------------------ */

    @Override
    public CompletableFuture<List<Track>> search(String query) {
        // Sends the token when one is linked, because auth adds the header only for a non-null
        // token. Returns up to 50 tracks.
        return Background.run(() -> tracks(Json.array(get("/search/tracks?limit=50&q=" + enc(query), token), "collection")));
    }

    @Override
    public CompletableFuture<List<Track>> likedTracks() {
        // With no reachable likes, the result is an empty list rather than a failure.
        if (!canLike()) return CompletableFuture.completedFuture(List.of());
        return Background.run(() -> {
            JsonArray items = Json.array(get("/users/" + userId + "/track_likes?limit=200", token), "collection");
            JsonArray ts = new JsonArray();
            // Each like entry wraps its track under "track", and non-object entries are skipped;
            // only the first 200 likes are requested.
            for (JsonElement e : items) if (e.isJsonObject()) ts.add(Json.obj(e.getAsJsonObject(), "track"));
            List<Track> out = tracks(ts);
            // likedIds is replaced only after a successful fetch, so a failed refresh keeps the
            // old set.
            likedIds.clear();
            for (Track t : out) likedIds.add(t.id());
            return out;
        });
    }

    @Override
    public CompletableFuture<Void> setLiked(Track t, boolean like) {
        if (!canLike()) return CompletableFuture.failedFuture(new IOException(T.get("err.sc_no_token")));
        return Background.run(() -> {
            // PUT adds the like and DELETE removes it; likedIds changes only after send got a 2xx
            // reply.
            send(like ? "PUT" : "DELETE", API + "/users/" + userId + "/track_likes/" + enc(t.id()), token);
            if (like) likedIds.add(t.id()); else likedIds.remove(t.id());
            return null;
        });
    }

    private List<Track> tracks(JsonArray arr) {
        List<Track> out = new ArrayList<>();
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            // Keeps only entries of kind "track" whose policy is not BLOCK.
            if (!"track".equals(Json.str(o, "kind")) || "BLOCK".equals(Json.str(o, "policy"))) continue;
            String id = Json.str(o, "id");
            known.put(id, o);
            // A publisher_metadata artist wins over the artist that TrackNames splits out of the
            // title and the uploader's name.
            String artist = Json.str(Json.obj(o, "publisher_metadata"), "artist");
            TrackNames.Parsed n = TrackNames.split(Json.str(o, "title"), Json.str(Json.obj(o, "user"), "username"));
            String art = Json.str(o, "artwork_url");
            String duration = Json.str(o, "duration");
            // The artwork link's "-large." part is replaced with "-t500x500." to ask for the
            // larger image. A duration that is not a whole number makes parseLong throw, which
            // fails the whole list.
            out.add(new Track(id, n.title(), artist.isBlank() ? n.artist() : artist, null,
                    duration.isEmpty() ? 0 : Long.parseLong(duration),
                    art.isEmpty() ? null : art.replace("-large.", "-t500x500."), Platform.SOUNDCLOUD.id));
        }
        return out;
    }

    /* ------------------------------------------------------------------ */

    @Override
    public CompletableFuture<Void> play(Track t) {
        // Taken on the caller's thread before the worker starts, so a later play or stop makes
        // this request's start return false.
        int my = nextGeneration();
        return Background.run(() -> {
            JsonObject o = known.get(t.id());
            // A track not listed during this session is looked up by id.
            if (o == null) o = get("/tracks/" + enc(t.id()), token);
            JsonObject stream = null;
            // Among the progressive transcodings, the first is kept unless it is snipped, in which
            // case a later one replaces it. So [full, snipped] keeps full, and [snipped, full]
            // ends on full.
            for (JsonElement e : Json.array(Json.obj(o, "media"), "transcodings")) {
                JsonObject tc = e.getAsJsonObject();
                if ("progressive".equals(Json.str(Json.obj(tc, "format"), "protocol"))
                        && (stream == null || "true".equals(Json.str(stream, "snipped")))) stream = tc;
            }
            if (stream == null) throw new IOException(T.get("err.sc_no_stream"));
            String auth = Json.str(o, "track_authorization");
            String url = Json.str(stream, "url");
            // The transcoding URL answers with JSON whose "url" is the MP3 itself.
            // track_authorization is joined with & or ?, depending on whether the URL already has
            // a query, and send then adds client_id the same way.
            JsonObject where = Json.parse(send("GET", url + (auth.isEmpty() ? ""
                    : (url.contains("?") ? "&" : "?") + "track_authorization=" + enc(auth)), token));
            byte[] mp3 = HTTP.download(Json.str(where, "url"), Map.of());
            // PREVIEW is updated only when this request was still the latest, so a superseded play
            // cannot mark or unmark a track.
            if (start(my, mp3)) {
                if ("true".equals(Json.str(stream, "snipped"))) PREVIEW.add(t.id()); else PREVIEW.remove(t.id());
            }
            return null;
        });
    }

    /* ------------------------------------------------------------------ */

    private JsonObject get(String path, String oauth) throws Exception {
        return Json.parse(send("GET", API + path, oauth));
    }

    /** Sends with the web client's id and returns the body of a 2xx reply. */
    private String send(String method, String url, String oauth) throws Exception {
        // The separator is chosen once from the caller's URL, so both attempts build the same
        // query.
        String sep = url.contains("?") ? "&" : "?";
        SafeHttp.Reply r = HTTP.send(method, url + sep + "client_id=" + clientId(), auth(oauth), null);
        // A second 401 after the retry, or a 403, is reported as a refused token; clientId()
        // itself may throw if no id can be found.
        if (r.status() == 401) {
            // The web client's id changes now and then: find the new one once.
            clientId = null;
            r = HTTP.send(method, url + sep + "client_id=" + clientId(), auth(oauth), null);
        }
        if (r.status() == 401 || r.status() == 403) throw new IOException(T.get("err.sc_token_refused"));
        // Any other status outside 200 to 299 becomes a plain error naming the status.
        if (r.status() / 100 != 2) throw new IOException("SoundCloud: HTTP " + r.status());
        return r.body();
    }

    private static Map<String, String> auth(String oauth) {
        Map<String, String> h = new HashMap<>();
        h.put("Accept", "application/json");
        if (oauth != null) h.put("Authorization", "OAuth " + oauth);
        return h;
    }

    /** The web client's id: remembered, else read from the scripts of soundcloud.com. */
    private synchronized String clientId() throws Exception {
        // Synchronized, so requests that arrive together after a reset wait for a single scrape
        // and then find the stored id.
        if (clientId != null) return clientId;
        String page = HTTP.send("GET", SITE + "/", Map.of(), null).body();
        List<String> scripts = new ArrayList<>();
        for (Matcher m = SCRIPT.matcher(page); m.find(); ) scripts.add(m.group(1));
        // Scripts are scanned from last to first; the first match wins and is persisted in
        // TokenStore.
        for (int i = scripts.size() - 1; i >= 0; i--) { // the id sits in one of the last bundles
            // Script URLs on hosts SafeHttp does not allow are skipped rather than fetched.
            if (!HTTP.allows(scripts.get(i))) continue;
            Matcher m = CLIENT_ID.matcher(HTTP.send("GET", scripts.get(i), Map.of(), null).body());
            if (m.find()) {
                clientId = m.group(1);
                TokenStore.set("soundcloudClientId", clientId);
                return clientId;
            }
        }
        MusicPlayerMod.LOGGER.warn("SoundCloud: no client id in the web client's scripts");
        // clientId stays null, so the next request tries the scrape again.
        throw new IOException(T.get("err.sc_unavailable"));
    }

    private static String enc(String s) {
        // Null is encoded as the empty string.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
