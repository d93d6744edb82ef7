package net.minecraft.locale;

// Stand-in for net.minecraft.locale.Language (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The UI language: en_us strings read from every {@code assets/<ns>/lang/en_us.json} on the class path. */
public class Language {
    private static Language instance;

    private final Map<String, String> strings;

    private Language(Map<String, String> strings) { this.strings = strings; }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load("musicplayer"));
        return instance;
    }

    private static Map<String, String> load(String namespace) {
        Map<String, String> m = new HashMap<>();
        try (InputStream in = Language.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return m;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) m.put(e.getKey(), e.getValue().getAsString());
        } catch (Exception e) {
            throw new IllegalStateException("bad language file", e);
        }
        return m;
    }

    public boolean has(String key) { return strings.containsKey(key); }

    /** The translation, or the key itself when missing. */
    public String getOrDefault(String key) { return strings.getOrDefault(key, key); }
}
