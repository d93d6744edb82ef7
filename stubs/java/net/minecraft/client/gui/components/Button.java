package net.minecraft.client.gui.components;

// Stand-in for net.minecraft.client.gui.components.Button (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A push button: a grey box with its label; a click or Enter/Space while focused presses it. */
public class Button extends AbstractWidget {
    public interface OnPress { void onPress(Button b); }

    private final OnPress onPress;

    protected Button(int x, int y, int w, int h, Component message, OnPress onPress) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    /**
     * This stub plays no click sound on a press, unlike the game's buttons, which do.
     */
    public void onPress() { onPress.onPress(this); }

    @Override protected void onClick(MouseButtonEvent e, boolean dbl) { onPress(); }

    @Override public boolean keyPressed(KeyEvent e) {
        if (!active || !visible || (e.key() != 257 && e.key() != 32 && e.key() != 335)) return false;
        onPress();
        return true;
    }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // This stub draws flat coloured boxes where the game draws its button sprites.
        g.fill(x, y, x + width, y + height, active ? (isMouseOver(mx, my) ? 0xFF8080A0 : 0xFF606060) : 0xFF303030);
        var font = Minecraft.getInstance().font;
        String s = message.getString();
        g.text(font, s, x + (width - font.width(s)) / 2, y + (height - 8) / 2, active ? -1 : 0xFFA0A0A0, true);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, w = 150, h = 20;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            return this;
        }

        public Button build() { return new Button(x, y, w, h, message, onPress); }
    }
}
