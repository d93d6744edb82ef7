/*
 * Turns an ARGB pixel array into a texture registered under the mod's namespace, and frees it
 * again later. upload copies pixels into a NativeImage, wraps it in a DynamicTexture, registers it
 * by name and returns a Tex carrying that id; release passes the same id back to the texture
 * manager.
 */
package dev.musicplayer.compat;

import com.mojang.blaze3d.platform.NativeImage;

import dev.musicplayer.MusicPlayerMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class Textures {

    private Textures() {
    }

    /**
     * Uploads a square ARGB cover art as a texture; returns null on failure.
     */
    public static Tex upload(String name, int[] argb, int size) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return null;

        try {
            NativeImage image = new NativeImage(size, size, false);

            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Pixels are read row by row, so with size 4 pixel (1,2) comes from index 9;
                    // an array shorter than size*size throws, which is caught and yields null.
                    image.setPixel(x, y, argb[y * size + x]);
                }
            }

            DynamicTexture texture = new DynamicTexture(() -> name, image);
            Identifier id = Identifier.fromNamespaceAndPath(MusicPlayerMod.MOD_ID, name);
            mc.getTextureManager().register(id, texture);

            return new Tex(id);

        } catch (Exception e) {
            MusicPlayerMod.LOGGER.warn("Failed to upload cover art as a texture", e);
            return null;
        }
    }

    public static void release(Tex tex) {
        Minecraft mc = Minecraft.getInstance();
        // A null Tex is ignored.
        if (mc != null && tex != null) mc.getTextureManager().release(tex.id);
    }
}
