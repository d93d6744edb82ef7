package net.minecraft.client;

// Stand-in for net.minecraft.client.Screenshot (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/** Saves the last drawn frame as {@code screenshots/<date>.png} in the game directory. */
public final class Screenshot {
    private Screenshot() {}

    public static File grab(Minecraft mc, boolean unused) {
        if (mc.lastFrame() == null) return null;
        File dir = new File(mc.gameDirectory, "screenshots");
        File out = new File(dir, new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png");
        try {
            dir.mkdirs();
            ImageIO.write(mc.lastFrame(), "png", out);
            System.out.println("[screenshot] " + out);
            return out;
        } catch (IOException e) {
            return null;
        }
    }
}
