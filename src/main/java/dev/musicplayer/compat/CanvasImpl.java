/*
 * Adapts drawing calls from the version-independent Canvas onto a GuiGraphicsExtractor. Colours go
 * through the inherited faded or fadedText helpers first, and most draws are skipped once that
 * leaves nothing visible. The matrix methods act on the extractor's pose stack, so callers must
 * pair pushMatrix with popMatrix.
 */
package dev.musicplayer.compat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;

/** The {@link Canvas} backed by the real, version-specific {@link GuiGraphicsExtractor}. */
public final class CanvasImpl extends Canvas {
    final GuiGraphicsExtractor ctx;
    public CanvasImpl(GuiGraphicsExtractor ctx) { this.ctx = ctx; }

    @Override public int screenWidth() { return ctx.guiWidth(); }
    @Override public int screenHeight() { return ctx.guiHeight(); }

    @Override public void fill(int x1, int y1, int x2, int y2, int argb) {
        int c = faded(argb);
        // When opacity is below 1 and the faded colour's alpha byte is zero, the fill is skipped.
        if (opacity < 1f && (c >>> 24) == 0) return;
        ctx.fill(x1, y1, x2, y2, c);
    }

    @Override public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        int c = fadedText(argb);
        // Text compares the whole faded value to zero, not only its alpha byte.
        if (opacity < 1f && c == 0) return;
        ctx.text(font, text, x, y, c, shadow);
    }

    @Override public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
        int c = fadedText(argb);
        if (opacity < 1f && c == 0) return;
        ctx.text(font, text, x, y, c);
    }

    @Override public void texture(Tex texture, int x, int y, int w, int h, int textureSize, float alpha) {
        // Alpha is scaled by opacity and clamped to 0..255; for example 0.5 × 0.5 × 255 = 63.75
        // rounds to 64.
        int a = Math.max(0, Math.min(255, Math.round(alpha * opacity * 255f)));
        int tint = (a << 24) | 0x00FFFFFF;
        // The whole texture is drawn from UV 0,0 with a white tint, so only the alpha changes.
        ctx.blit(RenderPipelines.GUI_TEXTURED, texture.id, x, y, 0f, 0f, w, h, textureSize, textureSize, textureSize, textureSize, tint);
    }

    @Override public void blit(Tex texture, int x, int y, int w, int h, int u, int v, int uw, int vh, int textureSize, int argb) {
        int c = faded(argb);
        // Unlike fill, this skip applies even at full opacity.
        if ((c >>> 24) == 0) return; // fully transparent
        ctx.blit(RenderPipelines.GUI_TEXTURED, texture.id, x, y, u, v, w, h, uw, vh, textureSize, textureSize, c);
    }

    @Override public void pushMatrix() { ctx.pose().pushMatrix(); }

    @Override public void translate(float x, float y) { ctx.pose().translate(x, y); }

    @Override public void scale(float sx, float sy) { ctx.pose().scale(sx, sy); }

    @Override public void rotate(float radians) { ctx.pose().rotate(radians); }

    @Override public void popMatrix() { ctx.pose().popMatrix(); }

    @Override public void transform(float m00, float m01, float m10, float m11, float tx, float ty) {
        // The 2x2 part plus translation is multiplied onto the current pose, so it adds to earlier
        // transforms rather than replacing them.
        ctx.pose().mul(new Matrix3x2f(m00, m01, m10, m11, tx, ty));
    }

    @Override public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        int c = fadedText(argb);
        if (opacity < 1f && c == 0) return;
        ctx.text(font, text, x, y, c, shadow);
    }
}
