package net.minecraft.client.renderer;

// Stand-in for net.minecraft.client.renderer.SubmitNodeCollector (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

/** Collects what the world renderer draws this frame. */
public interface SubmitNodeCollector {
    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow,
                    Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor);
}
