package net.minecraft.client.gui.components;

// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: focused, it takes typed characters (up to its max length) and Backspace. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int w, int h, Component message) {
        super(x, y, w, h, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String v) {
        value = v.length() > maxLength ? v.substring(0, maxLength) : v;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int n) {
        maxLength = n;
        if (value.length() > n) setValue(value);
    }

    public void setBordered(boolean b) { bordered = b; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> r) { responder = r; }

    @Override protected void onClick(net.minecraft.client.input.MouseButtonEvent e, boolean dbl) { setFocused(true); }

    @Override public boolean charTyped(CharacterEvent e) {
        if (!isFocused() || !active || value.length() >= maxLength) return false;
        // This stub always adds typed characters at the end, and Backspace removes only the last
        // code point. Unlike the game's EditBox, it has no cursor, selection, paste or other
        // editing keys, and no check for allowed characters.
        setValue(value + new String(Character.toChars(e.codepoint())));
        return true;
    }

    @Override public boolean keyPressed(KeyEvent e) {
        if (!isFocused() || !active) return false;
        if (e.key() == 259 && !value.isEmpty()) {
            setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
            return true;
        }
        return false;
    }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        if (bordered) g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? -1 : 0xFFA0A0A0);
        if (bordered) g.fill(x, y, x + width, y + height, 0xFF000000);
        String shown = value.isEmpty() && hint != null && !isFocused() ? hint.getString() : value;
        int color = value.isEmpty() ? 0xFF808080 : 0xFFE0E0E0;
        g.text(font, font.plainSubstrByWidth(shown + (isFocused() ? "_" : ""), width), x, y, color, true);
    }
}
