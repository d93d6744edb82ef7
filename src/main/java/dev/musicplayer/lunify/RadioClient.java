package dev.musicplayer.lunify;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.compat.Game;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.hud.WorldLyricsRenderer;
import dev.musicplayer.model.Track;
import dev.musicplayer.ui.RadioScreen;
import dev.musicplayer.util.T;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;

/**
 * All lunify:radio state on the client, as volatile snapshots; tick() chases the followed radio.
 */
public final class RadioClient {

    /**
     * The only instance; the constructor is private.
     */
    public static final RadioClient I = new RadioClient();

    /** whether the server has reported which music sources it allows. */
    public volatile boolean musicKnown;
    public volatile boolean yxAllowed;
    public volatile boolean yxReady;
    public volatile boolean yxLinked;       // the player's Yandex account is linked
    public volatile boolean scAllowed;
    public volatile boolean linkAllowed;    // direct links allowed
    public volatile boolean castAllowed;    // casting allowed

    public record Station(String id, String name) {}
    /** search result for a radio's source picker. */
    public record Pick(String title, String artist, long dur, String cover) {}

    /** last /find results; {@link #resultsSrc} tags which source they belong to. */
    public volatile String resultsSrc = "";
    public volatile String resultsKind = "";
    public volatile List<Pick> results = List.of();
    /** error message; empty — ok. */
    public volatile String resultsErr = "";
    /** request sent, answer has not arrived yet. */
    public volatile boolean resultsLoading;

    public volatile boolean connected;
    public volatile String serverName = "";
    public volatile List<Station> stations = List.of();
    public volatile List<Radio> radios = List.of();
    public volatile String hpId;
    /** last notice from the server; empty — none. */
    public volatile String notice = "";
    public volatile long noticeAt;
    /** what the player chose ({@code null} — follow the nearest audible one). */
    public volatile String pinnedId;
    /** the one that is chased now. */
    public volatile String followedId;
    /** {@link Replay#clock} from the last state; if it is stale for a long time, reconnect. */
    public volatile long stateAt;

    private int tick;
    private int helloAttempts;
    private long helloAt;
    private Object connection;

    private RadioClient() {}

