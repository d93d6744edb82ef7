package net.minecraft.network.chat;

// Stand-in for net.minecraft.network.chat.Style (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.ChatFormatting;

/** Text style: colour, underline and click action. Immutable. */
public final class Style {
    public static final Style EMPTY = new Style(null, false, null);

    private final Integer color;
    private final boolean underlined;
    private final ClickEvent clickEvent;

    private Style(Integer color, boolean underlined, ClickEvent clickEvent) {
        this.color = color;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public Style withColor(ChatFormatting c) { return new Style(c.color, underlined, clickEvent); }
    public Style withUnderlined(boolean u) { return new Style(color, u, clickEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, underlined, e); }

    public Integer getColor() { return color; }
    public boolean isUnderlined() { return underlined; }
    public ClickEvent getClickEvent() { return clickEvent; }
}
