package net.minecraft.client.renderer.texture;

// Stand-in for net.minecraft.client.renderer.texture.TextureManager (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Registered textures by id. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public synchronized void register(Identifier id, AbstractTexture t) {
        AbstractTexture old = textures.put(id, t);
        if (old != null && old != t) old.close();
    }

    public synchronized void release(Identifier id) {
        AbstractTexture t = textures.remove(id);
        if (t != null) t.close();
    }

    public synchronized AbstractTexture getTexture(Identifier id) { return textures.get(id); }
}
