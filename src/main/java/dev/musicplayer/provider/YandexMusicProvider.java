/*
 * Uses the Yandex Music API. api refuses to run while signed out and passes the current token to
 * call. call sends a JSON or form body with the Android client headers and turns error replies
 * into IOExceptions that carry the server's message. Both sign-in paths, a pasted token and a
 * device code, end in accept, which checks the token, stops playback and persists the account.
 * Catalogue, likes, wave and lyrics requests run on Background workers and map JSON through
 * tracks, artist, album and playlist. play loads bytes through audio, which shares one download
 * per id and uses the disk cache, or memory when disk caching is off, before calling start with
 * the generation taken at play time. setPrefetch warms the next tracks and trims the cache.
 */
package dev.musicplayer.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.musicplayer.Env;
import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.config.TokenStore;
import dev.musicplayer.lyrics.LrcParser;
import dev.musicplayer.model.LyricLine;
import dev.musicplayer.model.MusicEntity;
import dev.musicplayer.model.Page;
import dev.musicplayer.model.Platform;
import dev.musicplayer.model.Track;
import dev.musicplayer.net.SafeHttp;
import dev.musicplayer.util.Json;
import dev.musicplayer.util.T;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Yandex Music over its public API ({@code api.music.yandex.net}, the one community clients
 * use): sign-in by token, device code or a saved account; search, artists, albums, playlists,
 * likes, "My wave" and stations; MP3 playback with an on-disk cache and prefetch; lyrics.
 */
public final class YandexMusicProvider extends Mp3Provider {

    private static final String API = "https://api.music.yandex.net";
    private static final String OAUTH = "https://oauth.yandex.ru";
    /** The app's OAuth credentials (not part of this source; see PlayerScreen's token link). */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /** Salt of the download link signature, and key of the lyrics request signature. */
    private static final String DOWNLOAD_SALT = "XGRlBW9FXlekgbPrRHuSiA";
    private static final String LYRICS_KEY = "p93jhgh689SBReK6ghtw62";
    private static final SafeHttp HTTP = new SafeHttp(Set.of("yandex.net", "yandex.ru", "yandex.com"));
    /**
     * Captures the token from a pasted redirect link, up to the next &, # or whitespace; the match
     * is then URL-decoded.
     */
    private static final Pattern TOKEN_IN_URL = Pattern.compile("access_token=([^&#\\s]+)");
    /**
     * 1 GiB: 1024 shifted left by 20 is 1024 × 1,048,576 bytes.
     */
    private static final long MAX_CACHE_BYTES = 1024L << 20;

    /** A device-code sign-in in progress: the code to type at {@code url}. */
    public record DeviceCode(String userCode, String url, long expiresAt) {}

    public record SearchResult(List<Track> tracks, List<MusicEntity> artists, List<MusicEntity> albums,
                               List<MusicEntity> playlists) {}

    /** One batch of a wave session. */
    public record WaveBatch(String sessionId, String batchId, List<Track> tracks) {}

    /**
     * Filled by likedTracks, changed by setLiked and dislike, and cleared whenever the account
     * changes.
     */
    private final Set<String> likedIds = ConcurrentHashMap.newKeySet();
    /**
     * Ids whose download is running, read by loadPercent; put just before a download starts and
     * removed when the fetch ends.
     */
    private final Map<String, Integer> loading = new ConcurrentHashMap<>();
    /**
     * One future per id being fetched, so a play and a prefetch of the same track share one
     * download; removed in the fetch's finally block.
     */
    private final Map<String, CompletableFuture<byte[]>> fetching = new ConcurrentHashMap<>();
    /**
     * MP3 bytes held in memory, used only when the disk cache is off. setPrefetch drops entries
     * that are no longer wanted, and clearCache drops all of them.
     */
    private final Map<String, byte[]> memory = new ConcurrentHashMap<>();

    private volatile String token;
    private volatile String uid;
    private volatile String userName = "";
    /**
     * The sign-in in progress, replaced by each loginWithCode and set to null by cancelCodeLogin.
     */
    private volatile CompletableFuture<Void> codeLogin;

    public YandexMusicProvider() {
        token = TokenStore.get("yandexToken");
        uid = TokenStore.get("yandexUid");
        String n = TokenStore.get("yandexName");
        userName = n == null ? "" : n;
    }

