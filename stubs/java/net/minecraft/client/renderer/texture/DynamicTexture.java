package net.minecraft.client.renderer.texture;

// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** A texture made from an image in memory. */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() { return pixels; }
}
