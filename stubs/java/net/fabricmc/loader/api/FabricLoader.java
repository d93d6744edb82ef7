package net.fabricmc.loader.api;

// Stand-in for Fabric Loader FabricLoader (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** The loader: the game and config folders, and the mod found in {@code fabric.mod.json} on the class path. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(".").toAbsolutePath().normalize();
    private Path configDir;

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return configDir != null ? configDir : gameDir.resolve("config"); }
    public void setGameDir(Path dir) { gameDir = dir; }
    public void setConfigDir(Path dir) { configDir = dir; }

    /** The parsed {@code fabric.mod.json}, or null. */
    public JsonObject modJson() {
        try (InputStream in = FabricLoader.class.getResourceAsStream("/fabric.mod.json")) {
            return in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    public Optional<ModContainer> getModContainer(String id) {
        JsonObject o = modJson();
        if (o == null || !id.equals(o.get("id").getAsString())) return Optional.empty();
        String version = o.get("version").getAsString();
        ModMetadata meta = new ModMetadata() {
            @Override public String getId() { return id; }
            @Override public Version getVersion() { return () -> version; }
        };
        return Optional.of(() -> meta);
    }
}