    @Override public Platform platform() { return Platform.YANDEX; }
    @Override public boolean isLoggedIn() { return token != null && uid != null; }
    @Override public String accountName() { return isLoggedIn() ? userName : ""; }

    /* ------------------------------------------------------------------ */
    /* Accounts                                                           */
    /* ------------------------------------------------------------------ */

    /** Signs in with a pasted token, or a pasted link that carries {@code access_token=}. */
    public CompletableFuture<Void> submitToken(String text) {
        String raw = text == null ? "" : text.trim();
        Matcher m = TOKEN_IN_URL.matcher(raw);
        // "#access_token=ab%2Fc&token_type=bearer" gives "ab/c"; text without the parameter is
        // taken whole as the token.
        String t = m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : raw;
        if (t.isEmpty()) return CompletableFuture.failedFuture(new IOException(T.get("err.ya_no_token")));
        return Background.run(() -> {
            accept(t);
            return null;
        });
    }

    /** Checks the token with the account it belongs to, and makes it the current one. */
    private void accept(String t) throws Exception {
        // Uses call with the new token directly rather than api, because the token is not current
        // yet. A reply without an account gives an empty uid, which is rejected.
        JsonObject acc = Json.obj(Json.obj(call("GET", "/account/status", null, t), "result"), "account");
        String id = Json.str(acc, "uid");
        if (id.isEmpty()) throw new IOException(T.get("err.ya_no_token"));
        String name = Json.str(acc, "displayName");
        if (name.isBlank()) name = Json.str(acc, "login");
        // Playback and likes of the previous account end before the fields switch to the new one.
        stop();
        likedIds.clear();
        token = t;
        uid = id;
        userName = name;
        TokenStore.set("yandexToken", t);
        TokenStore.set("yandexUid", id);
        TokenStore.set("yandexName", name);
        // Also added to the saved accounts that savedAccounts lists.
        TokenStore.putAccount(id, name, t);
    }

    @Override
    public void logout() {
        // Only the current sign-in is cleared; the entry in TokenStore's saved accounts stays.
        stop();
        token = null;
        uid = null;
        userName = "";
        likedIds.clear();
        TokenStore.set("yandexToken", null);
        TokenStore.set("yandexUid", null);
        TokenStore.set("yandexName", null);
    }

    public List<TokenStore.Account> savedAccounts() { return TokenStore.accounts(); }

    public void forgetAccount(TokenStore.Account a) {
        // Removes by uid when there is one, and always by token, so entries saved without a uid go
        // too.
        if (a.uid() != null) TokenStore.removeAccountByUid(a.uid());
        TokenStore.removeAccountByToken(a.token());
    }

