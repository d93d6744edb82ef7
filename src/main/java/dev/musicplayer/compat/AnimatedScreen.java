package dev.musicplayer.compat;

import dev.musicplayer.config.PlayerConfig;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A {@link Screen} that runs the player's window animation on open AND on
 * close. A screen implements {@link #draw} and defers its screen switch via
 * {@link #closeAnimated}; {@link #isClosing} tells it a close-fade is running.
 */
public abstract class AnimatedScreen extends Screen {
    private static final float OPEN_NS = 340_000_000f;
    private static final float CLOSE_NS = 220_000_000f;

    private long shownAt;
    private long closeAt;
    private Runnable afterClose;

    protected AnimatedScreen(Component title) {
        super(title);
    }

    /** Draw the screen body; the base applies the open/close transform around it. */
    protected abstract void draw(Canvas c, int mx, int my, float partialTick);

    /** Whether to run the window animation. Override to {@code true} to enable it. */
    protected boolean animated() {
        return false;
    }

    /** Animate the backdrop with the window. Default: draws nothing. */
    protected void backdrop(Canvas g, float visible) {
    }

    @Override
    public void added() {
        super.added();
        // Start from a clean state each time the screen is shown, so a stale
        // close state can't keep swallowing this screen's input.
        shownAt = 0L;
        closeAt = 0L;
        afterClose = null;
    }

    /** Fade-close the screen, running {@code then} once it finishes. Idempotent. */
    protected final void closeAnimated(Runnable then) {
        if (style() == PlayerConfig.WindowAnim.OFF) {
            then.run();
        } else if (closeAt == 0L) {
            closeAt = System.nanoTime();
            afterClose = then;
        }
    }

    /** True while a close-fade is in progress; the screen should swallow input. */
    protected final boolean isClosing() {
        return closeAt != 0L;
    }

    /**
     * True while the screen is early in its open animation or mid close-fade.
     * {@code shownAt == 0} counts too: the open clock starts on the first frame,
     * so before that the fade-in hasn't begun yet.
     */
    protected final boolean transitioning() {
        if (closeAt != 0L) return true;
        if (style() == PlayerConfig.WindowAnim.OFF) return false;
        return shownAt == 0L || System.nanoTime() - shownAt < OPEN_NS * 0.6f;
    }

    private PlayerConfig.WindowAnim style() {
        return animated() ? PlayerConfig.get().windowAnim : PlayerConfig.WindowAnim.OFF;
    }

    /**
     * Draws the backdrop and runs the open/close animation around {@link #draw};
     * once a close-fade has finished, runs the deferred close action instead.
     */
    protected final void frame(Canvas c, int mx, int my, float delta) {
        PlayerConfig.WindowAnim style = style();
        long now = System.nanoTime();
        if (shownAt == 0L) shownAt = now;

        if (closeAt != 0L && now - closeAt >= CLOSE_NS) {
            Runnable then = afterClose;
            afterClose = null;
            if (then != null) {
                then.run();
                return;
            }
        }

        // Open progress, and close progress once a fade-out has started.
        float in = style == PlayerConfig.WindowAnim.OFF ? 1f : Math.min(1f, (now - shownAt) / OPEN_NS);
        float out = closeAt == 0L ? 0f : Math.min(1f, (now - closeAt) / CLOSE_NS);
        boolean closing = closeAt != 0L;
        float eIn = 1f - (1f - in) * (1f - in) * (1f - in); // easeOutCubic (open)
        float eOut = out * out * (3f - 2f * out);           // smoothstep (close)

        // Backdrop fades with the window in both directions.
        backdrop(c, closing ? 1f - eOut : eIn);

        if (style == PlayerConfig.WindowAnim.OFF || (in >= 1f && !closing)) {
            draw(c, mx, my, delta);
            return;
        }
        // The content reverses the opening motion on close (shrinks / squashes back,
        // drops and fades) so the window shuts down the way it opens up.
        float cx = width / 2f;
        float cy = height / 2f;
        float scale;
        float dy;
        float alpha = closing ? 1f - eOut : Math.min(1f, in * 2.2f);
        c.pushMatrix();
        switch (style) {
            case SLIDE -> {
                scale = closing ? 1f - 0.04f * eOut : 0.96f + 0.04f * eIn;
                dy = closing ? eOut * height * 0.1f : (1f - backOut(in, 1.2f)) * height * 0.14f;
                c.translate(cx, cy + dy);
                c.scale(scale, scale);
                c.translate(-cx, -cy);
            }
            case POP -> {
                scale = closing ? 1f - 0.25f * eOut + 0.05f * (float) Math.sin(Math.PI * Math.min(1f, out * 2f))
                        : 0.4f + 0.6f * elasticOut(in);
                dy = 0f;
                c.translate(cx, cy);
                c.scale(scale, scale);
                c.translate(-cx, -cy);
                alpha = closing ? 1f - eOut : Math.min(1f, in * 4f);
            }
            case UNFOLD -> {
                float sx;
                float sy;
                if (closing) {
                    // Fold shut: vertical collapse first, then horizontal; fade toward the end.
                    sy = Math.max(0.01f, 1f - Math.min(1f, out * 1.6f));
                    sx = 1f - 0.6f * Math.max(0f, out * 2.5f - 1.5f);
                    alpha = 1f - Math.max(0f, out * 3f - 2f);
                    scale = 1f;
                } else {
                    // Unfold: horizontal fan out first, then vertical unfold.
                    float a1 = Math.min(1f, in * 2.5f);
                    float a2 = Math.max(0f, (in - 0.3f) / 0.7f);
                    sx = 0.5f + 0.5f * (1f - (1f - a1) * (1f - a1));
                    sy = Math.max(0.01f, backOut(a2, 1.1f));
                    scale = 1f;
                    alpha = Math.min(1f, in * 3f);
                }
                dy = 0f;
                c.translate(cx, cy);
                c.scale(sx, sy);
                c.translate(-cx, -cy);
            }
            default -> {
                scale = closing ? 1f - 0.08f * eOut : 0.86f + 0.14f * backOut(in, 1.4f);
                dy = closing ? eOut * 10f : (1f - eIn) * 14f;
                c.translate(cx, cy + dy);
                c.scale(scale, scale);
                c.translate(-cx, -cy);
            }
        }
        c.setAlpha(alpha);
        draw(c, mx, my, delta);
        c.setAlpha(1f);
        c.popMatrix();
    }

    private static float backOut(float t, float s) {
        float u = t - 1f;
        return 1f + (s + 1f) * u * u * u + s * u * u;
    }

    private static float elasticOut(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        return (float) (Math.pow(2, -9f * t) * Math.sin((t * 6f - 0.5) * 2 * Math.PI / 3) + 1);
    }

}
