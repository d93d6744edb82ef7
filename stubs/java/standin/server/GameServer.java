package standin.server;

// Stand-in for a Lunify Minecraft server (a game's server is not rebuilt here): only its side of the
// lunify:radio and lunify:cast payloads, answering from its own state.
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;

import standin.web.Catalogue;

/**
 * Two radios near the player, one of them the player's own (controllable), and a live station.
 * Answers {@code hello}, sends {@code state} every two seconds with positions advancing, applies
 * {@code act}, streams to headphones, searches the catalogue, and decodes cast Opus frames.
 */
public final class GameServer implements Connection {
    public static final String NAME = "Lunify Test Server";
    private static final String MEDIA = "https://media.lunify.example";
    private static final String[][] STATIONS = {{"st1", "Lunify FM"}, {"st2", "Night Drive"}};

    /** One radio's state. */
    public final class RadioState {
        public final String id = UUID.randomUUID().toString();
        public final String name;
        public final boolean mine;
        public final double dist;
        public boolean on = true, shuffle;
        public String src = "station", station = "st1", repeat = "off";
        public int index;
        public long pos, since = System.currentTimeMillis();
        public String castTitle;

        RadioState(String name, boolean mine, double dist, int index) {
            this.name = name;
            this.mine = mine;
            this.dist = dist;
            this.index = index;
        }

        Catalogue.Track track() { return catalogue.tracks.get(index % catalogue.tracks.size()); }

        long posNow() {
            long p = pos + (on ? System.currentTimeMillis() - since : 0);
            if (p >= track().durationMs && !src.equals("local")) { // next track
                index = (index + 1) % catalogue.tracks.size();
                pos = 0;
                since = System.currentTimeMillis();
                return 0;
            }
            return p;
        }

        void seekTo(long p) { pos = p; since = System.currentTimeMillis(); }

        JsonObject json() {
            long position = posNow(); // moves on first, so the track read below is the one at this position
            Catalogue.Track t = track();
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.addProperty("owner", mine ? "You" : "Neighbour");
            o.addProperty("mine", mine);
            o.addProperty("ctl", mine);
            o.addProperty("dist", dist);
            o.addProperty("hear", dist < 16);
            o.addProperty("on", on);
            o.addProperty("src", src);
            o.addProperty("station", station);
            o.addProperty("stationName", src.equals("station") ? stationName(station) : "");
            o.addProperty("title", castTitle != null ? castTitle : t.title);
            o.addProperty("artist", castTitle != null ? "" : t.artist);
            o.addProperty("dur", t.durationMs);
            o.addProperty("pos", position);
            o.addProperty("seek", mine);
            o.addProperty("skip", mine);
            o.addProperty("shuffle", shuffle);
            o.addProperty("repeat", repeat);
            o.addProperty("hpOk", true);
            o.addProperty("skinned", true);
            return o;
        }
    }

