package com.mojang.blaze3d.platform;

// Stand-in for Blaze3D Window (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** The game window: its pixel size and the GUI scale (0 in the options means the largest that fits). */
public class Window {
    private int width = 854, height = 480;
    private int guiScale = 2;

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /** The largest scale up to {@code wanted} (0 = no limit) that leaves at least 320x240 GUI pixels. */
    public int calculateScale(int wanted, boolean forceEven) {
        int s = 1;
        while (s != wanted && s < width && s < height && width / (s + 1) >= 320 && height / (s + 1) >= 240) s++;
        return s;
    }

    public int getGuiScale() { return guiScale; }
    public void setGuiScale(int s) { guiScale = Math.max(1, s); }
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
}
