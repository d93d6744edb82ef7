package com.mojang.blaze3d.platform;

// Stand-in for Blaze3D NativeImage (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** An ARGB image in memory. */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixel(int x, int y) { return pixels[y * width + x]; }
    public void setPixel(int x, int y, int argb) { pixels[y * width + x] = argb; }

    @Override public void close() { }
}
