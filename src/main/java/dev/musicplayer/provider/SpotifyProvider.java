/*
 * Connects the player to the Spotify Web API. A PKCE sign-in through a loopback listener produces
 * tokens that TokenStore keeps, and every Web API call goes through api(), which refreshes the
 * access token and retries once after a 401. Search, library and playlist calls page through
 * results and turn JSON items into Track and MusicEntity values, recording each track's album
 * along the way for later playback. play() starts a track through MPRIS when the desktop app
 * answers, or on a chosen Connect device otherwise, then hands observation to a daemon poller. A
 * generation counter, bumped by play, stop and finish, lets late background work see that it is
 * stale and drop its result.
 */
package dev.musicplayer.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.config.TokenStore;
import dev.musicplayer.model.MusicEntity;
import dev.musicplayer.model.Page;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.net.SafeHttp;
import dev.musicplayer.util.Browser;
import dev.musicplayer.util.Json;
import dev.musicplayer.util.T;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Spotify over the public Web API, playing on a Connect device, or on the local
 * desktop app over MPRIS when that is available.
 *
 * <p>A background poller watches what the device plays, keeps the position in
 * step and reports the end of a track or a start that never happened.</p>
 */
public final class SpotifyProvider implements MusicProvider {

    /** Loopback port the sign-in redirect comes back to. */
    public static final int PORT = 43821;
    /**
     * Sent both in the authorize URL and in the code exchange, so the two are identical; listen()
     * binds the same loopback address and port.
     */
    public static final String REDIRECT = "http://127.0.0.1:" + PORT + "/callback";
    private static final String API = "https://api.spotify.com/v1";
    private static final String ACCOUNTS = "https://accounts.spotify.com";
    /**
     * Space-separated scopes requested at sign-in: reading and controlling playback, the
     * saved-tracks library, and private or collaborative playlists.
     */
    private static final String SCOPES = String.join(" ",
            "user-read-playback-state", "user-modify-playback-state",
            "user-library-read", "user-library-modify",
            "playlist-read-private", "playlist-read-collaborative");

    /** A client id: 32 hex characters, nothing else. */
    private static final Pattern CLIENT_ID = Pattern.compile("[0-9a-fA-F]{32}");
    /**
     * Three minutes for the whole browser round trip before awaitCode gives up.
     */
    private static final long LOGIN_TIMEOUT_MS = 180_000;
    /**
     * poll() counts a position within this many ms of the duration as near the end; a 180000 ms
     * track is near its end from 177000 ms.
     */
    private static final long END_WINDOW_MS = 3_000;
    /** A device takes a moment to start on command: during this, "not playing" is normal. */
    private static final long SETTLE_MS = 7_000;

    /**
     * One client serves both the accounts host and the API host.
     */
    private static final SafeHttp HTTP = new SafeHttp(Set.of("spotify.com"));
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Listener of the sign-in in progress; a new sign-in closes it. */
    private static volatile ServerSocket pendingLogin;

    /**
     * Set only after a sign-in that obtained tokens, sent again on every refresh, and kept through
     * logout.
     */
    private volatile String clientId;
    /**
     * Its presence alone decides isLoggedIn(); token() refuses to work without it.
     */
    private volatile String refreshToken;
    private volatile String userName = "";
    private volatile String accessToken;
    /**
     * Wall-clock ms after which token() refreshes; acceptTokens sets it a minute before the real
     * expiry.
     */
    private volatile long accessExpires;

    /**
     * Cached Connect device; null makes the next device() call list the devices again. api(),
     * startRemote and poll() clear it when the device seems gone.
     */
    private volatile String deviceId;
    private volatile String deviceName = "";
    /** Whether the chosen device was reported active or has been transferred to. */
    private volatile boolean deviceActive;

    /** Album URI per track, the context playback starts from. */
    private static final Map<String, String> ALBUMS = new ConcurrentHashMap<>();
    /**
     * Filled by likedTracks() and setLiked(). likedTracks only adds ids, so the set is emptied
     * only by logout and by unliking here.
     */
    private final Set<String> likedIds = ConcurrentHashMap.newKeySet();
    /**
     * Bumped by play, stop and finish. Background work captures the value and drops its result
     * once it has moved on.
     */
    private final AtomicInteger generation = new AtomicInteger();

    /**
     * Run at most once per generation, by finish(), when the poller sees the track end.
     */
    private volatile Runnable finished;
    private volatile String playingId;
    /**
     * Taken from the Track at play time; zero disables the cap in positionMs() and the near-end
     * checks.
     */
    private volatile long durationMs;
    /**
     * Time the current start completed; poll() treats the next SETTLE_MS as settling.
     */
    private volatile long startedAt;
    private volatile boolean playing;
    private volatile long progressMs;
    /**
     * Together with progressMs, the last known position and when it was taken; positionMs()
     * extrapolates from the pair while playing.
     */
    private volatile long progressAt;
    /**
     * Last gain from setVolume; -1 means none yet, and pushVolume sends nothing until one is set.
     */
    private volatile float volume = -1f;
    /** Last percent sent, so only changes go out. */
    private volatile int sentVolume = -1;
    /**
     * Chosen again on each play(): true sends commands to the desktop app over MPRIS, false to the
     * Web API.
     */
    private volatile boolean local;
    /** A device reported our track playing at least once. Until then it may be stuck. */
    private volatile boolean confirmed;
    /**
     * Kept after stop so resume() can restart the track; sameSong() also compares against it.
     */
    private volatile Track lastTrack;
    private volatile Consumer<String> errorSink;
    /**
     * Accessed under ensurePoller's lock and replaced when the thread has died.
     */
    private Thread poller;

    /**
     * Restores the saved client id, refresh token and name without any network call. A stored
     * refresh token therefore counts as signed in until a refresh fails.
     */
    public SpotifyProvider() {
        this.clientId = TokenStore.get("spotifyClientId");
        this.refreshToken = TokenStore.get("spotifyRefresh");
        this.userName = orEmpty(TokenStore.get("spotifyName"));
    }

