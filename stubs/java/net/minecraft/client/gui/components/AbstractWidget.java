package net.minecraft.client.gui.components;

// Stand-in for net.minecraft.client.gui.components.AbstractWidget (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen that can be drawn, clicked, focused and typed into. */
public abstract class AbstractWidget {
    public boolean active = true;
    public boolean visible = true;
    protected int x, y, width, height;
    protected Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setWidth(int w) { this.width = w; }
    public void setHeight(int h) { this.height = h; }
    public Component getMessage() { return message; }
    public void setMessage(Component m) { this.message = m; }

    public boolean isFocused() { return focused; }
    public void setFocused(boolean f) { focused = f; }

    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** Takes a click inside the widget while it is active and visible. */
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // This stub takes a click from any mouse button, unlike the game, where a widget by
        // default responds only to the left button.
        if (!active || !visible || !isMouseOver(e.x(), e.y())) return false;
        onClick(e, doubleClick);
        return true;
    }

    public boolean mouseReleased(MouseButtonEvent e) { return false; }
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) { return false; }
    public boolean keyPressed(KeyEvent e) { return false; }
    public boolean charTyped(CharacterEvent e) { return false; }

    protected void onClick(MouseButtonEvent e, boolean doubleClick) { }

    public final void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        if (visible) extractWidgetRenderState(g, mx, my, partialTick);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick);
}
