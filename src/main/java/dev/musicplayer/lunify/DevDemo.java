/*
 * Drives two client-side timelines from system properties: testTick runs scripted in-world actions
 * (chat commands, screenshots, a fixed aurora camera pose, a timed quit and a one-time server
 * hop), while tick runs an optional audio replay check and, in demo mode, pushes fabricated
 * welcome, state, music and results JSON packets into RadioClient.I before opening RadioScreen,
 * screenshotting and stopping. Both keep progress in static tick counters, so every delay assumes
 * one call per client tick and converts seconds to ticks by multiplying by 20. Most flags are read
 * once at class load; the replay file path and the F1 flag are read on each tick.
 */
package dev.musicplayer.lunify;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.compat.Game;
import dev.musicplayer.ui.RadioScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** Client-side demo and test harness, driven by system properties. With
 *  -Dlunify.demo=true it feeds fake radio state into RadioClient so screens can
 *  be checked without a backend, and optionally auto-screenshots. */
final class DevDemo {

    /**
     * Boolean.getBoolean is true only when the property's value equals "true" ignoring case; a
     * missing or any other value turns the feature off.
     */
    static final boolean ENABLED = Boolean.getBoolean("lunify.demo");
    private static final boolean SHOT = Boolean.getBoolean("lunify.demo.shot");
    private static final boolean MUSIC = Boolean.getBoolean("lunify.demo.music");
    private static final boolean WORLD = Boolean.getBoolean("lunify.demo.world");
    /**
     * Counts demo ticks only after a screen or level exists, and every demo timing compares
     * against it.
     */
    private static int ticks;

    private DevDemo() {}

    // ===== Test harness driven by lunify.test.* properties =====
    private static final String HOP = System.getProperty("lunify.test.hop", "");
    /**
     * Given in seconds, so the default of 40 means 800 connected ticks before the hop starts.
     */
    private static final int HOP_AFTER = Integer.getInteger("lunify.test.hopAfter", 40);
    private static final int QUIT_AFTER = Integer.getInteger("lunify.test.quitAfter", 0);
    /**
     * inWorld counts connected ticks in stage 0, alive counts every call that passes the early
     * return, and hopStage moves 0 (waiting) to 1 (disconnected, waiting for the connection to
     * clear) to 2 (reconnect issued), after which neither branch matches again.
     */
    private static int inWorld, hopStage, alive;
    static final boolean AURORA_TEST = Boolean.getBoolean("lunify.test.aurora");
    private static final int SHOT_AFTER = Integer.getInteger("lunify.test.shotAfter", 0);
    private static int worldTicks;
    /**
     * The pipe is escaped because split takes a regex; an empty property yields zero commands
     * instead of the single empty string that splitting "" would give.
     */
    private static final String[] CMDS = System.getProperty("lunify.test.cmds", "").isEmpty()
            ? new String[0] : System.getProperty("lunify.test.cmds").split("\\|");
    private static int replayAudioTicks;