    @Override public Platform platform() { return Platform.SPOTIFY; }
    @Override public boolean isLoggedIn() { return refreshToken != null; }
    @Override public String accountName() { return isLoggedIn() ? userName : ""; }

    /** The client id of the last sign-in, or empty. */
    public String savedClientId() { return orEmpty(clientId); }

    /**
     * Stops playback first, while the device is still known, then forgets the tokens, name, device
     * and likes. The client id stays, so savedClientId() can prefill the next sign-in.
     */
    @Override
    public void logout() {
        stop();
        refreshToken = null;
        accessToken = null;
        userName = "";
        deviceId = null;
        likedIds.clear();
        TokenStore.set("spotifyRefresh", null);
        TokenStore.set("spotifyName", null);
    }

    /* ------------------------------------------------------------------ */
    /* Sign-in: PKCE with a client id the user supplies.                  */
    /* ------------------------------------------------------------------ */

    public CompletableFuture<Void> login(String rawClientId) {
        // A null id becomes empty and fails the 32-hex check, so the returned future fails at once
        // without touching the network.
        String id = rawClientId == null ? "" : rawClientId.trim();
        if (!CLIENT_ID.matcher(id).matches()) {
            return CompletableFuture.failedFuture(new IOException(T.get("err.sp_bad_client")));
        }
        // Runs the whole browser flow off the caller's thread. Any throwing step fails the
        // returned future, and the current tokens stay as they were unless acceptTokens is
        // reached.
        return Background.run(() -> {
            // 64 random bytes give an 86-character verifier and 16 bytes give a 22-character
            // state, both in unpadded URL-safe base64.
            String verifier = randomToken(64);
            String state = randomToken(16);
            // The S256 challenge is the unpadded URL-safe base64 of the verifier's SHA-256. Only
            // the challenge goes to the browser; the verifier is sent later, in the code exchange.
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));

            String code;
            // The listener opens before the browser, so the redirect cannot arrive while nothing
            // is accepting. try-with-resources closes it whether or not a code came back.
            try (ServerSocket server = listen()) {
                // The id needs no encoding because it is hex only; the challenge and state are
                // already URL-safe.
                Browser.open(ACCOUNTS + "/authorize?response_type=code"
                        + "&client_id=" + id
                        + "&scope=" + enc(SCOPES)
                        + "&redirect_uri=" + enc(REDIRECT)
                        + "&code_challenge_method=S256&code_challenge=" + challenge
                        + "&state=" + state);
                // Blocks until a matching callback arrives, the user refuses, the state mismatches
                // or LOGIN_TIMEOUT_MS runs out.
                code = awaitCode(server, state);
            }

            // The verifier sent with the code must hash to the earlier challenge; a non-2xx answer
            // throws from tokenRequest.
            JsonObject tok = tokenRequest("grant_type=authorization_code"
                    + "&code=" + enc(code)
                    + "&redirect_uri=" + enc(REDIRECT)
                    + "&client_id=" + id
                    + "&code_verifier=" + verifier);

            // The client id is stored only after the exchange succeeds, so a failed attempt with a
            // new id leaves the old one in place.
            this.clientId = id;
            TokenStore.set("spotifyClientId", id);
            acceptTokens(tok);
            // The first API call with the new token; its answer supplies the name shown for the
            // account.
            JsonObject me = api("GET", "/me", null);
            String name = Json.str(me, "display_name");
            // Falls back to the account id when the display name is blank.
            this.userName = name.isBlank() ? Json.str(me, "id") : name;
            TokenStore.set("spotifyName", userName);

            // Load the liked set in the background.
            refreshLikes();
            return null;
        });
    }

    /**
     * Only one sign-in listens at a time. Closing the previous socket makes its blocked accept()
     * throw, which fails that older login and frees the port for this one.
     */
    private ServerSocket listen() throws IOException {
        ServerSocket old = pendingLogin;
        if (old != null) old.close();
        // Backlog of 8, bound to the loopback address only, so the callback cannot be reached from
        // other machines.
        ServerSocket s = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"));
        pendingLogin = s;
        return s;
    }

    /**
     * Accepts connections one by one until one carries the callback. Stray requests get a 404 and
     * the wait goes on, all under one overall deadline.
     */
    private static String awaitCode(ServerSocket server, String state) throws IOException {
        long deadline = System.currentTimeMillis() + LOGIN_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            // Each accept waits only for what remains of the deadline, and at least 1 ms, because
            // a timeout of 0 would block forever.
            server.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
            try (Socket c = server.accept()) {
                // Limits how long a connected but silent client can hold up the loop.
                c.setSoTimeout(5_000);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
                String line = in.readLine();
                String header;
                // Reads and discards the headers up to the blank line before any reply is written.
                do { header = in.readLine(); } while (header != null && !header.isEmpty());
                // A request line splits on spaces into method, target and version, so parts[1] is
                // the target with its query.
                String[] parts = line == null ? new String[0] : line.split(" ");
                if (parts.length < 2 || !parts[1].startsWith("/callback")) {
                    reply(c, 404, "");
                    continue;
                }
                Map<String, String> q = query(parts[1]);
                // A state that differs from the one sent fails the sign-in at once instead of
                // waiting for another callback.
                if (!state.equals(q.get("state"))) {
                    reply(c, 400, T.get("err.sp_denied"));
                    throw new IOException(T.get("err.sp_denied"));
                }
                // A refusal in the browser comes back as an error parameter; a callback with no
                // code is treated the same way.
                if (q.containsKey("error") || !q.containsKey("code")) {
                    reply(c, 200, T.get("err.sp_denied"));
                    throw new IOException(T.get("err.sp_denied"));
                }
                // The browser gets a success page before the code goes back to the exchange step.
                reply(c, 200, T.get("login.sp_done"));
                return q.get("code");
            } catch (SocketTimeoutException t) {
                // an idle connection that sent nothing, or the whole wait is over: the loop checks
            }
        }
        // Reached once the deadline passes without a callback.
        throw new IOException(T.get("err.sp_timeout"));
    }

    /**
     * Writes a small dark HTML page holding the given text, with "<" escaped. The caller's
     * try-with-resources then closes the connection.
     */
    private static void reply(Socket c, int status, String text) throws IOException {
        String html = "<!doctype html><meta charset=utf-8><title>Lunify Music</title>"
                + "<body style=\"font:18px sans-serif;background:#121212;color:#fff;text-align:center;padding-top:20vh\">"
                + text.replace("<", "&lt;") + "</body>";
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        OutputStream out = c.getOutputStream();
        // Content-Length is the UTF-8 byte count rather than the character count, so translated
        // messages with non-ASCII text are framed correctly.
        out.write(("HTTP/1.1 " + status + " OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * Parses the query of a request target; with no "?" the map is empty, and a repeated key keeps
     * its last value.
     */
    private static Map<String, String> query(String path) {
        Map<String, String> out = new HashMap<>();
        int i = path.indexOf('?');
        if (i < 0) return out;
        for (String kv : path.substring(i + 1).split("&")) {
            int eq = kv.indexOf('=');
            // eq > 0 skips pairs with no "=" and pairs with an empty name.
            if (eq > 0) {
                out.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /**
     * Posts a form to the token endpoint and returns the parsed body. A non-2xx status becomes an
     * IOException carrying error_description, or the HTTP status when that is empty.
     */
    private static JsonObject tokenRequest(String form) throws Exception {
        SafeHttp.Reply r = HTTP.send("POST", ACCOUNTS + "/api/token",
                Map.of("Content-Type", "application/x-www-form-urlencoded"), form);
        JsonObject o = parse(r.body());
        if (r.status() / 100 != 2) {
            String why = Json.str(o, "error_description");
            throw new IOException("Spotify: " + (why.isEmpty() ? "HTTP " + r.status() : why));
        }
        return o;
    }

    private void acceptTokens(JsonObject tok) {
        this.accessToken = Json.str(tok, "access_token");
        // A reply without expires_in is treated as lasting an hour.
        long ttl = tok.has("expires_in") ? tok.get("expires_in").getAsLong() : 3600;
        // Expiry is moved 60 s early so a token does not lapse mid-request; expires_in 3600 makes
        // it stale after 3540 s.
        this.accessExpires = System.currentTimeMillis() + (ttl - 60) * 1000;
        String refresh = Json.str(tok, "refresh_token");
        // A refresh reply may omit the refresh token; the old one is then kept, in memory and in
        // the store.
        if (!refresh.isEmpty()) {
            this.refreshToken = refresh;
            TokenStore.set("spotifyRefresh", refresh);
        }
    }

    /**
     * Synchronized so the poller, control calls and searches run at most one refresh at a time.
     * force is set on the retry after a 401.
     */
    private synchronized String token(boolean force) throws Exception {
        String rt = refreshToken;
        if (rt == null) throw new IOException(T.get("err.sp_relogin"));
        // Reuses the cached token while it is fresh, unless a refresh is forced.
        if (!force && accessToken != null && System.currentTimeMillis() < accessExpires) return accessToken;
        try {
            acceptTokens(tokenRequest("grant_type=refresh_token"
                    + "&refresh_token=" + enc(rt) + "&client_id=" + clientId));
        } catch (IOException ex) {
            // Any refresh failure asks for a new sign-in.
            MusicPlayerMod.LOGGER.warn("Spotify token refresh failed: {}", ex.getMessage());
            // Every IOException from the refresh, such as a revoked refresh token, becomes the
            // re-sign-in message. The refresh token itself is kept.
            throw new IOException(T.get("err.sp_relogin"));
        }
        return accessToken;
    }

    /**
     * Sends one Web API request and returns the parsed body on 2xx. Other statuses become
     * IOExceptions with readable messages; HttpError keeps the status.
     */
    private JsonObject api(String method, String path, String json) throws Exception {
        SafeHttp.Reply r = null;
        // Two attempts at most: the first with the cached token, the second after a forced
        // refresh.
        for (int attempt = 0; attempt < 2; attempt++) {
            Map<String, String> h = new HashMap<>();
            h.put("Authorization", "Bearer " + token(attempt > 0));
            h.put("Accept", "application/json");
            if (json != null) h.put("Content-Type", "application/json");
            r = HTTP.send(method, API + path, h, json);
            // Any status other than 401 ends the loop; a second 401 falls through to the error
            // handling below.
            if (r.status() != 401) break;
        }
        // An empty 2xx body, as play or pause commands return, parses to an empty object.
        if (r.status() / 100 == 2) return parse(r.body());

        JsonObject err = Json.obj(parse(r.body()), "error");
        String reason = Json.str(err, "reason");
        // Any 404 under /me/player also counts as a vanished device. Forgetting deviceId lets
        // player() and device() pick one again.
        if ("NO_ACTIVE_DEVICE".equals(reason) || (r.status() == 404 && path.startsWith("/me/player"))) {
            this.deviceId = null;
            throw new IOException(T.get("err.sp_no_device"));
        }
        if ("PREMIUM_REQUIRED".equals(reason)) throw new IOException(T.get("err.sp_premium"));
        String m = Json.str(err, "message");
        // The status is kept so callers can react to 403, 404 and the like.
        throw new HttpError(r.status(), "Spotify: " + (m.isEmpty() ? "HTTP " + r.status() : m));
    }

    /**
     * Never throws: null, blank, malformed or non-object JSON all yield an empty object, so
     * callers read fields without checks.
     */
    private static JsonObject parse(String body) {
        try {
            JsonElement e = body == null || body.isBlank() ? null : JsonParser.parseString(body);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception ex) {
            return new JsonObject();
        }
    }

    /* ------------------------------------------------------------------ */
    /* Search and library                                                 */
    /* ------------------------------------------------------------------ */

    /** Up to three pages of 10 tracks. */
    @Override
    public CompletableFuture<List<Track>> search(String query) {
        // A page shorter than 10 ends the loop early, so a query with 7 hits costs one request and
        // one with 25 costs three.
        return Background.run(() -> {
            List<Track> out = new ArrayList<>();
            // Offsets 0, 10 and 20, at most 30 tracks.
            for (int offset = 0; offset < 30; offset += 10) {
                JsonObject r = api("GET", "/search?type=track&limit=10&offset=" + offset
                        + "&q=" + enc(query), null);
                JsonArray items = Json.array(Json.obj(r, "tracks"), "items");
                addTracks(out, items, false);
                if (items.size() < 10) break;
            }
            return out;
        });
    }

    /**
     * Up to 10 requests. Every id found also goes into likedIds, so this call doubles as the cache
     * refresh.
     */
    @Override
    public CompletableFuture<List<Track>> likedTracks() {
        return Background.run(() -> {
            List<Track> out = new ArrayList<>();
            // Pages of 50, up to 500 tracks.
            for (int offset = 0; offset < 500; offset += 50) {
                JsonArray items = Json.array(api("GET", "/me/tracks?limit=50&offset=" + offset, null), "items");
                addTracks(out, items, true);
                if (items.size() < 50) break;
            }
            for (Track t : out) likedIds.add(t.id());
            return out;
        });
    }

    /** Best effort: a failure is only logged. */
    private void refreshLikes() {
        // The future is not awaited. On failure the liked set keeps what it had, and only a debug
        // line is logged.
        likedTracks().exceptionally(e -> {
            MusicPlayerMod.LOGGER.debug("Spotify likes unavailable: {}", e.getMessage());
            return List.of();
        });
    }

    /** Larger search: playlists too, in the same call. */
    public record SearchAll(List<Track> tracks, List<MusicEntity> playlists) {}

    /**
     * Playlists are asked for only at offsets 0 and 10, so at most 30 tracks and 20 playlists come
     * back.
     */
    public CompletableFuture<SearchAll> searchAll(String query) {
        return Background.run(() -> {
            List<Track> tracks = new ArrayList<>();
            List<MusicEntity> playlists = new ArrayList<>();
            // Tracks take up to three pages of 10, playlists the first two.
            for (int offset = 0; offset < 30; offset += 10) {
                String types = offset < 20 ? "track,playlist" : "track";
                JsonObject r = api("GET", "/search?type=" + enc(types)
                        + "&limit=10&offset=" + offset + "&q=" + enc(query), null);
                JsonArray items = Json.array(Json.obj(r, "tracks"), "items");
                addTracks(tracks, items, false);
                addPlaylists(playlists, Json.array(Json.obj(r, "playlists"), "items"));
                // Only the track page decides when to stop, so a short track page ends the search
                // even when more playlists exist.
                if (items.size() < 10) break;
            }
            return new SearchAll(tracks, playlists);
        });
    }

    /**
     * The user's own playlists, or the tracks of one playlist. A 401 or 403 on the
     * list of own playlists asks for a new sign-in.
     */
    public CompletableFuture<Page> open(MusicEntity e) {
        // The own-playlists entity lists playlists. Any other entity is read as a playlist id
        // whose tracks are listed.
        return Background.run(() -> {
            if (e.isMine()) {
                List<MusicEntity> mine = new ArrayList<>();
                // Six pages of 50 at most, so at most 300 playlists.
                for (int offset = 0; offset < 300; offset += 50) {
                    JsonArray items;
                    try {
                        items = Json.array(api("GET", "/me/playlists?limit=50&offset=" + offset, null), "items");
                    } catch (HttpError httpError) {
                        // A 401 that survived api()'s refresh and retry, or a 403, means the token
                        // lacks the playlist scopes. Other statuses pass on unchanged.
                        if (httpError.status != 401 && httpError.status != 403) throw httpError;
                        throw new IOException(T.get("err.sp_rescope"));
                    }
                    addPlaylists(mine, items);
                    if (items.size() < 50) break;
                }
                return new Page(e, List.of(), mine);
            }
            List<Track> tracks = new ArrayList<>();
            // "/items" first; a 404 there falls back to "/tracks" from the same offset.
            String base = "/playlists/" + enc(e.id()) + "/items";
            // Up to 20 pages of 50, so at most 1000 tracks.
            for (int offset = 0; offset < 1000; offset += 50) {
                JsonArray items;
                try {
                    items = Json.array(api("GET", base + "?limit=50"
                            + "&additional_types=track&offset=" + offset, null), "items");
                } catch (HttpError httpError) {
                    // A 403 here is reported as a playlist that cannot be read with this account.
                    if (httpError.status == 403) {
                        throw new IOException(T.get("err.sp_foreign_playlist"));
                    }
                    // The switch happens at most once, because the new base no longer ends with
                    // "/items"; a 404 on "/tracks" is rethrown.
                    if (httpError.status == 404 && base.endsWith("/items")) {
                        base = "/playlists/" + enc(e.id()) + "/tracks";
                        // Undoes the step so the loop's offset += 50 retries the same offset; a
                        // 404 at offset 100 reruns offset 100 on "/tracks".
                        offset -= 50;
                        continue;
                    }
                    throw httpError;
                }
                addTracks(tracks, items, true);
                if (items.size() < 50) break;
            }
            return new Page(e, tracks, List.of());
        });
    }

    /**
     * Adds one PLAYLIST entity per object with a non-empty id. The subtitle is the owner alone,
     * the track count alone, or both joined by " · ".
     */
    private static void addPlaylists(List<MusicEntity> out, JsonArray items) {
        for (JsonElement e : items) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String id = Json.str(o, "id");
            if (id.isEmpty()) continue;
            // The track count sits under "items" when present, else under "tracks".
            JsonObject count = o.has("items") && o.get("items").isJsonObject()
                    ? Json.obj(o, "items") : Json.obj(o, "tracks");
            String owner = Json.str(Json.obj(o, "owner"), "display_name");
            String total = Json.str(count, "total");
            // The total is read as text and parsed to an int before T.tracks formats it.
            String sub = owner + (total.isEmpty() ? "" : (owner.isEmpty() ? "" : " \u00b7 ") + T.tracks(Integer.parseInt(total)));
            JsonArray images = Json.array(o, "images");
            String cover = imageUrl(images);
            out.add(new MusicEntity(MusicEntity.Kind.PLAYLIST, id,
                    Json.str(o, "name"), sub, cover.isEmpty() ? null : cover));
        }
    }

    /**
     * {@code wrapped} marks saved-track and playlist items, which hide the object
     * behind "item" or "track". Search results are flat. Items of another type and
     * local files are skipped.
     */
    private static void addTracks(List<Track> out, JsonArray items, boolean wrapped) {
        // Non-object entries are skipped before any unwrapping.
        for (JsonElement e : items) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            // Prefers the "item" wrapper when it holds an object, otherwise takes "track".
            if (wrapped) o = o.has("item") && o.get("item").isJsonObject() ? Json.obj(o, "item") : Json.obj(o, "track");
            String type = Json.str(o, "type");
            String id = Json.str(o, "id");
            // A missing type counts as a track. Entries of any other type, such as episodes, and
            // entries without an id are skipped.
            if (id.isEmpty() || !(type.isEmpty() || type.equals("track"))) continue;
            // Entries flagged is_local are left out.
            if ("true".equals(Json.str(o, "is_local"))) continue;
            out.add(parseTrack(o));
        }
    }

    /**
     * Artist names are joined with ", ", skipping nameless ones. An empty album name or cover
     * becomes null.
     */
    private static Track parseTrack(JsonObject o) {
        List<String> artists = new ArrayList<>();
        for (JsonElement a : Json.array(o, "artists")) {
            if (a.isJsonObject()) {
                String n = Json.str(a.getAsJsonObject(), "name");
                if (!n.isEmpty()) artists.add(n);
            }
        }
        JsonObject album = Json.obj(o, "album");
        String albumUri = Json.str(album, "uri");
        // Side effect: the album URI is cached under the track id, so startRemote can start the
        // track in its album without another request.
        if (!albumUri.isEmpty()) ALBUMS.put(Json.str(o, "id"), albumUri);
        JsonArray images = Json.array(album, "images");
        String cover = imageUrl(images);
        // A missing or JSON-null duration becomes 0, which switches off the duration cap and
        // near-end checks for that track.
        long duration = o.has("duration_ms") && !o.get("duration_ms").isJsonNull()
                ? o.get("duration_ms").getAsLong() : 0;
        String albumName = Json.str(album, "name");
        return new Track(Json.str(o, "id"), Json.str(o, "name"), String.join(", ", artists),
                albumName.isEmpty() ? null : albumName, duration, cover.isEmpty() ? null : cover, Platform.SPOTIFY.id);
    }

    /* ------------------------------------------------------------------ */
    /* Likes, cached as a set of track ids                                */
    /* ------------------------------------------------------------------ */

    @Override public boolean supportsLikes() { return isLoggedIn(); }
    /**
     * Reads only the cache, so every track reads as not liked until likedTracks() has loaded.
     */
    @Override public boolean isLiked(String trackId) { return likedIds.contains(trackId); }

    /**
     * Saves or removes the track through /me/library, falling back to /me/tracks
     * when that route answers 404 or 410.
     */
    @Override
    public CompletableFuture<Void> setLiked(Track t, boolean like) {
        // PUT saves and DELETE removes, on either route.
        return Background.run(() -> {
            String method = like ? "PUT" : "DELETE";
            try {
                // The library route takes a full track URI; the fallback takes the bare id.
                api(method, "/me/library?uris=" + enc("spotify:track:" + t.id()), null);
            } catch (HttpError httpError) {
                if (httpError.status != 404 && httpError.status != 410) throw httpError;
                api(method, "/me/tracks?ids=" + t.id(), null);
            }
            // The cache changes only after one of the requests succeeded.
            if (like) likedIds.add(t.id()); else likedIds.remove(t.id());
            return null;
        });
    }

    /* ------------------------------------------------------------------ */
    /* Playback: the local desktop app on Linux, a Connect device otherwise */
    /* ------------------------------------------------------------------ */

    /**
     * The Connect device to play on. Unrestricted devices are scored: the active
     * one first, then a computer named like this host, then any computer that is
     * not a web player, then anything else.
     */
    private String device() throws Exception {
        // A cached device is returned without checking that it still exists; api() clears it when
        // a request shows otherwise.
        String id = deviceId;
        if (id != null) return id;

        String host = hostName();
        String best = null;
        String bestName = "";
        int bestScore = -1;
        // Each call lists devices once; restricted devices and devices without an id are never
        // chosen.
        for (JsonElement e : Json.array(api("GET", "/me/player/devices", null), "devices")) {
            JsonObject d = e.getAsJsonObject();
            String did = Json.str(d, "id");
            if ("true".equals(Json.str(d, "is_restricted")) || did.isEmpty()) continue;
            String name = Json.str(d, "name");
            boolean computer = "computer".equalsIgnoreCase(Json.str(d, "type"));
            // Scores are 4 for the active device, 3 for a computer whose name equals this host's,
            // 2 for other computers that are not web players, and 1 for anything else.
            int score = "true".equals(Json.str(d, "is_active")) ? 4
                    : computer && !host.isEmpty() && name.equalsIgnoreCase(host) ? 3
                    : computer && !name.toLowerCase(Locale.ROOT).contains("web player") ? 2 : 1;
            // A strict comparison keeps the first device among those with equal scores.
            if (score > bestScore) {
                best = did;
                bestName = name;
                bestScore = score;
            }
        }
        if (best == null) throw new IOException(T.get("err.sp_no_device"));
        MusicPlayerMod.LOGGER.info("Spotify: playing on device \"{}\"", bestName);
        this.deviceId = best;
        this.deviceName = bestName;
        // Only a device reported active counts as active; any other gets a transfer before it is
        // told to play.
        this.deviceActive = bestScore == 4;
        return best;
    }

    private static String hostName() {
        // The computer's own name, to recognise its Connect device.
        String env = System.getenv("COMPUTERNAME");
        // COMPUTERNAME is set on Windows; elsewhere the resolver's host name is used, and an empty
        // result on failure turns off the name match.
        if (env != null && !env.isBlank()) return env.trim();
        try { return InetAddress.getLocalHost().getHostName(); } catch (Exception e) { return ""; }
    }

    /**
     * Sends a /me/player command aimed at the chosen device.
     */
    private JsonObject player(String method, String path, String json) throws Exception {
        // "/seek?position_ms=5000" gets "&device_id=…" and "/pause" gets "?device_id=…".
        String sep = path.contains("?") ? "&" : "?";
        try {
            return api(method, "/me/player" + path + sep + "device_id=" + enc(device()), json);
        } catch (IOException ex) {
            // api() forgets the device when it is gone: look it up once more and retry.
            if (this.deviceId != null) throw ex;
            // A single second try, made only when deviceId was cleared, so a persistent failure
            // surfaces on the second attempt.
            return api(method, "/me/player" + path + sep + "device_id=" + enc(device()), json);
        }
    }

    /**
     * Starts the track within its album when the album is known, else the bare
     * track. A 5xx from the device gets one transfer and one retry.
     */
    private void startRemote(Track t) throws Exception {
        // The device is looked up afresh for each start instead of trusting the cached one.
        this.deviceId = null;
        // Uses the active flag from the previous lookup; a device not known active gets a transfer
        // first.
        if (!deviceActive) transfer(device());
        String album = albumOf(t.id());
        // With the album known, the body names it as context and the track as offset; without it,
        // the track URI alone. Both start at position 0.
        String body = album.isEmpty()
                ? "{\"uris\":[\"spotify:track:" + t.id() + "\"],\"position_ms\":0}"
                : "{\"context_uri\":\"" + album + "\",\"offset\":{\"uri\":\"spotify:track:" + t.id()
                        + "\"},\"position_ms\":0}";
        try {
            player("PUT", "/play", body);
        } catch (HttpError e) {
            // Non-5xx errors pass on. A 5xx gets a fresh device lookup, a transfer and one more
            // try.
            if (e.status / 100 != 5) throw e;
            MusicPlayerMod.LOGGER.info("Spotify: device \"{}\" did not answer (HTTP {}), retrying", deviceName, e.status);
            this.deviceId = null;
            transfer(device());
            try {
                player("PUT", "/play", body);
            } catch (HttpError again) {
                if (again.status / 100 != 5) throw again;
                this.deviceId = null;
                // A second 5xx forgets the device and reports it by name as not answering.
                throw new IOException(T.get("err.sp_no_answer", deviceName));
            }
        }
    }

    /**
     * Album URI of the track, from the cache or one lookup; empty when unknown.
     */
    private String albumOf(String trackId) {
        // Hits the cache that parseTrack fills before making one GET per unknown track.
        String uri = ALBUMS.get(trackId);
        if (uri != null) return uri;
        try {
            uri = Json.str(Json.obj(api("GET", "/tracks/" + enc(trackId), null), "album"), "uri");
        } catch (Exception e) {
            MusicPlayerMod.LOGGER.debug("Spotify album of {} unknown: {}", trackId, e.getMessage());
            return "";
        }
        // Failures and empty URIs are not cached, so a later start tries the lookup again.
        if (!uri.isEmpty()) ALBUMS.put(trackId, uri);
        return uri;
    }

    /**
     * Sends play:false, so taking over the device does not start whatever it held before.
     */
    private void transfer(String device) throws InterruptedException {
        try {
            api("PUT", "/me/player", "{\"device_ids\":[\"" + device + "\"],\"play\":false}");
            // Set only once the transfer request returned without error.
            this.deviceActive = true;
            // Give the device a moment to take over.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // Interruption passes on so a cancelled background task stops; other errors are only
            // logged.
            throw e;
        } catch (Exception e) {
            // When it fails, the following request reports the real error.
            MusicPlayerMod.LOGGER.debug("Spotify transfer failed: {}", e.getMessage());
        }
    }

    @Override
    public CompletableFuture<Void> play(Track t) {
        // The generation is bumped on the caller's thread, so an earlier play or poll sees it
        // changed before this task even starts.
        int my = generation.incrementAndGet();
        // Clearing the id right away makes positionMs() and the poller ignore the old track while
        // the new one starts.
        playingId = null;
        playing = false;
        this.lastTrack = t;
        return Background.run(() -> {
            this.local = Mpris.available();
            // On Linux there is no fallback to Connect; without MPRIS the call fails, with a
            // message that depends on whether the app runs sandboxed.
            if (!local && Mpris.linux()) {
                // On Linux playback needs the desktop app reachable over MPRIS.
                throw new IOException(T.get(Mpris.sandboxed() ? "err.sp_flatpak" : "err.sp_open_app"));
            }
            if (local) Mpris.openUri("spotify:track:" + t.id());
            else startRemote(t);
            // A newer play or a stop happened meanwhile, so its state must not be overwritten.
            if (generation.get() != my) return null;

            this.confirmed = false;
            this.durationMs = t.durationMs();
            this.progressMs = 0;
            this.progressAt = System.currentTimeMillis();
            this.startedAt = progressAt;
            this.playing = true;
            this.playingId = t.id();
            // Forces pushVolume to send the current volume on the next poll, to whichever player
            // now plays.
            this.sentVolume = -1;
            // Starts the poller only when it is not already running.
            ensurePoller();

            // Runs on the same background task, after the state is set, so the poller may already
            // be observing.
            if (local) mprisSync(t, my);
            // Whether playback really started is judged by the poller.
            return null;
        });
    }

    /** Waits up to three seconds for the app to switch to the track and rewinds it if it resumed mid-song. */
    private void mprisSync(Track t, int my) throws InterruptedException {
        // Checks every 100 ms, 30 times, and stops early once a newer play or stop bumps the
        // generation.
        long opened = System.currentTimeMillis();
        for (int i = 0; i < 30 && generation.get() == my; i++) {
            Thread.sleep(100);
            Mpris.State s = Mpris.state();
            if (s == null || !t.id().equals(s.trackId())) continue;
            // A position well ahead of the time since opening means an old position was resumed.
            if (s.positionMs() > System.currentTimeMillis() - opened + 1500) {
                // Opened 400 ms ago but reported at 62000 ms exceeds 400 + 1500, so the app
                // resumed an old position and is rewound to 0.
                Mpris.setPosition(t.id(), 0);
                this.progressMs = 0;
                this.progressAt = System.currentTimeMillis();
                return;
            }
        }
    }

    @Override public void stop() {
        // The bump cancels a pending play's bookkeeping and keeps an in-flight poll from calling
        // finish.
        generation.incrementAndGet();
        // Read before clearing, so a second stop sends no pause.
        boolean was = playingId != null && playing;
        this.playingId = null;
        this.playing = false;
        // Only pause the device when something was playing.
        if (was) control("PUT", "/pause", Mpris::pause);
    }

    @Override
    public void pause() {
        if (playingId == null) return;
        // Freezes the extrapolated position so positionMs() stays put while paused.
        this.progressMs = positionMs();
        this.progressAt = System.currentTimeMillis();
        this.playing = false;
        control("PUT", "/pause", Mpris::pause);
    }

    @Override
    public void resume() {
        if (playingId != null) {
            // Restarts extrapolation from the frozen position.
            this.progressAt = System.currentTimeMillis();
            this.playing = true;
            control("PUT", "/play", Mpris::play);
        } else if (lastTrack != null) {
            // After a stop or a finished track, resuming replays the last track from its start.
            play(lastTrack);
        }
    }

    @Override
    public void seek(long ms) {
        if (playingId == null) return;
        this.progressMs = ms;
        this.progressAt = System.currentTimeMillis();
        // Captured so the lambda seeks the track that was playing at call time.
        String id = playingId;
        control("PUT", "/seek?position_ms=" + ms, () -> Mpris.setPosition(id, ms));
    }

    /**
     * Fire and forget: failures only log a warning, so the local state set by the caller stays as
     * it is.
     */
    private void control(String method, String path, Mpris.Call viaApp) {
        Background.run(() -> {
            if (local) { viaApp.run(); return null; }
            return player(method, path, null);
        }).exceptionally(e -> {
            MusicPlayerMod.LOGGER.warn("Spotify {} failed: {}", path, e.getMessage());
            return null;
        });
    }

    @Override
    public long positionMs() {
        if (playingId == null) return 0;
        // With progressMs 10000, playing and 2500 ms since progressAt, the position is 12500.
        long p = progressMs + (playing ? System.currentTimeMillis() - progressAt : 0);
        // Capped at the duration, so a late poll never shows a position past the end.
        return durationMs > 0 ? Math.min(p, durationMs) : p;
    }

    @Override public boolean isPlaying() { return playingId != null && playing; }

    @Override public void setVolume(float v) { this.volume = v; }

    /**
     * Maps a linear gain in [0, 1] to Spotify's volume percent through the cube
     * root; any gain above zero gives at least 1.
     */
    static int spotifyPercent(float v) {
        // Values outside [0, 1] are clamped first.
        float c = Math.max(0f, Math.min(1f, v));
        // A gain of 0.5 gives cbrt 0.794, so 79; 0.001 gives 10; 0.000001 would round to 1 anyway.
        return c <= 0f ? 0 : Math.max(1, Math.round((float) Math.cbrt(c) * 100f));
    }

    /**
     * The later registration replaces the earlier one for both callbacks.
     */
    @Override public void onFinished(Runnable r) { this.finished = r; }
    @Override public void onAudioError(Consumer<String> sink) { this.errorSink = sink; }

    /* ------------------------------------------------------------------ */
    /* Observation                                                        */
    /* ------------------------------------------------------------------ */

    private synchronized void ensurePoller() {
        // Synchronized so two plays cannot start two pollers.
        if (poller == null || !poller.isAlive()) {
            poller = new Thread(this::pollLoop, "lunifymusic-spotify");
            // A daemon thread, so it does not keep the JVM running at exit.
            poller.setDaemon(true);
            poller.start();
        }
    }

    /** Pushes volume and polls the player while a track is playing; backs off after a failure. */
    private void pollLoop() {
        // Runs until interrupted. While nothing plays it only sleeps, a second at a time.
        while (true) {
            long sleep = 1000;
            try {
                // Only pollLoop calls pushVolume, so volume changes reach the player only while a
                // track is current.
                if (playingId != null && isLoggedIn()) {
                    pushVolume();
                    poll();
                    // Poll faster near the end of the track.
                    long left = durationMs - positionMs();
                    // Less than 2.5 s left switches to 400 ms polls, so the end is noticed
                    // promptly.
                    if (playing && left < 2500) sleep = 400;
                }
            } catch (Exception ex) {
                MusicPlayerMod.LOGGER.debug("Spotify poll failed: {}", ex.getMessage());
                // A failure backs off to 3 s before the next try.
                sleep = 3000;
            }
            try { Thread.sleep(sleep); } catch (InterruptedException e) { return; }
        }
    }

    private void pushVolume() {
        float v = this.volume;
        int pct = spotifyPercent(v);
        // Only on change.
        if (v < 0 || pct == sentVolume) return;
        // Recorded before sending, so a failed send is not retried until the volume changes or
        // play() resets it.
        this.sentVolume = pct;
        try {
            if (local) Mpris.setVolume(pct / 100.0);
            else player("PUT", "/volume?volume_percent=" + pct, null);
        } catch (Exception ex) {
            MusicPlayerMod.LOGGER.debug("Spotify volume not applied: {}", ex.getMessage());
        }
    }

    private void poll() throws Exception {
        // Snapshots taken before the slow read, so a play, stop or seek during it can be detected
        // afterwards.
        int gen = generation.get();
        String id = playingId;
        long asked = System.currentTimeMillis();
        // What the player is doing: which track, whether it plays, and where.
        boolean present;
        String itemId;
        boolean playing;
        long progress;
        if (local) {
            Mpris.State s = Mpris.state();
            present = s != null;
            itemId = present ? s.trackId() : "";
            playing = present && s.playing();
            progress = present ? s.positionMs() : 0;
        } else {
            JsonObject s = api("GET", "/me/player?market=from_token", null);
            // An empty reply parses to an empty object, which means no player state at all.
            present = s.size() != 0;
            JsonObject item = Json.obj(s, "item");
            itemId = Json.str(item, "id");
            // A relinked track, or the same song under another id, still counts as ours.
            if (id != null && !itemId.equals(id)
                    && (id.equals(Json.str(Json.obj(item, "linked_from"), "id")) || sameSong(item))) {
                // Treated as the requested track so the checks below do not see it as a different
                // song.
                itemId = id;
            }
            // This local shadows the field; the field is written as this.playing.
            playing = "true".equals(Json.str(s, "is_playing"));
            progress = s.has("progress_ms") && !s.get("progress_ms").isJsonNull()
                    ? s.get("progress_ms").getAsLong() : 0;
        }
        // Drops the result when a play, stop or finish happened while the state was being read.
        if (id == null || gen != generation.get() || !id.equals(playingId)) return;

        long now = System.currentTimeMillis();
        // The first SETTLE_MS after a start neither fails nor finishes the track.
        boolean settling = now - startedAt < SETTLE_MS;
        boolean nearEnd = durationMs > 0 && positionMs() >= durationMs - END_WINDOW_MS;

        // Once seen playing, the track is never reported as not started.
        if (present && itemId.equals(id) && playing) confirmed = true;

        if (present && itemId.equals(id)) {
            // A reported position more than a second behind the stored one means the track
            // restarted; 500 against a stored 178000 counts.
            boolean wrapped = progress + 1000 < this.progressMs;
            // A track that ended stops at zero or in its last second.
            boolean stoppedAtEnd = !playing && (progress == 0
                    || durationMs > 0 && progress >= durationMs - 1000);
            // Near the end, a restart or a stop at 0 or in the last second is read as a finished
            // track.
            if (nearEnd && !settling && (wrapped || stoppedAtEnd)) finish(gen);
            else if (!confirmed && !settling && !playing) {
                // Never heard playing and still stopped after settling: the device is stuck.
                this.playingId = null;
                this.playing = false;
                this.deviceId = null;
                Consumer<String> sink = errorSink;
                if (sink != null) sink.accept(T.get("err.sp_stuck", deviceName));
            } else if (progressAt <= asked) { // paused, resumed or moved while this was read: that is newer
                this.progressMs = progress;
                this.progressAt = now;
                this.playing = playing;
            }
        } else if (!settling) {
            // Something else is playing: near the end that is the next track, otherwise playback was lost.
            if (nearEnd) {
                // Another track near the end is taken as the player moving on, which counts as
                // finished.
                finish(gen);
            } else {
                // Playback was lost mid-track, so the track is dropped; the error is reported only
                // when it never played.
                this.playingId = null;
                this.playing = false;
                // Only a start that never happened is reported as an error.
                if (!confirmed) {
                    MusicPlayerMod.LOGGER.info("Spotify: asked for {} on \"{}\", player reports {}", id, deviceName,
                            present ? "track " + itemId + (playing ? " playing" : " paused") : "nothing");
                    // Forgotten so the next start picks a device anew.
                    this.deviceId = null;
                    Consumer<String> sink = errorSink;
                    if (sink != null) sink.accept(T.get("err.sp_not_started"));
                }
            }
        }
    }

    /** Same title as the last track and a duration within three seconds of it. */
    private boolean sameSong(JsonObject item) {
        // Only the last track is compared, and an empty item never matches.
        Track t = lastTrack;
        if (t == null || item.size() == 0) return false;
        // A missing duration counts as -1, which matches only tracks shorter than about three
        // seconds.
        long d = item.has("duration_ms") ? item.get("duration_ms").getAsLong() : -1;
        return Json.str(item, "name").equalsIgnoreCase(t.title())
                && Math.abs(d - t.durationMs()) < 3000;
    }

    private void finish(int gen) {
        // The compare-and-set lets only one caller finish a generation, and the bump makes any
        // other poll of it stale.
        if (generation.compareAndSet(gen, gen + 1)) {
            playingId = null;
            playing = false;
            Runnable r = finished;
            if (r != null) r.run();
        }
    }

    /* ------------------------------------------------------------------ */

    static final class HttpError extends IOException {
        /**
         * HTTP status of the failed reply, which callers test for 401, 403, 404, 410 and 5xx.
         */
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        // Unpadded URL-safe base64, so the text can go into URLs as is.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The second image, or the first when only one exists. */
    private static String imageUrl(JsonArray images) {
        // Three images give index 1, one image gives 0, and none gives -1, which returns empty.
        int i = Math.min(1, images.size() - 1);
        return i < 0 || !images.get(i).isJsonObject() ? "" : Json.str(images.get(i).getAsJsonObject(), "url");
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }
    /**
     * Form-style encoding, so spaces become "+", as in the scope list.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
