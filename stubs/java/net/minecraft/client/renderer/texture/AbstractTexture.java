package net.minecraft.client.renderer.texture;

// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (Minecraft/Fabric are not available here): only the members the mod calls, plain.
public abstract class AbstractTexture implements AutoCloseable {
    @Override public void close() { }
}