    /**
     * Device-code sign-in: {@code onCode} gets the code to type on the Yandex page; the future
     * completes once it was confirmed there, or fails (cancelled with {@link #cancelCodeLogin}).
     */
    public CompletableFuture<Void> loginWithCode(Consumer<DeviceCode> onCode) {
        // A running sign-in is failed first; its loop sees its future done and stops after its
        // current sleep or request.
        cancelCodeLogin();
        CompletableFuture<Void> result = new CompletableFuture<>();
        codeLogin = result;
        // The worker's own future is separate from result; whenComplete copies the outcome across,
        // so cancelling result does not wait for the worker.
        Background.run(() -> {
            JsonObject code = form(OAUTH + "/device/code", "client_id=" + CLIENT_ID
                    + "&device_id=" + enc(deviceId()) + "&device_name=" + enc("Lunify Music"));
            // expires_in is in seconds; 300 gives a deadline of now plus 300,000 ms.
            long expires = System.currentTimeMillis() + code.get("expires_in").getAsLong() * 1000L;
            // The server's interval, 5 s when it sends none, never under 1 s: an interval of 0
            // polls every 1000 ms.
            long every = Math.max(1, code.has("interval") ? code.get("interval").getAsLong() : 5) * 1000L;
            onCode.accept(new DeviceCode(Json.str(code, "user_code"), Json.str(code, "verification_url"), expires));
            // Ends once result is done, which includes a cancellation from outside. The worker
            // then returns null, and complete(null) on the already failed result changes nothing.
            while (!result.isDone()) {
                if (System.currentTimeMillis() > expires) throw new IOException(T.get("err.ya_code_expired"));
                Thread.sleep(every);
                JsonObject tok = form(OAUTH + "/token", "grant_type=device_code&code=" + enc(Json.str(code, "device_code"))
                        + "&client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET);
                String access = Json.str(tok, "access_token");
                if (!access.isEmpty()) {
                    // Checked again because a cancel may arrive during the request; a cancelled
                    // sign-in never becomes the current account.
                    if (!result.isDone()) accept(access);
                    return null;
                }
                String err = Json.str(tok, "error");
                // authorization_pending and slow_down mean keep polling. Any other error ends the
                // sign-in with its description, or its code when there is no description.
                if (!err.equals("authorization_pending") && !err.equals("slow_down")) {
                    String why = Json.str(tok, "error_description");
                    throw new IOException(why.isEmpty() ? err : why);
                }
            }
            return null;
        }).whenComplete((v, e) -> {
            if (e == null) result.complete(null);
            else result.completeExceptionally(e instanceof java.util.concurrent.CompletionException && e.getCause() != null ? e.getCause() : e);
        });
        return result;
    }

    /** Stops a device-code sign-in; its future fails with {@link CancellationException}. */
    public void cancelCodeLogin() {
        // The field is cleared before the future fails, so a second call does nothing.
        CompletableFuture<Void> f = codeLogin;
        codeLogin = null;
        if (f != null) f.completeExceptionally(new CancellationException("sign-in cancelled"));
    }

    /**
     * Generated once and persisted, so each device-code sign-in names the same device.
     */
    private static String deviceId() {
        String id = TokenStore.get("yandexDevice");
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            TokenStore.set("yandexDevice", id);
        }
        return id;
    }

    private static JsonObject form(String url, String body) throws Exception {
        SafeHttp.Reply r = HTTP.send("POST", url, Map.of("Content-Type", "application/x-www-form-urlencoded"), body);
        JsonObject o = Json.parse(r.body());
        // Error replies that carry "error" are returned, so the polling loop can read codes such
        // as authorization_pending; only a non-2xx reply without one throws.
        if (r.status() / 100 != 2 && !o.has("error")) throw new IOException("Yandex: HTTP " + r.status());
        return o;
    }

    /* ------------------------------------------------------------------ */
    /* Catalogue                                                          */
    /* ------------------------------------------------------------------ */

    public CompletableFuture<SearchResult> searchAll(String query) {
        return Background.run(() -> {
            // Goes through api, so it fails with the sign-in message while signed out.
            JsonObject r = Json.obj(api("GET", "/search?type=all&page=0&nocorrect=false&text=" + enc(query), null), "result");
            List<MusicEntity> artists = new ArrayList<>(), albums = new ArrayList<>(), playlists = new ArrayList<>();
            for (JsonElement e : results(r, "artists")) artists.add(artist(e.getAsJsonObject()));
            for (JsonElement e : results(r, "albums")) albums.add(album(e.getAsJsonObject()));
            for (JsonElement e : results(r, "playlists")) playlists.add(playlist(e.getAsJsonObject()));
            return new SearchResult(tracks(results(r, "tracks")), artists, albums, playlists);
        });
    }

    private static JsonArray results(JsonObject r, String kind) {
        return Json.array(Json.obj(r, kind), "results");
    }

    @Override
    public CompletableFuture<List<Track>> search(String query) {
        return searchAll(query).thenApply(SearchResult::tracks);
    }