    /** Announces the mod to the server; retried from tick() until a welcome arrives. */
    void hello() {
        if (!connected && Minecraft.getInstance().getConnection() != null) {
            // at most one hello per second
            if (System.currentTimeMillis() - helloAt < 1_000) return;
            helloAttempts++;
            helloAt = System.currentTimeMillis();
            MusicPlayerMod.LOGGER.info("Lunify radio: hello #{}", helloAttempts);
            JsonObject o = new JsonObject();
            o.addProperty("t", "hello");
            o.addProperty("v", RadioNet.PROTOCOL);
            // also send the mod version
            o.addProperty("mod", FabricLoader.getInstance().getModContainer("lunifymusic")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?"));
            RadioNet.send(o);
        }
    }

    /**
     * Resets everything tied to one server. It also serves the 15 s reconnect. helloAttempts and
     * helloAt go to 0 so tick() can start a fresh round of hellos at once.
     */
    void disconnected() {
        LocalCast.I.stop();
        helloAttempts = 0;
        helloAt = 0;
        connected = false;
        radios = List.of();
        stations = List.of();
        // Cleared, so the server is asked about its sources again.
        musicKnown = false;   // ask the server about its sources again
        results = List.of();
        hpId = null;
        pinnedId = null;
        Headphones.I.stop();
        ZoneMusic.leave(true);
        // Runs last, with radios already empty, so the player controller drops the radio track.
        unfollow();
    }

    void onPacket(JsonObject o) {
        // A packet without "t" falls to default and is ignored.
        String t = o.has("t") ? o.get("t").getAsString() : "";
        switch (t) {
            case "welcome" -> {
                connected = true;
                // The 15 s staleness check counts from the welcome until the first state arrives.
                stateAt = System.currentTimeMillis();
                serverName = o.has("server") ? o.get("server").getAsString() : "Lunify";
                JsonArray arr = o.has("stations") ? o.getAsJsonArray("stations") : new JsonArray();
                List<Station> list = new ArrayList<>();
                for (JsonElement e : arr) {
                    JsonObject s = e.getAsJsonObject();
                    list.add(new Station(s.get("id").getAsString(), s.get("name").getAsString()));
                }
                // Each list is replaced whole in one volatile write. Readers see either the old
                // list or the new one, never one half built.
                stations = List.copyOf(list);
                MusicPlayerMod.LOGGER.info("Lunify radio: connected, {} stations", list.size());
                // Must follow connected = true. sendEqShare() sends nothing before that.
                sendEqShare();
            }
            case "state" -> {
                // replay time while a recording plays, wall clock otherwise
                long now = Replay.clock();
                if (Replay.active()) connected = true; // a replay has no hello; its recorded state counts as the connection
                List<Radio> list = new ArrayList<>();
                JsonArray arr = o.has("radios") ? o.getAsJsonArray("radios") : new JsonArray();
                for (JsonElement e : arr) list.add(Radio.parse(e.getAsJsonObject(), now));
                // mine first, others by distance; unknown distance last
                list.sort(Comparator.comparing((Radio r) -> !r.mine())
                        .thenComparingDouble(r -> r.dist() < 0 ? Double.MAX_VALUE : r.dist()));
                radios = List.copyOf(list);
                // An absent or JSON-null "hp" means no headphones radio.
                hpId = o.has("hp") && !o.get("hp").isJsonNull() ? o.get("hp").getAsString() : null;
                stateAt = now;
                // Runs after radios and hpId are stored, because target() reads both.
                follow();
            }
            case "hpStream" -> {
                String d = s(o, "d");
                // An empty id or a "stop" key wins over "err".
                if (d.isEmpty() || o.has("stop")) {
                    Headphones.I.stop();
                } else if (o.has("err")) {
                    notice(s(o, "err"));
                    Headphones.I.stop();
                } else {
                    // "pos" defaults to 0 and "live" to false.
                    Headphones.I.start(d, s(o, "url"), o.has("pos") ? o.get("pos").getAsLong() : 0L,
                            o.has("live") && o.get("live").getAsBoolean(), s(o, "key"));
                }
            }
            case "zone" -> ZoneMusic.onPacket(o);
            case "music" -> {
                // A missing section, or a missing or null "allowed", counts as not allowed.
                JsonObject yx = o.has("yandex") ? o.getAsJsonObject("yandex") : new JsonObject();
                yxAllowed = bool(yx, "allowed");
                yxReady = bool(yx, "ready");
                yxLinked = bool(yx, "linked");
                scAllowed = o.has("soundcloud") && bool(o.getAsJsonObject("soundcloud"), "allowed");
                linkAllowed = o.has("link") && bool(o.getAsJsonObject("link"), "allowed");
                castAllowed = o.has("cast") && bool(o.getAsJsonObject("cast"), "allowed");
                // Written last. A thread that reads musicKnown as true also sees the flags written
                // before it.
                musicKnown = true;
            }
            case "results" -> {
                List<Pick> list = new ArrayList<>();
                JsonArray arr = o.has("items") ? o.getAsJsonArray("items") : new JsonArray();
                for (JsonElement e : arr) {
                    JsonObject p = e.getAsJsonObject();
                    list.add(new Pick(s(p, "title"), s(p, "artist"),
                            p.has("dur") ? p.get("dur").getAsLong() : 0, s(p, "cover")));
                }
                resultsSrc = s(o, "src");
                resultsKind = s(o, "kind");
                // translate the error by key if the client knows it, else use the server's text
                resultsErr = translated("radio.srv." + s(o, "errKey"), s(o, "err"));
                results = List.copyOf(list);
                // Cleared only after results are stored, so a reader that sees loading end also
                // sees the new list.
                resultsLoading = false;
            }
            case "toast" -> {
                String text = translated("radio.srv." + s(o, "key"), s(o, "text"));
                notice(text);
                // no screen open: also show it in the world
                if (Game.screen() == null) WorldLyricsRenderer.toast(text);
            }
            case "open" -> {
                String d = s(o, "d");
                // An empty id keeps the current pin.
                if (!d.isEmpty()) pinnedId = d; // follow the opened radio, not the nearest audible one
                Game.open(new RadioScreen(Game.screen()));
            }
            default -> {
            }
        }
    }

    // client pulse
    public void tick() {
        DevDemo.tick();
        DevDemo.testTick();
        ZoneMusic.tick();
        // Everything below runs on every fifth call only. The three ticks above run on every call.
        if (++tick % 5 != 0) return;
        Object conn = Minecraft.getInstance().getConnection();
        // the connection object has changed → a new connection
        if (conn != connection) {
            connection = conn;
            disconnected();
        }
        // Demo mode skips all networking below.
        if (conn == null || DevDemo.ENABLED) return;
        UpdateCheck.tick();
        long now = System.currentTimeMillis();
        // A replay's clock is not wall time, so the 15 s reset is skipped while one plays.
        // Otherwise stateAt holds wall time and compares directly with now.
        if (connected && !Replay.active() && now - stateAt > 15_000) {
            // no state for too long: reset and reconnect
            MusicPlayerMod.LOGGER.info("Lunify radio: no state for 15 s, reconnecting");
            disconnected();
        }
        // retry the hello every 5 s, at most 6 times, only on Lunify servers
        if (!connected && helloAttempts < 6 && now - helloAt > 5_000
                && Boolean.TRUE.equals(LunifyServers.current())) {
            hello();
        }
        if (connected) {
            long clock = Replay.clock();
            // After 6 s without a state, follow() finds the state stale and unfollows. This
            // repeats on every fifth tick until a state arrives.
            if (clock - stateAt > 6_000) follow(); // state is stale: let go of the followed radio
        }
        // stop local casting once the server no longer shows the radio as a local one
        if (LocalCast.I.active() && LocalCast.I.positionMs() > 4_000) {
            Radio cast = byId(LocalCast.I.radio());
            if (cast == null || !"local".equals(cast.src())) LocalCast.I.stop();
        }
        Headphones.I.tick();
    }

    /** Sends the eqShare setting to the server. */
    public void sendEqShare() {
        if (!connected) return;
        JsonObject o = new JsonObject();
        o.addProperty("t", "eq");
        o.addProperty("show", LunifyConfig.get().eqShare);
        RadioNet.send(o);
    }

    /**
     * A null id gives null. With duplicate ids, the first in sort order wins.
     */
    public Radio byId(String id) {
        if (id == null) return null;
        for (Radio r : radios) if (r.id().equals(id)) return r;
        return null;
    }

    /** The nearest one in the same world, on and audible — or none. */
    public Radio nearestAudible() {
        Radio best = null;
        for (Radio r : radios) {
            if (!r.on() || !r.hear() || r.otherWorld()) continue;
            if (best == null || r.dist() < best.dist()) best = r;
        }
        return best;
    }

    /** The radio to follow now, or null. */
    public Radio target() {
        Radio r = byId(pinnedId);
        if (r != null) return r;
        r = byId(hpId);
        if (r != null) return r;
        LunifyConfig cfg = LunifyConfig.get();
        if (!cfg.radioMode && !(cfg.autoFollow && ownMusicIdle())) return null;
        return nearestAudible();
    }

    private static boolean ownMusicIdle() {
        PlayerController ctl = PlayerController.I;
        Track cur = ctl.current;
        // the radio itself in the queue is not the player's own music
        return cur == null || ctl.idle || RadioProvider.isRadio(cur);
    }

    private void follow() {
        // only while the state is fresh
        boolean fresh = connected && Replay.clock() - stateAt <= 6_000;
        Radio r = fresh ? target() : null;
        // A pinned radio that is off is not followed.
        if (r != null && r.on()) {
            followedId = r.id();
            // The flag is true when the player chose explicitly (radio mode, pin or headphones)
            // and false under autoFollow alone.
            PlayerController.I.followRadio(r.toTrack(),
                    LunifyConfig.get().radioMode || pinnedId != null || hpId != null);
        } else {
            unfollow();
        }
    }

    private void unfollow() {
        followedId = null;
        PlayerController.I.unfollowRadio();
    }

    /** The radio currently followed. */
    public Radio followed() {
        return byId(followedId);
    }

    // commands to the server

    public void act(String radioId, String action, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "act");
        o.addProperty("d", radioId);
        o.addProperty("a", action);
        // A null value leaves "v" out.
        if (value != null) o.addProperty("v", value);
        RadioNet.send(o);
    }

