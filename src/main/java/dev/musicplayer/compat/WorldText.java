package dev.musicplayer.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.FormattedCharSequence;

/**
 * World-space text abstraction.
 */
public abstract class WorldText {

    /**
     * Draws text at the given position in the current pose.
     * {@code seeThrough} selects the see-through display mode.
     */
    public abstract void text(PoseStack pose, float centerX, float centerY,
                              FormattedCharSequence seq, boolean shadow,
                              boolean seeThrough, int argb);

    /**
     * Applies a rotation about the local Y axis.
     */
    public abstract void rotateY(PoseStack pose, float radians);

    public abstract void rotateZ(PoseStack pose, float radians);

    /**
     * Applies a rotation about the local X axis. No-op by default.
     */
    public void rotateX(PoseStack pose, float radians) {
    }

    /**
     * Draws a solid-colored quad. No-op by default.
     */
    public void quad(PoseStack pose, float w, float h, int argb) {
    }

    /**
     * Flushes pending draws. No-op by default.
     */
    public void flush() {
    }
}