    /** The tracks of an artist, album or playlist; for {@link MusicEntity#MINE}, the user's playlists. */
    public CompletableFuture<Page> open(MusicEntity e) {
        return Background.run(() -> {
            // MINE returns the user's playlists as entities with an empty track list.
            if (e.isMine()) {
                List<MusicEntity> mine = new ArrayList<>();
                for (JsonElement p : Json.array(api("GET", "/users/" + uid + "/playlists/list", null), "result"))
                    mine.add(playlist(p.getAsJsonObject()));
                return new Page(e, List.of(), mine);
            }
            JsonObject r = Json.obj(switch (e.kind()) {
                case ARTIST -> api("GET", "/artists/" + enc(e.id()) + "/tracks?page=0&page-size=100", null);
                case ALBUM -> api("GET", "/albums/" + enc(e.id()) + "/with-tracks", null);
                // Playlist ids are "owner:kind", as playlist builds them, so "123:3" becomes
                // /users/123/playlists/3.
                case PLAYLIST -> api("GET", "/users/" + e.id().replace(":", "/playlists/"), null);
                // Stations have no track page; they play through waveStart.
                case STATION -> throw new IOException("a station plays as a wave");
            }, "result");
            JsonArray items = new JsonArray();
            if (e.kind() == MusicEntity.Kind.ALBUM) {
                // Album tracks come grouped in volumes, which are flattened in order.
                for (JsonElement v : Json.array(r, "volumes")) if (v.isJsonArray()) items.addAll(v.getAsJsonArray());
            } else {
                for (JsonElement t : Json.array(r, "tracks")) {
                    JsonObject o = t.getAsJsonObject();
                    // Playlist items wrap the track under "track", while artist tracks are bare
                    // objects; both shapes are accepted.
                    items.add(o.has("track") ? Json.obj(o, "track") : o);
                }
            }
            return new Page(e, tracks(items), List.of());
        });
    }

    /* ------------------------------------------------------------------ */
    /* Likes                                                              */
    /* ------------------------------------------------------------------ */

    @Override public boolean supportsLikes() { return isLoggedIn(); }
    @Override public boolean isLiked(String trackId) { return likedIds.contains(trackId); }

    @Override
    public CompletableFuture<List<Track>> likedTracks() {
        return Background.run(() -> {
            // The likes library lists only ids; the full tracks come from one POST to /tracks with
            // the ids joined by commas.
            JsonArray refs = Json.array(Json.obj(Json.obj(api("GET", "/users/" + uid + "/likes/tracks", null), "result"),
                    "library"), "tracks");
            List<String> ids = new ArrayList<>();
            for (JsonElement e : refs) ids.add(Json.str(e.getAsJsonObject(), "id"));
            // Replaced before the second request, so the liked set is correct even when loading
            // the track details fails.
            likedIds.clear();
            likedIds.addAll(ids);
            // Nothing liked means no second request.
            if (ids.isEmpty()) return List.of();
            return tracks(Json.array(api("POST", "/tracks", "track-ids=" + enc(String.join(",", ids))), "result"));
        });
    }

    @Override
    public CompletableFuture<Void> setLiked(Track t, boolean like) {
        return Background.run(() -> {
            // add-multiple adds and remove removes; likedIds changes only after the call
            // succeeded.
            api("POST", "/users/" + uid + "/likes/tracks/" + (like ? "add-multiple" : "remove"), "track-ids=" + enc(t.id()));
            if (like) likedIds.add(t.id()); else likedIds.remove(t.id());
            return null;
        });
    }

    /** Tells Yandex not to offer the track again. */
    public CompletableFuture<Void> dislike(Track t) {
        return Background.run(() -> {
            // A disliked track also stops counting as liked here.
            api("POST", "/users/" + uid + "/dislikes/tracks/add-multiple", "track-ids=" + enc(t.id()));
            likedIds.remove(t.id());
            return null;
        });
    }

    /* ------------------------------------------------------------------ */
    /* My wave and stations                                               */
    /* ------------------------------------------------------------------ */

    public CompletableFuture<WaveBatch> waveStart(String seed) {
        return Background.run(() -> {
            JsonObject body = new JsonObject();
            JsonArray seeds = new JsonArray();
            seeds.add(seed);
            body.add("seeds", seeds);
            body.addProperty("includeTracksInResponse", true);
            // Opens a new rotor session on one seed and asks for its tracks in the same reply, so
            // the first batch arrives with the session.
            return batch(api("POST", "/rotor/session/new", body));
        });
    }

    public CompletableFuture<WaveBatch> waveMore(String sessionId, String seed, List<String> historyIds) {
        return Background.run(() -> {
            JsonObject body = new JsonObject();
            JsonArray queue = new JsonArray();
            // The ids already played go as the request's queue.
            historyIds.forEach(queue::add);
            body.add("queue", queue);
            return batch(api("POST", "/rotor/session/" + enc(sessionId) + "/tracks", body));
        });
    }

