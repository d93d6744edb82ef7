package dev.musicplayer.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

/**
 * Version-agnostic immediate-mode 2D drawing surface. Screens draw through this instead of
 * a {@code GuiGraphicsExtractor}, so their 2D code is ported once against our own tiny types. The
 * real implementation ({@code CanvasImpl}) forwards to the version-specific {@code ctx.*()} calls.
 */
public abstract class Canvas {
    /**
     * Global draw-opacity applied to the primitives below by scaling alpha. Multiplies with
     * the per-call {@code argb}/{@code alpha}, so translucent colors keep their relative alpha
     * while the whole canvas fades.
     */
    protected float opacity = 1f;

    /** Current draw-opacity, 0..1 (1 = opaque). */
    public float opacity() {
        return opacity;
    }

    /** Set the draw-opacity; clamped to 0..1. Callers must reset it to 1 when done. */
    public void setAlpha(float a) {
        this.opacity = Math.max(0f, Math.min(1f, a));
    }

    /** Multiply an ARGB color's alpha byte by {@link #opacity}. Opaque fast path = no-op. */
    protected final int faded(int argb) {
        if (opacity >= 1f) return argb;
        // Alpha is read unsigned and scaled while RGB is kept, e.g. 0x80FF0000 at opacity 0.5
        // gives 0x40FF0000.
        return (Math.round((argb >>> 24) * opacity) << 24) | (argb & 0xFFFFFF);
    }

    /**
     * {@link #faded} for text colors: an alpha byte below 4 counts as opaque, and a
     * faded alpha below 5 yields 0 so the text is skipped.
     */
    protected final int fadedText(int argb) {
        if (opacity >= 1f) return argb;
        // A color given without an alpha byte, such as 0xFFFFFF, is treated as alpha 255, so at
        // opacity 0.5 it becomes alpha 128.
        int a = (argb >>> 24) < 4 ? 255 : (argb >>> 24);
        a = Math.round(a * opacity);
        // At opacity 0.01, full alpha rounds to 3, so 0 is returned and the text is not drawn.
        return a < 5 ? 0 : (a << 24) | (argb & 0xFFFFFF);
    }

    public abstract int screenWidth();
    public abstract int screenHeight();

    /** Fill an axis-aligned rect with a solid ARGB color. */
    public abstract void fill(int x1, int y1, int x2, int y2, int argb);

    /** Draw a single line of text top-left at ({@code x,y}). */
    public abstract void text(Font font, String text, int x, int y, int argb, boolean shadow);

    /** Draw a formatted text sequence top-left at ({@code x,y}). */
    public abstract void text(Font font, FormattedCharSequence text, int x, int y, int argb);

    /** Draw a whole texture, stretched to {@code w x h} ({@code textureSize} px square). */
    public abstract void texture(Tex texture, int x, int y, int w, int h, int textureSize, float alpha);

    /** Blit a {@code uw x vh} window of texture starting at UV ({@code u,v}) into a {@code w x h} rect. */
    public abstract void blit(Tex texture, int x, int y, int w, int h, int u, int v, int uw, int vh, int textureSize, int argb);

    /** Push a new matrix onto the stack. Pair with {@link #popMatrix()}. */
    public abstract void pushMatrix();

    /** Translate the current matrix by ({@code x,y}). */
    public abstract void translate(float x, float y);

    /** Scale the current matrix by ({@code sx,sy}). */
    public abstract void scale(float sx, float sy);

    /** Rotate the current matrix about Z by {@code radians}. */
    public abstract void rotate(float radians);

    /** Pop the last matrix pushed by {@link #pushMatrix()}. */
    public abstract void popMatrix();

    /**
     * Compose an affine 2D transform (the 3x3 matrix [m00 m01 tx; m10 m11 ty; 0 0 1])
     * into the current matrix. Baseline no-op.
     */
    public void transform(float m00, float m01, float m10, float m11, float tx, float ty) {
    }

    /** {@link #text(Font, FormattedCharSequence, int, int, int)} with a shadow flag.
     *  Baseline ignores the flag and uses the plain draw. */
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        text(font, text, x, y, argb);
    }

    // ---- Convenience built on top of the primitives above. ----

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    public void rect(int x, int y, int w, int h, int argb) {
        // Nothing is drawn for a zero or negative size. Width and height are turned into the
        // corner coordinates that fill expects.
        if (w <= 0 || h <= 0) return;
        fill(x, y, x + w, y + h, argb);
    }

    public void text(String s, int x, int y, int argb, boolean shadow) {
        text(font(), s, x, y, argb, shadow);
    }

    public void text(Font font, String s, int x, int y, int argb) {
        // Text drawn through this overload always has a shadow.
        text(font, s, x, y, argb, true);
    }

    public void push(float scale) {
        pushMatrix();
        // The scale call is skipped at 1, but the push still happens, so pop must always follow.
        if (scale != 1f) scale(scale, scale);
    }

    public void pop() {
        popMatrix();
    }

    public int textWidth(String s) {
        return font().width(s);
    }

    public int lineHeight() {
        return font().lineHeight;
    }

    /** Ellipsize {@code s} with "..." so its rendered width fits {@code maxW}. */
    public String trim(String s, int maxW) {
        if (s == null) return "";
        Font f = font();
        if (f.width(s) <= maxW) return s;
        // Room for the "..." is reserved up front. If maxW cannot even fit it, only "..." is
        // returned.
        int ew = f.width("...");
        StringBuilder sb = new StringBuilder();
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            // Each character is measured on its own, and the widths are summed.
            int cw = f.width(String.valueOf(s.charAt(i)));
            if (w + cw + ew > maxW) break;
            w += cw;
            sb.append(s.charAt(i));
        }
        return sb.append("...").toString();
    }

    /** Word-wrap {@code s} to fit {@code maxW} px, capped to {@code maxLines} lines.
     *  Each returned line is also hard-trimmed to {@code maxW} so a single overlong
     *  word can't overflow. */
    public List<String> wrap(String s, int maxW, int maxLines) {
        List<String> out = new ArrayList<>();
        // Null or blank input gives an empty list.
        if (s == null || s.isBlank()) return out;
        Font f = font();
        StringBuilder cur = new StringBuilder();
        String[] words = s.trim().split("\\s+");
        int i;
        for (i = 0; i < words.length; i++) {
            String test = cur.length() == 0 ? words[i] : cur + " " + words[i];
            if (f.width(test) <= maxW) {
                cur.setLength(0);
                cur.append(test);
            } else {
                if (cur.length() > 0) {
                    out.add(cur.toString()); cur.setLength(0);
                    if (out.size() >= maxLines) break;
                }
                // A word wider than maxW still starts its own line. The trim pass below shortens
                // it.
                cur.append(words[i]);
            }
        }
        boolean truncated = i < words.length;
        // When truncated, the pending partial line is dropped, and the last kept line gets "..."
        // instead.
        if (!truncated && cur.length() > 0 && out.size() < maxLines) out.add(cur.toString());
        for (int k = 0; k < out.size(); k++) {
            String line = out.get(k);
            if (truncated && k == out.size() - 1) line += "...";
            // trim re-ellipsizes any line that the appended "..." or a long word pushed past maxW.
            out.set(k, trim(line, maxW));
        }
        return out;
    }

    /** Whether the player's status bars are shown, i.e. the game mode lets the player be hurt. */
    public static boolean statusBarsVisible() {
        Minecraft mc = Minecraft.getInstance();
        // gameMode is null outside a world, so this returns false there.
        return mc.gameMode != null && mc.gameMode.canHurtPlayer();
    }
}