    /** The player chose the radio — follow it always. */
    public void pin(String radioId) {
        pinnedId = radioId;
        follow();
    }

    /** Asks the server to stream a radio to headphones; null stops. */
    public void headphones(String radioId) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "hp");
        // A null id is sent as an empty id, the same value a "hpStream" packet uses to stop.
        o.addProperty("d", radioId == null ? "" : radioId);
        RadioNet.send(o);
        // Local playback stops at once instead of waiting for the server's answer.
        if (radioId == null) Headphones.I.stop();
    }

    /**
     * Radio mode: follow the nearest audible radio. Stored in the config.
     */
    public void setRadioMode(boolean on) {
        LunifyConfig cfg = LunifyConfig.get();
        // No change means no save and no follow().
        if (cfg.radioMode == on) return;
        cfg.radioMode = on;
        cfg.save();
        if (!on) {
            pinnedId = null;
            // leaving radio mode also drops headphones
            if (hpId != null) headphones(null);
        }
        follow();
    }

    /**
     * The player started their own music: drop radio mode, the pin and headphones.
     */
    public void onOwnPlayback() {
        LunifyConfig cfg = LunifyConfig.get();
        // Worked out before anything is cleared below.
        boolean changed = cfg.radioMode || pinnedId != null || hpId != null;
        pinnedId = null;
        // headphones(null) tells the server as well, not only stops local playback
        if (hpId != null) headphones(null);
        if (cfg.radioMode) {
            cfg.radioMode = false;
            cfg.save();
        }
        // followed() then returns null, so provider controls stop reaching the radio.
        if (changed) followedId = null;
    }

    // search / link

    public void requestMusic() {
        RadioNet.send(msg("music"));
    }

    public void find(String src, String query) {
        JsonObject o = msg("find");
        o.addProperty("src", src);
        o.addProperty("q", query);
        // Loading is reset before the request goes out, so it cannot wipe an answer.
        startLoading(src);
        RadioNet.send(o);
    }

    public void likes() {
        // likes are always Yandex, so they need no src — but loading is still shown.
        startLoading("yandex");
        RadioNet.send(msg("likes"));
    }

    private void startLoading(String src) {
        resultsLoading = true;
        resultsSrc = src;
        resultsErr = "";
        results = List.of();
    }

    public void pick(String radioId, String src, int index) {
        JsonObject o = msg("pick");
        o.addProperty("d", radioId);
        o.addProperty("src", src);
        o.addProperty("i", index);
        RadioNet.send(o);
    }

    public void wave(String radioId) {
        JsonObject o = msg("wave");
        o.addProperty("d", radioId);
        RadioNet.send(o);
    }

    /** Plays a direct link on the radio. */
    public void link(String radioId, String url) {
        JsonObject o = msg("link");
        o.addProperty("d", radioId);
        o.addProperty("url", url);
        RadioNet.send(o);
    }

    /** Starts linking the player's Yandex account. */
    public void linkYandex() {
        RadioNet.send(msg("yxLink"));
    }

    /** Sends a like for the radio. */
    public void like(String radioId) {
        JsonObject o = msg("like");
        o.addProperty("d", radioId);
        RadioNet.send(o);
    }

    // helpers

    /** Localised text for a server key, else the server's fallback text. */
    private static String translated(String key, String fallback) {
        // The key is checked under the "overtone." prefix, while T.get receives it without that
        // prefix.
        return Language.getInstance().has("overtone." + key) ? T.get(key) : fallback;
    }

    private static JsonObject msg(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        return o;
    }

    private static boolean bool(JsonObject o, String k) {
        // A missing key or JSON null gives false.
        return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    /** Stores a notice with its time. */
    public void notice(String text) {
        // Null is stored as empty, meaning no notice.
        notice = text == null ? "" : text;
        noticeAt = System.currentTimeMillis();
    }

    private static String s(JsonObject o, String k) {
        // A missing key or JSON null gives "".
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }
}