    private WaveBatch batch(JsonObject o) {
        JsonObject r = Json.obj(o, "result");
        JsonArray items = new JsonArray();
        // Each sequence item wraps its track under "track".
        for (JsonElement e : Json.array(r, "sequence")) items.add(Json.obj(e.getAsJsonObject(), "track"));
        return new WaveBatch(Json.str(r, "radioSessionId"), Json.str(r, "batchId"), tracks(items));
    }

    /** Reports what happened in a wave session (radioStarted, trackStarted, skip, trackFinished). */
    public void waveFeedback(String sessionId, String batchId, String type, String trackId, double seconds) {
        // Without a session there is nothing to report, and no request is sent.
        if (sessionId == null) return;
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("timestamp", Instant.now().toString());
        if (trackId != null) event.addProperty("trackId", trackId);
        event.addProperty("totalPlayedSeconds", seconds);
        JsonObject body = new JsonObject();
        body.add("event", event);
        if (batchId != null) body.addProperty("batchId", batchId);
        // Not awaited by the caller; a failure is only logged at debug level.
        Background.run(() -> api("POST", "/rotor/session/" + enc(sessionId) + "/feedback", body))
                .exceptionally(e -> {
                    MusicPlayerMod.LOGGER.debug("Yandex wave feedback failed: {}", e.getMessage());
                    return null;
                });
    }

    public CompletableFuture<List<MusicEntity>> waveStations() {
        return Background.run(() -> {
            List<MusicEntity> out = new ArrayList<>();
            for (JsonElement e : Json.array(api("GET", "/rotor/stations/list", null), "result")) {
                JsonObject s = Json.obj(e.getAsJsonObject(), "station");
                JsonObject id = Json.obj(s, "id");
                String icon = Json.str(Json.obj(s, "icon"), "imageUrl");
                // The station id is "type:tag", so type "genre" and tag "rock" give "genre:rock";
                // the type also serves as the subtitle.
                out.add(new MusicEntity(MusicEntity.Kind.STATION, Json.str(id, "type") + ":" + Json.str(id, "tag"),
                        Json.str(s, "name"), Json.str(id, "type"), icon.isEmpty() ? null : cover(icon)));
            }
            return out;
        });
    }

    /* ------------------------------------------------------------------ */
    /* Lyrics                                                             */
    /* ------------------------------------------------------------------ */