    public final Catalogue catalogue;
    public final List<RadioState> radios = new ArrayList<>();
    /** Every message type the client sent, in order. */
    public final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Opus frames decoded from casts, and the PCM samples (per channel) they held. */
    public volatile int castFrames;
    public volatile long castSamples;
    /** Test switch: no state is sent while set. */
    public volatile boolean silent;
    private final OpusDecoder opus;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-game-server");
        t.setDaemon(true);
        return t;
    });
    private List<Catalogue.Track> lastResults = List.of();
    private volatile boolean welcomed;
    private volatile String hp;
    /** The track the headphones were last sent. */
    private String hpTrack;

    public GameServer(Catalogue catalogue) throws Exception {
        this.catalogue = catalogue;
        radios.add(new RadioState("My radio", true, 4, 0));
        radios.add(new RadioState("Porch radio", false, 12, 2));
        opus = new OpusDecoder(48000, 2);
        clock.scheduleAtFixedRate(() -> { if (welcomed && !silent) state(); }, 2, 2, TimeUnit.SECONDS);
    }

    public RadioState mine() { return radios.get(0); }

    /** Sends in order from the server's own thread, as packets arrive from the network. */
    private void send(JsonObject o) {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        clock.execute(() -> ClientPlayNetworking.receive(Identifier.parse("lunify:radio"), b));
    }

    private static String stationName(String id) {
        for (String[] st : STATIONS) if (st[0].equals(id)) return st[1];
        return "";
    }

    private static JsonObject msg(String t) {
        JsonObject o = new JsonObject();
        o.addProperty("t", t);
        return o;
    }

    public synchronized void state() {
        JsonObject o = msg("state");
        JsonArray a = new JsonArray();
        for (RadioState r : radios) a.add(r.json());
        o.add("radios", a);
        if (hp != null) o.addProperty("hp", hp);
        send(o);
        RadioState h = hp == null ? null : byId(hp);
        if (h != null && h.mine && !h.track().id.equals(hpTrack)) hpStream(h); // the headphones follow the track
    }

    /** Streams a radio to the headphones ({@code null}: stops them). */
    private void hpStream(RadioState r) {
        JsonObject s = msg("hpStream");
        if (r == null) {
            hp = null;
            hpTrack = null;
            s.addProperty("d", "");
        } else {
            hp = r.id;
            hpTrack = r.track().id;
            boolean live = !r.mine; // the neighbour plays a live stream
            s.addProperty("d", r.id);
            s.addProperty("url", live ? MEDIA + "/live" : MEDIA + "/radio/" + r.track().audio);
            s.addProperty("pos", r.posNow());
            s.addProperty("live", live);
            s.addProperty("key", r.track().id);
        }
        send(s);
    }

    /** Sends a music zone: an empty id leaves it. */
    public void zone(String id, String name, String url, double vol, boolean live) {
        JsonObject o = msg("zone");
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("title", "Zone tune");
        o.addProperty("url", url);
        o.addProperty("vol", vol);
        o.addProperty("live", live);
        send(o);
    }

    public void toast(String text) {
        JsonObject o = msg("toast");
        o.addProperty("text", text);
        send(o);
    }

    public void open(String radioId) {
        JsonObject o = msg("open");
        o.addProperty("d", radioId);
        send(o);
    }

    private RadioState byId(String id) {
        for (RadioState r : radios) if (r.id.equals(id)) return r;
        return null;
    }

    @Override
    public synchronized void send(Identifier channel, byte[] data) {
        if (channel.toString().equals("lunify:cast")) {
            cast(data);
            return;
        }
        JsonObject o = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        String t = o.get("t").getAsString();
        received.add(t);
        RadioState r = o.has("d") ? byId(o.get("d").getAsString()) : null;
        switch (t) {
            case "hello" -> {
                welcomed = true;
                JsonObject w = msg("welcome");
                w.addProperty("server", NAME);
                JsonArray st = new JsonArray();
                for (String[] s : STATIONS) {
                    JsonObject j = new JsonObject();
                    j.addProperty("id", s[0]);
                    j.addProperty("name", s[1]);
                    st.add(j);
                }
                w.add("stations", st);
                send(w);
                state();
            }
            case "act" -> {
                if (r == null || !r.mine) return;
                String v = o.has("v") ? o.get("v").getAsString() : "";
                switch (o.get("a").getAsString()) {
                    case "toggle", "power" -> { r.pos = r.posNow(); r.on = !r.on; r.since = System.currentTimeMillis(); }
                    case "next" -> { r.index++; r.seekTo(0); }
                    case "prev" -> { r.index = Math.max(0, r.index - 1); r.seekTo(0); }
                    case "seek" -> r.seekTo(Long.parseLong(v));
                    case "station" -> { r.station = v; r.src = "station"; r.index = v.equals("st2") ? 1 : 0; r.seekTo(0); }
                    case "shuffle" -> r.shuffle = !r.shuffle;
                    case "repeat" -> r.repeat = r.repeat.equals("off") ? "all" : "off";
                    default -> { }
                }
                state();
            }
            case "hp" -> hpStream(r);
            case "music" -> {
                JsonObject m = msg("music");
                for (String src : new String[]{"yandex", "soundcloud", "link", "cast"}) {
                    JsonObject a = new JsonObject();
                    a.addProperty("allowed", true);
                    a.addProperty("ready", true);
                    a.addProperty("linked", true);
                    m.add(src, a);
                }
                send(m);
            }
            case "find", "likes" -> {
                String src = o.has("src") ? o.get("src").getAsString() : "yandex";
                lastResults = t.equals("likes") ? catalogue.tracks.subList(0, 1) : catalogue.search(o.get("q").getAsString());
                JsonObject res = msg("results");
                res.addProperty("src", src);
                res.addProperty("kind", "tracks");
                JsonArray items = new JsonArray();
                for (Catalogue.Track tr : lastResults) {
                    JsonObject i = new JsonObject();
                    i.addProperty("title", tr.title);
                    i.addProperty("artist", tr.artist);
                    i.addProperty("dur", tr.durationMs);
                    items.add(i);
                }
                res.add("items", items);
                send(res);
            }
            case "pick" -> {
                int i = o.get("i").getAsInt();
                if (r == null || !r.mine || i < 0 || i >= lastResults.size()) return;
                r.index = catalogue.tracks.indexOf(lastResults.get(i));
                r.src = o.get("src").getAsString();
                r.castTitle = null;
                r.seekTo(0);
                state();
            }
            case "link" -> {
                if (r == null || !r.mine) return;
                r.src = "link";
                r.castTitle = o.get("url").getAsString();
                r.seekTo(0);
                state();
            }
            case "castStart" -> {
                if (r == null || !r.mine) return;
                r.src = "local";
                r.castTitle = o.get("title").getAsString();
                r.seekTo(0);
                state();
            }
            case "castEnd" -> {
                if (r != null && r.src.equals("local")) { r.src = "station"; r.castTitle = null; state(); }
            }
            default -> { }
        }
    }

    /** One cast packet: radio UUID, frame count, then (2-byte length, Opus frame) per frame. */
    private void cast(byte[] b) {
        int frames = b[16] & 0xFF;
        short[] pcm = new short[960 * 2 * 6];
        int at = 17;
        try {
            for (int i = 0; i < frames; i++) {
                int len = (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
                castSamples += opus.decode(b, at + 2, len, pcm, 0, 960 * 6, false);
                castFrames++;
                at += 2 + len;
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad cast frame", e);
        }
    }

    @Override
    public void close() {
        clock.shutdownNow();
    }
}
