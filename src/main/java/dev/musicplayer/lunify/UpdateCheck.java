package dev.musicplayer.lunify;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.musicplayer.MusicPlayerMod;
import dev.musicplayer.util.T;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Checks for a newer mod build. The project's own version endpoint is asked first; Modrinth is
 * only a fallback.
 *
 * <p>One background fetch at startup; if a newer version exists we stash it and announce it once
 * the player reaches a world. The chat line ends with a clickable link to the project page.
 */
public final class UpdateCheck {
    private UpdateCheck() {}

    /** Primary source: the project's own version endpoint. */
    private static final String SITE_JSON = "https://music-site.example/music/version.json";
    /** Fallback only, used if the primary can't be reached. */
    private static final String MODRINTH =
            "https://api.modrinth.com/v2/project/lunifymusic/version?loaders=%5B%22fabric%22%5D&game_versions=%5B%2226.2%22%5D";
    /** The page the update message links to. */
    public static final String PAGE = "https://music-site.example/music";

    private static volatile String latest;       // set if a newer version exists
    private static boolean announced;

    /** The version this build ships. */
    public static String current() {
        return FabricLoader.getInstance().getModContainer("lunifymusic")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("0");
    }

    /** Kicks off the background check; announcement happens later, in {@link #tick}. */
    public static void start() {
        Thread t = new Thread(() -> {
            String v = fromSite();
            if (v == null) v = fromModrinth();          // primary unreachable -> fallback
            if (v != null && newer(v, current())) {
                latest = v;
                MusicPlayerMod.LOGGER.info("Lunify Music: update available {} -> {}", current(), v);
            }
        }, "lunifymusic-update");
        t.setDaemon(true);
        t.start();
    }

    /** Called each client tick: announces once, after a world has loaded. */
    static void tick() {
        String v = latest;
        Minecraft mc = Minecraft.getInstance();
        if (v == null || announced || mc.player == null) return;
        announced = true;

        // Message: new and current version, then a link to the project page.
        Component link = Component.literal(T.get("update.link"))
                .setStyle(Style.EMPTY.withColor(ChatFormatting.LIGHT_PURPLE).withUnderlined(true)
                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(PAGE))));
        Component msg = Component.literal("☾ ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(T.get("update.available", plain(v), plain(current())))
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal(" ")).append(link);
        mc.gui.chatListener().handleSystemMessage(msg, false);
    }

    /** Primary: {@code { "version": "0.1.1" }}. */
    private static String fromSite() {
        try {
            JsonObject o = JsonParser.parseString(get(SITE_JSON)).getAsJsonObject();
            return o.has("version") ? o.get("version").getAsString() : null;
        } catch (Exception e) { return null; }
    }

    /** Fallback: the first release Modrinth lists for this loader + game version. */
    private static String fromModrinth() {
        try {
            JsonArray arr = JsonParser.parseString(get(MODRINTH)).getAsJsonArray();
            for (JsonElement e : arr) {                // take the first release
                JsonObject o = e.getAsJsonObject();
                if (!"release".equals(o.get("version_type").getAsString())) continue;
                return o.get("version_number").getAsString();
            }
            return null;
        } catch (Exception e) { return null; }
    }

    private static String get(String url) throws Exception {
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                .header("User-Agent", "lunify/LunifyMusic/" + current() + " (music-site.example)")
                .GET().build();
        HttpResponse<String> r = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) throw new IllegalStateException("HTTP " + r.statusCode());
        return r.body();
    }

    /** True if version string {@code a} is strictly newer than {@code b}; compares dot-separated
     *  numeric segments ("0.2.1" > "0.1.3", "1.0" > "0.9.9"). */
    static boolean newer(String a, String b) {
        int[] x = parts(a), y = parts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? x[i] : 0, q = i < y.length ? y[i] : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static int[] parts(String v) {
        v = plain(v);
        String core = v.replaceAll("[^0-9.].*$", "");   // "0.2.1-beta" -> "0.2.1"
        String[] s = core.split("\\.");
        int[] out = new int[s.length];
        for (int i = 0; i < s.length; i++) {
            try { out[i] = Integer.parseInt(s[i]); } catch (NumberFormatException e) { out[i] = 0; }
        }
        return out;
    }

    /** Drops the semver build metadata ("0.2.1+mc26.2" -> "0.2.1") for display and comparison. */
    private static String plain(String v) {
        int plus = v.indexOf('+');
        return plus > 0 ? v.substring(0, plus) : v;
    }
}
