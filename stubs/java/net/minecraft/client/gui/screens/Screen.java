package net.minecraft.client.gui.screens;

// Stand-in for net.minecraft.client.gui.screens.Screen (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A GUI screen. {@code init} runs on open and on {@link #rebuildWidgets}; clicks, drags and keys
 * reach the child widgets (a click focuses the widget it hits); Esc calls {@link #onClose};
 * typed characters reach the focused widget.
 */
public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;

    private final List<AbstractWidget> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private AbstractWidget focused;
    private AbstractWidget dragging;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft == null ? new Font() : minecraft.font;
    }

    public Component getTitle() { return title; }

    /** Sizes the screen and builds its widgets. */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() { }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
        focused = null;
        dragging = null;
    }

    public <T extends AbstractWidget> T addRenderableWidget(T w) {
        renderables.add(w);
        children.add(w);
        return w;
    }

    protected <T extends AbstractWidget> T addWidget(T w) {
        children.add(w);
        return w;
    }

    protected void removeWidget(AbstractWidget w) {
        children.remove(w);
        renderables.remove(w);
        if (focused == w) setFocused(null);
    }

    public List<AbstractWidget> children() { return children; }

    public AbstractWidget getFocused() { return focused; }

    public void setFocused(AbstractWidget w) {
        if (focused != null && focused != w) focused.setFocused(false);
        focused = w;
        if (w != null) w.setFocused(true);
    }

    public void added() { }
    public void removed() { }
    public void tick() { }
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.gui.setScreen(null); }

    public void onFilesDrop(List<Path> files) { }

    /** Draws the renderable widgets. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : new ArrayList<>(renderables)) w.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        for (AbstractWidget w : new ArrayList<>(children)) {
            if (w.mouseClicked(e, doubleClick)) {
                setFocused(w);
                if (e.button() == 0) dragging = w;
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent e) {
        AbstractWidget d = dragging;
        dragging = null;
        return d != null && d.mouseReleased(e);
    }

    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        return dragging != null && dragging.mouseDragged(e, dx, dy);
    }

    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) { return false; }

    public boolean keyPressed(KeyEvent e) {
        // This stub sends keys other than Esc only to the focused widget, and Tab and the arrow
        // keys do not move focus, unlike the game's screens.
        if (e.key() == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(e);
    }

    public boolean charTyped(CharacterEvent e) {
        return focused != null && focused.charTyped(e);
    }
}
