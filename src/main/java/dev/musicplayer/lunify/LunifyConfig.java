package dev.musicplayer.lunify;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.musicplayer.Env;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Client-side Lunify settings, stored in the config directory. */
public final class LunifyConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static LunifyConfig instance;

    public boolean radioMode = false;
    public boolean autoFollow = true;
    /** Extra hosts (domain or address) that count as a Lunify server for radio. */
    public List<String> servers = new ArrayList<>();

    /** Aurora effect. Off by default. */
    public boolean aurora = false;
    public int auroraIntensity = 70;
    public int auroraDistance = 150;

    /** Adapt the field of view to the bass. Off by default. */
    public boolean bassFov = false;

    public boolean zoneMusic = true;
    public int zoneVolume = 70;
    public boolean zoneMuteVanilla = true;
    public boolean eqShare = true;
    public boolean playButton = true;

    public float hpVolume = 0.8f;

    public static LunifyConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    private static Path path() {
        return Env.configDir().resolve("lunifymusic-radio.json");
    }

    private static LunifyConfig load() {
        LunifyConfig c = null;
        try {
            Path p = path();
            if (Files.exists(p)) {
                c = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), LunifyConfig.class);
            }
        } catch (Exception ignored) {}
        if (c == null) c = new LunifyConfig();
        // Clamp values read from the file to sane ranges and never hand back a null list.
        c.auroraIntensity = Math.max(10, Math.min(100, c.auroraIntensity));
        c.auroraDistance = Math.max(40, Math.min(250, c.auroraDistance));
        c.zoneVolume = Math.max(0, Math.min(100, c.zoneVolume));
        if (c.servers == null) c.servers = new ArrayList<>();
        c.hpVolume = Math.max(0f, Math.min(1f, c.hpVolume));
        return c;
    }

    public void save() {
        try {
            Path p = path();
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }
}
