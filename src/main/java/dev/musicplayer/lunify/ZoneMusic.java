package dev.musicplayer.lunify;

import com.google.gson.JsonObject;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.controller.PlayerController;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Plays a zone's music while we are in it, fades it in and out on entry, exit and zone changes,
 * ducks it while our own player or a radio is audible, and can mute the vanilla music over it.
 */
public final class ZoneMusic {
    private ZoneMusic() {}

    private record Zone(String id, String name, String url, boolean live, float volume, String title) {}

    private static volatile Zone zone;      // the zone we are in, if any
    private static volatile Zone pending;   // a new zone announced while the current one fades out
    private static float fade;              // 0..1 master fade, for smooth on/off transitions
    private static float duck = 1f;         // smoothed down-duck while our own player or a radio plays
    private static boolean stopping;        // we were told to leave, waiting out the fade

    /** Applies a zone packet from the host: a new identity switches, an empty one leaves. */
    static void onPacket(JsonObject j) {
        String id = str(j, "id");
        if (id.isEmpty()) {                 // outside every zone
            leave(false);
            return;
        }
        // Volume is clamped to 0..1 and defaults to .25. Live defaults to true when absent.
        float vol = j.has("vol") ? Math.max(0f, Math.min(1f, j.get("vol").getAsFloat())) : .25f;
        Zone z = new Zone(id, str(j, "name"), str(j, "url"),
            !j.has("live") || j.get("live").getAsBoolean(), vol, str(j, "title"));

        Zone cur = zone;
        // Only the same id with the same url counts as the same zone; a changed url is switched to
        // like a new zone.
        if (cur != null && cur.id().equals(z.id()) && cur.url().equals(z.url())) {
            zone = z;                                 // same zone: keep it playing undisturbed
            pending = null;                           // back in it while it faded out: stay
            stopping = false;
            return;
        }
        // At .02 or below the current music is treated as silent, so the new zone starts at once.
        if (cur == null || fade <= .02f) begin(z);
        else { pending = z; stopping = true; }        // fade the current one out first
    }

    /** We left the zone. With {@code home} the music stops at once; otherwise it fades out. */
    static void leave(boolean home) {
        // Leaving cancels any zone queued behind a fade.
        pending = null;
        if (home) {
            zone = null;
            fade = 0f;
            stopping = false;
            Headphones.ZONE.stop();
        } else if (zone != null) {
            stopping = true;
        }
    }

    private static void begin(Zone z) {
        zone = z;
        stopping = false;
        fade = 0f;
        MusicPlayerMod.LOGGER.info("Lunify zone: {} ({})", z.name(), z.url());
        // The zone stays recorded even when music is off or the url is blank, so a later packet
        // with the same id and url is treated as unchanged.
        if (!LunifyConfig.get().zoneMusic || z.url().isBlank()) return;
        // Start silent and fade in.
        Headphones.ZONE.setVolume(0f);
        Headphones.ZONE.start("zone:" + z.id(), z.url(), 0, z.live(), z.url());
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && !z.name().isBlank())
            mc.player.sendOverlayMessage(
                Component.translatable("overtone.radio.zone_enter", z.name(), z.title().isBlank() ? "…" : z.title()));
    }

    /** Per-client tick: keep the music alive, fade, duck, mute vanilla. */
    public static void tick() {
        Zone z = zone;
        if (z == null) return;
        Minecraft mc = Minecraft.getInstance();
        LunifyConfig cfg = LunifyConfig.get();
        if (!cfg.zoneMusic) {
            if (Headphones.ZONE.active()) Headphones.ZONE.stop();
            return;
        }
        // begin resets fade to 0, so a restarted stream fades in again rather than jumping to
        // full.
        if (!Headphones.ZONE.active() && !stopping && !z.url().isBlank()) begin(z);   // keep the loop alive

        // Fade toward full, or toward silent when leaving.
        float target = stopping ? 0f : 1f;
        // Each tick closes 4% of the gap when fading in and 7% when fading out. From full, the
        // fade-out drops below .02 after 54 ticks. From silence, the fade-in passes the .3
        // vanilla-mute threshold after 9 ticks.
        fade += (target - fade) * (target > fade ? 0.04f : 0.07f);
        if (stopping && fade < .02f) {
            // Fully faded out: stop, then start the next zone if one was announced meanwhile.
            Headphones.ZONE.stop();
            Zone next = pending;
            pending = null;
            zone = null;
            stopping = false;
            if (next != null) begin(next);
            return;
        }

        // Duck the zone music while our own player is playing or a radio is audible.
        PlayerController ctl = PlayerController.I;
        var ownPlaying = ctl.current != null && !ctl.idle && ctl.engine().isPlaying();
        var radioOn = Headphones.I.active() || RadioClient.I.nearestAudible() != null;
        float duckTarget = (ownPlaying || radioOn) ? 0.12f : 1f;
        duck += (duckTarget - duck) * 0.05f;
        // For example, a zone volume of .25 with zoneVolume 80 at full fade gives .2. Once duck
        // settles at .12 it gives about .024.
        Headphones.ZONE.setVolume(z.volume() * cfg.zoneVolume / 100f * fade * duck);

        // Silence vanilla music once the zone music is audible.
        if (cfg.zoneMuteVanilla && fade > .3f) {
            var mm = mc.getMusicManager();
            if (mm != null) mm.stopPlaying();
        }
    }

    private static String str(JsonObject j, String k) {
        return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : "";
    }
}
