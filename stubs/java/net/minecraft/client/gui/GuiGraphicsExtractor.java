package net.minecraft.client.gui;

// Stand-in for net.minecraft.client.gui.GuiGraphicsExtractor (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Draws one GUI frame into a {@link BufferedImage}: fills, fixed-width text and texture blits,
 * through a 2D pose stack, at a whole-number GUI scale. Keeps the text it drew, in order.
 */
public class GuiGraphicsExtractor {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);

    private final BufferedImage image;
    private final Graphics2D g;
    private final int scale;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final List<String> drawnText = new ArrayList<>();

    public GuiGraphicsExtractor(BufferedImage image, int scale) {
        this.image = image;
        this.scale = Math.max(1, scale);
        this.g = image.createGraphics();
        g.setFont(AWT_FONT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public int guiWidth() { return image.getWidth() / scale; }
    public int guiHeight() { return image.getHeight() / scale; }
    public Matrix3x2fStack pose() { return pose; }
    public BufferedImage image() { return image; }

    /** Every string drawn so far in this frame. */
    public List<String> drawnText() { return drawnText; }

    private void apply() {
        AffineTransform t = AffineTransform.getScaleInstance(scale, scale);
        t.concatenate(new AffineTransform(pose.m00, pose.m01, pose.m10, pose.m11, pose.m20, pose.m21));
        g.setTransform(t);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        if ((argb >>> 24) == 0) return;
        apply();
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text == null || text.isEmpty() || (argb >>> 24) == 0) return;
        drawnText.add(text);
        apply();
        if (shadow) glyphs(text, x + 1, y + 1, (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2));
        glyphs(text, x, y, argb);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        text(font, text.text(), x, y, argb, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
        text(font, text.text(), x, y, argb, true);
    }

    private void glyphs(String s, int x, int y, int argb) {
        g.setColor(new Color(argb, true));
        int i = 0;
        for (int off = 0; off < s.length(); off = s.offsetByCodePoints(off, 1), i++) {
            g.drawString(new String(Character.toChars(s.codePointAt(off))), x + i * Font.CHAR_WIDTH, y + 7);
        }
    }

    /** Draws the {@code uw x vh} region at (u, v) of a {@code texW x texH} texture into {@code w x h}. */
    public void blit(RenderPipeline pipeline, Identifier id, int x, int y, float u, float v, int w, int h,
                     int uw, int vh, int texW, int texH, int tint) {
        AbstractTexture t = Minecraft.getInstance().getTextureManager().getTexture(id);
        if (!(t instanceof DynamicTexture d) || (tint >>> 24) == 0) return;
        var px = d.getPixels();
        BufferedImage src = new BufferedImage(px.getWidth(), px.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int yy = 0; yy < px.getHeight(); yy++)
            for (int xx = 0; xx < px.getWidth(); xx++) {
                // The texture's colour times the tint's, channel by channel (alpha too).
                int c = px.getPixel(xx, yy), m = 0;
                for (int sh = 0; sh < 32; sh += 8) m |= ((c >>> sh & 255) * (tint >>> sh & 255) / 255) << sh;
                src.setRGB(xx, yy, m);
            }
        float sx = px.getWidth() / (float) texW, sy = px.getHeight() / (float) texH;
        apply();
        g.drawImage(src, x, y, x + w, y + h, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + uw) * sx), Math.round((v + vh) * sy), null);
    }

    public void pose(Matrix3x2f m) { pose.set(m); }
}
