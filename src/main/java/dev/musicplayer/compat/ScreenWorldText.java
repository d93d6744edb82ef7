package dev.musicplayer.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.musicplayer.hud.WorldLyricsRenderer;
import dev.musicplayer.mixin.GameRendererInvoker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Screen-space {@link WorldText}: {@link WorldLyricsRenderer} draws its lyrics through
 * this, each text call is projected with the camera's view-projection (including view
 * bobbing), and the result is drawn on the GUI {@link Canvas}. Per glyph run it projects
 * the origin and the unit steps along x and y to recover the screen-space axes, then
 * draws the text with {@code Canvas.transform}.
 */
public final class ScreenWorldText extends WorldText {
    public static final ScreenWorldText I = new ScreenWorldText();

    /** One projected text draw: origin and the projected x/y unit axes in clip space. */
    private record Glyph(float x0, float y0, float ux, float uy, float vx, float vy,
                         FormattedCharSequence seq, boolean shadow, int argb) {}

    private final Matrix4f viewProj = new Matrix4f();
    private final Matrix4f tmp = new Matrix4f();
    private final Vector4f p = new Vector4f();
    private List<Glyph> building = new ArrayList<>();
    private volatile List<Glyph> frame = List.of();

    private ScreenWorldText() {}

    /** Projects and draws the world lyrics for this frame, when screen-space text is enabled. */
    public static void frame(GuiGraphicsExtractor g) {
        if (!ShaderCompat.screenText()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        try {
            CameraRenderState cam = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
            if (cam == null || cam.projectionMatrix == null || cam.viewRotationMatrix == null) return;
            PoseStack bob = new PoseStack();
            GameRendererInvoker inv = (GameRendererInvoker) mc.gameRenderer;
            inv.lunify$bobHurt(cam, bob);
            if (mc.options.bobView().get()) {
                inv.lunify$bobView(cam, bob);
            }
            I.viewProj.set(cam.projectionMatrix).mul(bob.last().pose()).mul(cam.viewRotationMatrix);
            I.building = new ArrayList<>();
            I.frame = List.of();
            WorldLyricsRenderer.render(new PoseStack(), I);
            I.draw(new CanvasImpl(g));
        } catch (RuntimeException e) {
            I.frame = List.of();
        }
    }

    @Override
    public void text(PoseStack pose, float x, float y, FormattedCharSequence seq, boolean shadow, boolean seeThrough,
            int argb) {
        tmp.set(viewProj).mul(pose.last().pose());
        float[] a = project(x, y);
        float[] u = project(x + 1f, y);
        float[] v = project(x, y + 1f);
        if (a == null || u == null || v == null) return;
        building.add(new Glyph(a[0], a[1], u[0] - a[0], u[1] - a[1], v[0] - a[0], v[1] - a[1], seq, shadow, argb));
    }

    /** Projects a point to normalized device coordinates; {@code null} when behind the camera. */
    private float[] project(float x, float y) {
        p.set(x, y, 0f, 1f);
        tmp.transform(p);
        if (p.w < 0.05f) return null;
        return new float[]{p.x / p.w, p.y / p.w};
    }

    @Override
    public void rotateY(PoseStack pose, float rad) {
        pose.mulPose(new Matrix4f().rotationY(rad));
    }
    @Override
    public void rotateX(PoseStack pose, float rad) {
        pose.mulPose(new Matrix4f().rotationX(rad));
    }
    @Override
    public void rotateZ(PoseStack pose, float rad) {
        pose.mulPose(new Matrix4f().rotationZ(rad));
    }

    @Override
    public void flush() {
        frame = building;
        building = new ArrayList<>();
    }

    public void clear() {
        frame = List.of();
    }

    public void draw(Canvas c) {
        List<Glyph> list = frame;
        if (list.isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        float hw = c.screenWidth() / 2f;
        float hh = c.screenHeight() / 2f;
        for (Glyph g : list) {
            float sx = (g.x0() + 1f) * hw;
            float sy = (1f - g.y0()) * hh;
            float ux = g.ux() * hw;
            float uy = -g.uy() * hh;
            float vx = g.vx() * hw;
            float vy = -g.vy() * hh;
            // Skip runs seen edge-on (degenerate transform).
            float det = ux * vy - uy * vx;
            if (Math.abs(det) < 0.002f) continue;
            c.pushMatrix();
            c.transform(ux, uy, vx, vy, sx, sy);
            c.text(font, g.seq(), 0, 0, g.argb(), g.shadow());
            c.popMatrix();
        }
    }
}