    @Override
    public CompletableFuture<List<LyricLine>> lyrics(Track t, boolean synced) {
        // Signed out means an empty list and no request.
        if (!isLoggedIn()) return CompletableFuture.completedFuture(List.of());
        return Background.run(() -> {
            // Seconds since the epoch, used both in the signature and in the query.
            String ts = Long.toString(System.currentTimeMillis() / 1000);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(LYRICS_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // HMAC-SHA256 over the track id followed by the timestamp, Base64-encoded, then
            // URL-encoded in the query.
            String sign = Base64.getEncoder().encodeToString(mac.doFinal((t.id() + ts).getBytes(StandardCharsets.UTF_8)));
            SafeHttp.Reply r = HTTP.send("GET", API + "/tracks/" + enc(t.id()) + "/lyrics?format=" + (synced ? "LRC" : "TEXT")
                    + "&timeStamp=" + ts + "&sign=" + enc(sign), headers(token), null);
            // A 404 means the track has no lyrics in that format, which yields an empty list
            // rather than an error.
            if (r.status() == 404) return List.of();
            if (r.status() / 100 != 2) throw new IOException("Yandex lyrics: HTTP " + r.status());
            // The reply carries a link to the text rather than the text itself; no link means no
            // lyrics.
            String url = Json.str(Json.obj(Json.parse(r.body()), "result"), "downloadUrl");
            if (url.isEmpty()) return List.of();
            String text = new String(HTTP.download(url, Map.of()), StandardCharsets.UTF_8);
            return synced ? LrcParser.parse(text) : LrcParser.plain(text.strip());
        });
    }

    /* ------------------------------------------------------------------ */
    /* Playback and cache                                                 */
    /* ------------------------------------------------------------------ */

    @Override
    public CompletableFuture<Void> play(Track t) {
        int my = nextGeneration();
        // The generation is taken before loading, so a request superseded while its bytes arrive
        // is dropped by start. A failed load fails the returned future.
        return audio(t.id()).thenAccept(mp3 -> start(my, mp3));
    }

    /** The track's MP3: from memory, the disk cache, or downloaded (once, however many ask). */
    private CompletableFuture<byte[]> audio(String id) {
        // A memory hit resolves at once, without a worker.
        byte[] m = memory.get(id);
        if (m != null) return CompletableFuture.completedFuture(m);
        // computeIfAbsent makes concurrent callers for the same id share the running future
        // instead of starting a second download.
        return fetching.computeIfAbsent(id, k -> Background.run(() -> {
            try {
                Path f = cacheFile(id);
                // A cached file is read even when disk caching is now off, and then no progress
                // entry is made.
                if (Files.isRegularFile(f)) return Files.readAllBytes(f);
                loading.put(id, 0);
                byte[] mp3 = download(id);
                if (PlayerConfig.get().diskCache) {
                    Files.createDirectories(f.getParent());
                    // Written to a .part file and then moved, so an interrupted write never leaves
                    // a partial .mp3 that isCached would accept; trim lists only .mp3 files, so
                    // .part files are left alone.
                    Path tmp = f.resolveSibling(f.getFileName() + ".part");
                    Files.write(tmp, mp3);
                    Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } else {
                    // With disk caching off, the bytes stay in memory until setPrefetch or
                    // clearCache drops them.
                    memory.put(id, mp3);
                }
                return mp3;
            } finally {
                // Cleared on success and failure alike, so a failed fetch can be tried again.
                loading.remove(id);
                fetching.remove(id);
            }
        }));
    }

    /** download-info, the signed direct link, then the bytes of the best MP3. */
    private byte[] download(String id) throws Exception {
        JsonObject best = null;
        // Keeps the MP3 entry with the highest bitrateInKbps, and the first of equal ones; 128,
        // 320, 192 picks 320.
        for (JsonElement e : Json.array(api("GET", "/tracks/" + enc(id) + "/download-info", null), "result")) {
            JsonObject o = e.getAsJsonObject();
            if (!"mp3".equals(Json.str(o, "codec"))) continue;
            if (best == null || o.get("bitrateInKbps").getAsInt() > best.get("bitrateInKbps").getAsInt()) best = o;
        }
        if (best == null) throw new IOException(T.get("err.ya_no_stream"));
        // The downloadInfoUrl answers with XML holding host, path, ts and s.
        String xml = HTTP.send("GET", Json.str(best, "downloadInfoUrl"), headers(token), null).body();
        String host = tag(xml, "host"), path = tag(xml, "path"), ts = tag(xml, "ts"), s = tag(xml, "s");
        // The signature is the MD5 hex of the salt, then the path without its leading slash, then
        // s; a path "/a/b" contributes "a/b".
        String sign = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest((DOWNLOAD_SALT + path.substring(1) + s).getBytes(StandardCharsets.UTF_8)));
        // The link is host/get-mp3/sign/ts followed by the full path, slash included.
        return HTTP.download("https://" + host + "/get-mp3/" + sign + "/" + ts + path, Map.of());
    }

    private static String tag(String xml, String name) throws IOException {
        // Takes the first element with that name; a missing one fails the download.
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        if (!m.find()) throw new IOException("Yandex: no " + name + " in download info");
        return m.group(1);
    }

    private static Path cacheDir() {
        return Env.gameDir().resolve("lunifymusic-cache");
    }

    private static Path cacheFile(String id) {
        // Characters other than letters, digits, '.', '_' and '-' become '_', so "123:456" is
        // stored as "123_456.mp3".
        return cacheDir().resolve(id.replaceAll("[^A-Za-z0-9._-]", "_") + ".mp3");
    }

    @Override
    public boolean isCached(String trackId) {
        // Memory or a regular .mp3 file; a leftover .part file alone does not count.
        return memory.containsKey(trackId) || Files.isRegularFile(cacheFile(trackId));
    }

