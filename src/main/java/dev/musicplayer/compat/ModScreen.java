package dev.musicplayer.compat;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Base class for the mod's screens. Screens draw through a {@link Canvas} instead of a
 * {@code GuiGraphicsExtractor}, and receive input through the protected {@code on*} hooks;
 * while a close-fade runs, clicks and key presses are swallowed.
 */
public abstract class ModScreen extends AnimatedScreen {
    protected ModScreen(Component title) { super(title); }

    /** Runs the vanilla screen render (background and registered widgets) on the given canvas. */
    protected final void drawWidgets(Canvas g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(((CanvasImpl) g).ctx, mouseX, mouseY, partialTick);
    }

    /** Renders through the animation frame of {@link AnimatedScreen}. */
    @Override
    public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        frame(new CanvasImpl(g), mouseX, mouseY, partialTick);
    }

    // ---- Input hooks ----
    // Subclasses override these; the defaults pass the buffered event on to the
    // vanilla handlers.

    protected boolean onClick(double mx, double my, int button, boolean dbl) {
        return super.mouseClicked(mouse, dbl);
    }

    protected boolean onDrag(double mx, double my, int button, double dx, double dy) {
        return super.mouseDragged(mouse, dx, dy);
    }

    protected boolean onRelease(double mx, double my, int button) {
        return super.mouseReleased(mouse);
    }

    protected boolean onKey(KeyInput in) {
        return super.keyPressed(in.raw());
    }

    // Each buffers the event into the field the protected hook then reads, and
    // mid-fade-out swallows clicks and keys (isClosing).

    @Override
    public final boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        mouse = e;
        return isClosing() || onClick(e.x(), e.y(), e.button(), dbl);
    }
    @Override
    public final boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        mouse = e;
        return onDrag(e.x(), e.y(), e.button(), dx, dy);
    }
    @Override
    public final boolean mouseReleased(MouseButtonEvent e) {
        mouse = e;
        return onRelease(e.x(), e.y(), e.button());
    }
    @Override
    public final boolean keyPressed(KeyEvent e) {
        key = e;
        return isClosing() || onKey(new KeyInput(e));
    }

    private MouseButtonEvent mouse;
    private KeyEvent key;
}