    static void testTick() {
        // With no test property set this returns before touching any counter, so the harness costs
        // nothing in normal play.
        if (HOP.isEmpty() && QUIT_AFTER <= 0 && SHOT_AFTER <= 0 && CMDS.length == 0 && !AURORA_TEST) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            worldTicks++;
            // Command i is sent at world tick 200 + 60i and a screenshot follows 40 ticks later,
            // e.g. the second command goes out at 260 and is captured at 300, before the next
            // command at 320.
            for (int i = 0; i < CMDS.length; i++) {
                if (worldTicks == 200 + i * 60) mc.player.connection.sendCommand(CMDS[i]);
                if (worldTicks == 240 + i * 60) Screenshot.grab(mc, false);
            }
            // Aurora visual test: face north, look up at the sky, enable effect.
            if (AURORA_TEST) {
                // Reapplied on every in-world tick, so the config flag and the camera angles
                // override any player input for the whole run.
                LunifyConfig.get().aurora = true;
                mc.player.setYRot(180f);
                mc.player.setXRot(-28f);
            }
            // Seconds become world ticks, e.g. 30 fires the shot at world tick 600.
            if (SHOT_AFTER > 0 && worldTicks == SHOT_AFTER * 20) Screenshot.grab(mc, false);
        }
        // alive also counts ticks outside a world, so a value of 10 stops the client on the 201st
        // call regardless of connection state.
        if (QUIT_AFTER > 0 && ++alive > QUIT_AFTER * 20) { mc.stop(); return; }
        if (HOP.isEmpty()) return;
        // The hop is split over ticks: stage 1 waits until getConnection() is null before starting
        // the new connection.
        if (hopStage == 0 && mc.getConnection() != null) {
            if (++inWorld > HOP_AFTER * 20) {
                hopStage = 1;
                MusicPlayerMod.LOGGER.info("Lunify test: hopping to {}", HOP);
                mc.disconnect(new TitleScreen(), false);
            }
        } else if (hopStage == 1 && mc.getConnection() == null) {
            hopStage = 2;
            // ServerAddress.parseString reads host and optional port from HOP, and the same string
            // is stored as the ServerData address.
            ConnectScreen.startConnecting(
                    new TitleScreen(), mc,
                    ServerAddress.parseString(HOP),
                    new ServerData("hop", HOP, ServerData.Type.OTHER),
                    false, null);
        }
    }

    static void tick() {
        // Audio test: once in a world, play the file named by lunify.test.replayAudio
        // through ReplayAudio, then log its state.
        String ra = System.getProperty("lunify.test.replayAudio", "");
        // The counter advances only while the path is set and a level is loaded, because &&
        // short-circuits, so playback starts once, on the 100th such tick.
        if (!ra.isEmpty() && Minecraft.getInstance().level != null && ++replayAudioTicks == 100) {
            try {
                // A missing file or a playback failure is logged rather than thrown, so the rest
                // of tick still runs.
                byte[] mp3 = Files.readAllBytes(Path.of(ra));
                ReplayAudio.playTrack(mp3, 1000L, 1.0f);
            } catch (Exception e) { MusicPlayerMod.LOGGER.warn("replay audio test", e); }
        }
        // Logged 160 ticks after playback began, giving the player time to advance the position.
        if (replayAudioTicks == 260) MusicPlayerMod.LOGGER.info(
                "Replay audio test: active={} pos={}ms", ReplayAudio.active(), ReplayAudio.positionMs());
        if (!ENABLED) return;
        Minecraft mc = Minecraft.getInstance();
        // Holding ticks at zero until a screen or level exists keeps the 20, 40 and 60 tick marks
        // from elapsing during startup.
        if (Game.screen() == null && mc.level == null) return;
        ticks++;
        // Feed a fake welcome; in world mode, repeat until the client counts as connected.
        if (ticks == 20 || (WORLD && ticks % 20 == 0 && !RadioClient.I.connected)) {
            RadioClient.I.onPacket(welcome());
        }
        // A fresh state packet every 20 ticks lets the playback position advance on screen.
        if (ticks >= 20 && ticks % 20 == 0) RadioClient.I.onPacket(state());
        // Fake music-service status and a likes list.
        if (ticks == 40 && MUSIC) {
            RadioClient.I.onPacket(music());
            RadioClient.I.onPacket(results());
        }
        // Outside world mode, open the controller so it can be inspected / screenshotted.
        if (ticks == 60 && !WORLD) {
            Game.open(new RadioScreen(Game.screen(), MUSIC,
                    MUSIC ? "yandex" : "station"));
        }
        // Optionally hide the HUD (as F1 would) shortly before the shot.
        if (WORLD && Boolean.getBoolean("lunify.demo.f1") && ticks == 560) {
            mc.gui.hud.toggle();
        }
        // Without world mode the shot lands at tick 160 and the client stops 40 ticks later at
        // 200; in world mode these become 600 and 640.
        if (SHOT && ticks == (WORLD ? 600 : 160)) Screenshot.grab(mc, false);
        if (SHOT && ticks == (WORLD ? 640 : 200)) mc.stop();
    }

    /**
     * Builds a welcome packet listing seven stations as id and display-name pairs.
     */
    private static JsonObject welcome() {
        JsonObject o = new JsonObject();
        o.addProperty("t", "welcome");
        o.addProperty("server", "Lunify");
        JsonArray st = new JsonArray();
        String[][] names = {
                {"europa", "Европа Плюс"}, {"lofi", "Lo-Fi Moon"},
                {"rock", "Ночной рок"}, {"jazz", "Лунный джаз"},
                {"phonk", "Phonk FM"}, {"chill", "Chillout"},
                {"retro", "Ретро FM"}};
        for (String[] n : names) {
            JsonObject s = new JsonObject();
            s.addProperty("id", n[0]);
            s.addProperty("name", n[1]);
            st.add(s);
        }
        o.add("stations", st);
        return o;
    }

    private static JsonObject state() {
        JsonObject o = new JsonObject();
        o.addProperty("t", "state");

        JsonArray list = new JsonArray();
        // Each tick counts as 50 ms; the long multiply avoids int overflow, and the result cycles
        // through 40,000 to 239,999 ms, e.g. tick 100 gives 5,000 + 40,000 = 45,000.
        long pos = (ticks * 50L) % 200_000 + 40_000;
        // My own radio — playing from Yandex Music, full controls.
        list.add(radio("11111111-1111-1111-1111-111111111111", "Радио",
                "Jack", true, true, 4.2, true, true,
                "yandex", "yandex:1", "Яндекс Музыка",
                "Опять метель", "Сплин", 212_000L, pos, false));
        // My own radio, playing nothing.
        list.add(radio("22222222-2222-2222-2222-222222222222", "Радио-питомец",
                "Jack", true, true, -1.0, false, false,
                "none", "none", "", "", "", 0L, 0L, false));
        // Somebody nearby.
        list.add(radio("33333333-3333-3333-3333-333333333333", "Ретро-приёмник",
                "Mira", false, false, 18.5, true, true,
                "station", "lofi", "Lo-Fi Moon", "Night Drive", "Kavinsky",
                0L, 0L, true));
        // Far away — playing but out of earshot.
        list.add(radio("44444444-4444-4444-4444-444444444444", "Радио",
                "Steve", false, false, 61.0, false, true,
                "soundcloud", "soundcloud:1", "SoundCloud",
                "Midnight City", "M83", 243_000L, 100_000L, false));
        o.add("radios", list);
        // hp names the first radio's id.
        o.addProperty("hp", "11111111-1111-1111-1111-111111111111");
        return o;
    }

    /**
     * Builds one radio entry; seek, skip, hpOk and canLike are derived from on, live and src, e.g.
     * the live station radio gets seek false, skip false, hpOk true and canLike false, while
     * shuffle, repeat and liked are the same for every entry.
     */
    private static JsonObject radio(String id, String name, String owner,
            boolean mine, boolean ctl, double dist, boolean hear, boolean on,
            String src, String station, String stationName, String title,
            String artist, long dur, long pos, boolean live) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("name", name);
        r.addProperty("owner", owner);
        r.addProperty("mine", mine);
        r.addProperty("ctl", ctl);
        r.addProperty("dist", dist);
        r.addProperty("hear", hear);
        r.addProperty("on", on);
        r.addProperty("src", src);
        r.addProperty("station", station);
        r.addProperty("stationName", stationName);
        r.addProperty("title", title);
        r.addProperty("artist", artist);
        r.addProperty("dur", dur);
        r.addProperty("pos", pos);
        r.addProperty("live", live);
        r.addProperty("seek", on && !live);
        r.addProperty("skip", src.equals("yandex") || src.equals("soundcloud"));
        r.addProperty("shuffle", true);
        r.addProperty("repeat", "all");
        r.addProperty("hpOk", on && !src.equals("soundcloud"));
        // Liking is only offered for playing Yandex radios.
        r.addProperty("canLike", on && src.equals("yandex"));
        r.addProperty("liked", true);
        return r;
    }

    private static JsonObject music() {
        JsonObject o = new JsonObject();
        o.addProperty("t", "music");
        JsonObject yx = new JsonObject();
        yx.addProperty("allowed", true);
        yx.addProperty("ready", true);
        yx.addProperty("linked", true); // demo: account linked
        o.add("yandex", yx);
        // Demo: SoundCloud and account linking available.
        JsonObject on = new JsonObject();
        on.addProperty("allowed", true);
        o.add("soundcloud", on);
        o.add("link", on);
        return o;
    }

    private static JsonObject results() {
        JsonObject o = new JsonObject();
        o.addProperty("t", "results");
        o.addProperty("src", "yandex");
        o.addProperty("kind", "likes");
        JsonArray items = new JsonArray();
        String[][] t = {
                {"Опять метель", "Сплин"}, {"Звезда по имени Солнце", "Кино"},
                {"Луна", "Земфира"}, {"Night Drive", "Kavinsky"},
                {"Midnight City", "M83"}, {"Лунная соната", "Бетховен"},
                {"Танцы", "Земфира"}, {"Moon", "Björk"}};
        for (String[] x : t) {
            JsonObject i = new JsonObject();
            i.addProperty("title", x[0]);
            i.addProperty("artist", x[1]);
            // Duration grows with title length in UTF-16 chars, e.g. the four-letter "Луна" gives
            // 180,000 + 4 × 3,000 = 192,000 ms.
            i.addProperty("dur", 180_000 + x[0].length() * 3000);
            items.add(i);
        }
        o.add("items", items);
        return o;
    }
}