    @Override
    public int loadPercent(String trackId) {
        // 100 once cached; while downloading, the value stored in loading, which is 0; otherwise
        // -1.
        if (isCached(trackId)) return 100;
        Integer p = loading.get(trackId);
        return p == null ? -1 : p;
    }

    /** Fetches the tracks ahead; cached files beyond the limit go, oldest first, except {@code keep}. */
    @Override
    public void setPrefetch(String currentId, List<Track> ahead, Set<String> keep) {
        // wanted is keep plus every id ahead. Memory entries outside it go even when there is no
        // current track or no sign-in.
        Set<String> wanted = new java.util.HashSet<>(keep);
        for (Track t : ahead) wanted.add(t.id());
        memory.keySet().retainAll(wanted);
        if (currentId == null || !isLoggedIn()) return;
        PlayerConfig pc = PlayerConfig.get();
        if (pc.prefetch) {
            // Only the first prefetchCount tracks ahead are fetched: 10 ahead with a count of 3
            // fetches the first 3.
            for (Track t : ahead.subList(0, Math.min(ahead.size(), pc.prefetchCount))) {
                // Errors are swallowed here; audio shares the download with any play of the same
                // id.
                if (!isCached(t.id())) audio(t.id()).exceptionally(e -> null);
            }
        }
        // Trimming runs on a worker with the wanted set as the files to keep.
        Background.run(() -> {
            trim(wanted);
            return null;
        });
    }

    private static void trim(Set<String> keep) throws IOException {
        if (!Files.isDirectory(cacheDir())) return;
        List<Path> files;
        try (Stream<Path> s = Files.list(cacheDir())) {
            // Only .mp3 files are counted and deleted; .part files are ignored.
            files = new ArrayList<>(s.filter(p -> p.toString().endsWith(".mp3")).toList());
        }
        // Oldest first, by last-modified time.
        files.sort(java.util.Comparator.comparingLong(p -> p.toFile().lastModified()));
        long total = 0;
        for (Path p : files) total += p.toFile().length();
        // Deletes the oldest files not in keep until the total is at most 1 GiB. Kept files still
        // count toward the total, so 1.2 GiB with an unkept oldest file of 300 MB drops that file
        // and stops at 0.9 GiB.
        for (Path p : files) {
            if (total <= MAX_CACHE_BYTES) break;
            // The id is the file name without ".mp3", so it is the sanitized form from cacheFile.
            String id = p.getFileName().toString().replace(".mp3", "");
            if (keep.contains(id)) continue;
            total -= p.toFile().length();
            Files.deleteIfExists(p);
        }
    }

    /** Size of the audio cache in MB. */
    public long cacheMegabytes() {
        try (Stream<Path> s = Files.list(cacheDir())) {
            // Counts every file in the folder, .part files too, shifted right by 20 for whole MB
            // rounded down; a missing folder throws and gives 0.
            return s.mapToLong(p -> p.toFile().length()).sum() >> 20;
        } catch (IOException e) {
            return 0;
        }
    }

    public void clearCache() {
        memory.clear();
        // Deletes every file in the folder, .part files too; the first failure stops the loop and
        // is logged.
        try (Stream<Path> s = Files.list(cacheDir())) {
            for (Path p : s.toList()) Files.deleteIfExists(p);
        } catch (IOException e) {
            MusicPlayerMod.LOGGER.warn("Yandex cache not cleared: {}", e.getMessage());
        }
    }

    /* ------------------------------------------------------------------ */
    /* Model and HTTP                                                     */
    /* ------------------------------------------------------------------ */

