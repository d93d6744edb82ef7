/*
 * Implements the WorldText drawing operations on a SubmitNodeCollector. Both text and solid quads
 * are submitted as text nodes at full-bright light. A quad is drawn as a single space glyph whose
 * background color is the fill. Each rotation multiplies a fresh rotation matrix into the caller's
 * pose.
 */
package dev.musicplayer.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public final class WorldTextImpl extends WorldText {

    /**
     * Full-bright packed light.
     */
    private static final int LIGHT = 0x00F000F0;

    private final SubmitNodeCollector out;

    public WorldTextImpl(SubmitNodeCollector out) {
        this.out = out;
    }

    @Override
    public void text(PoseStack pose, float centerX, float centerY,
                     FormattedCharSequence seq, boolean shadow,
                     boolean seeThrough, int argb) {

        // See-through mode draws the text through blocks in front of it; normal mode is depth
        // tested.
        Font.DisplayMode mode = seeThrough
                ? Font.DisplayMode.SEE_THROUGH
                : Font.DisplayMode.NORMAL;

        // argb goes in the glyph color slot, with 0 in the next slot; quad below swaps these
        // roles, passing 0 as glyph color and argb as the background.
        out.submitText(pose, centerX, centerY, seq, shadow, mode,
                LIGHT, argb, 0, 0);
    }

    private static final FormattedCharSequence SPACE =
            FormattedCharSequence.forward(" ", Style.EMPTY);

    @Override
    public void quad(PoseStack pose, float w, float h, int argb) {
        // The fill is the background of a single space glyph;
        // the scale maps its 6x10 cell onto w x h.
        pose.pushPose();
        // For example, w = 30 and h = 20 give a scale of 5 by 2, so the 6 by 10 cell covers 30 by
        // 20.
        pose.scale(w / 6.0f, h / 10.0f, 1.0f);

        out.submitText(pose, 1.0f, 1.0f, SPACE,
                false, Font.DisplayMode.NORMAL, LIGHT, 0, argb, 0);

        // Popping restores the caller's pose, so the scale never leaks into later draws.
        pose.popPose();
    }

    @Override
    public void rotateY(PoseStack pose, float radians) {
        // rotationY builds a pure rotation and mulPose appends it, so it turns about the pose's
        // current local Y axis.
        pose.mulPose(new Matrix4f().rotationY(radians));
    }

    @Override
    public void rotateX(PoseStack pose, float radians) {
        pose.mulPose(new Matrix4f().rotationX(radians));
    }

    @Override
    public void rotateZ(PoseStack pose, float radians) {
        pose.mulPose(new Matrix4f().rotationZ(radians));
    }
}