    private static List<Track> tracks(JsonArray arr) {
        List<Track> out = new ArrayList<>();
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String id = Json.str(o, "id");
            // Entries with no id, or with available set to "false", are skipped.
            if (id.isEmpty() || "false".equals(Json.str(o, "available"))) continue;
            List<String> names = new ArrayList<>();
            for (JsonElement a : Json.array(o, "artists")) names.add(Json.str(a.getAsJsonObject(), "name"));
            JsonArray albums = Json.array(o, "albums");
            // Only the first album's title is used.
            String album = albums.isEmpty() ? "" : Json.str(albums.get(0).getAsJsonObject(), "title");
            String cover = Json.str(o, "coverUri");
            String dur = Json.str(o, "durationMs");
            out.add(new Track(id, Json.str(o, "title"), String.join(", ", names), album.isEmpty() ? null : album,
                    dur.isEmpty() ? 0 : Long.parseLong(dur), cover.isEmpty() ? null : cover(cover), Platform.YANDEX.id));
        }
        return out;
    }

    private static MusicEntity artist(JsonObject o) {
        String cover = Json.str(Json.obj(o, "cover"), "uri");
        // Only the first genre becomes the subtitle.
        String genres = Json.array(o, "genres").isEmpty() ? "" : Json.array(o, "genres").get(0).getAsString();
        return new MusicEntity(MusicEntity.Kind.ARTIST, Json.str(o, "id"), Json.str(o, "name"), genres,
                cover.isEmpty() ? null : cover(cover));
    }

    private static MusicEntity album(JsonObject o) {
        List<String> names = new ArrayList<>();
        for (JsonElement a : Json.array(o, "artists")) names.add(Json.str(a.getAsJsonObject(), "name"));
        String cover = Json.str(o, "coverUri");
        return new MusicEntity(MusicEntity.Kind.ALBUM, Json.str(o, "id"), Json.str(o, "title"), String.join(", ", names),
                cover.isEmpty() ? null : cover(cover));
    }

    private static MusicEntity playlist(JsonObject o) {
        String owner = Json.str(Json.obj(o, "owner"), "uid");
        // The owner uid comes from the owner object, else from the top-level uid; the id is built
        // as "uid:kind" for open.
        if (owner.isEmpty()) owner = Json.str(o, "uid");
        String cover = Json.str(Json.obj(o, "cover"), "uri");
        if (cover.isEmpty()) cover = Json.str(o, "ogImage");
        String by = Json.str(Json.obj(o, "owner"), "name");
        // The subtitle is the owner's name, else the translated track count, which is 0 when
        // trackCount is absent.
        return new MusicEntity(MusicEntity.Kind.PLAYLIST, owner + ":" + Json.str(o, "kind"), Json.str(o, "title"),
                by.isEmpty() ? T.tracks(o.has("trackCount") ? o.get("trackCount").getAsInt() : 0) : by,
                cover.isEmpty() ? null : cover(cover));
    }

    /** An avatars URI ({@code host/path/%%}) as a 400x400 image link. */
    private static String cover(String uri) {
        String u = uri.replace("%%", "400x400");
        return u.startsWith("http") ? u : "https://" + u;
    }

    private JsonObject api(String method, String path, Object body) throws Exception {
        // Every api call fails with the sign-in message while signed out, before any request goes
        // out.
        if (!isLoggedIn()) throw new IOException(T.get("err.ya_login"));
        return call(method, path, body, token);
    }

    /** A call to the API; a JSON object body goes as JSON, a string as a form. Errors carry the server's words. */
    private static JsonObject call(String method, String path, Object body, String oauth) throws Exception {
        Map<String, String> h = headers(oauth);
        // A JsonObject body is sent as its JSON text and a string as a form; body.toString gives
        // the text in both cases.
        if (body instanceof JsonObject) h.put("Content-Type", "application/json");
        else if (body != null) h.put("Content-Type", "application/x-www-form-urlencoded");
        SafeHttp.Reply r = HTTP.send(method, API + path, h, body == null ? null : body.toString());
        // The body is parsed even for errors: the message comes from error.message, else
        // error.name, else the HTTP status.
        JsonObject o = Json.parse(r.body());
        if (r.status() / 100 == 2) return o;
        JsonObject err = Json.obj(o, "error");
        String why = Json.str(err, "message");
        if (why.isEmpty()) why = Json.str(err, "name");
        throw new IOException("Yandex: " + (why.isEmpty() ? "HTTP " + r.status() : why));
    }

    private static Map<String, String> headers(String oauth) {
        Map<String, String> h = new HashMap<>();
        h.put("Accept", "application/json");
        // Sent on every request here, including the lyrics and download-info calls.
        h.put("X-Yandex-Music-Client", "YandexMusicAndroid/24023231");
        if (oauth != null) h.put("Authorization", "OAuth " + oauth);
        return h;
    }

    private static String enc(String s) {
        // Null is encoded as the empty string.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
