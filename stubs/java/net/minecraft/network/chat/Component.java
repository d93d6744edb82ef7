package net.minecraft.network.chat;

// Stand-in for net.minecraft.network.chat.Component (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** A piece of chat text: literal or translatable, with a style and appended siblings. */
public class Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static Component empty() { return new Component("", null, new Object[0]); }
    public static Component literal(String text) { return new Component(text, null, new Object[0]); }
    public static Component translatable(String key, Object... args) { return new Component(null, key, args); }

    public Component withStyle(ChatFormatting f) { style = style.withColor(f); return this; }
    public Component setStyle(Style s) { style = s; return this; }
    public Component append(Component c) { siblings.add(c); return this; }

    public Style getStyle() { return style; }
    public List<Component> getSiblings() { return siblings; }

    /** This component's own text, without siblings: the translation with {@code %s}/{@code %1$s} filled. */
    public String ownText() {
        if (literal != null) return literal;
        String fmt = Language.getInstance().getOrDefault(key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            return String.format(fmt, shown);
        } catch (java.util.IllegalFormatException e) {
            return fmt;
        }
    }

    /** The whole plain text, siblings included. */
    public String getString() {
        StringBuilder b = new StringBuilder(ownText());
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }

    @Override public String toString() { return getString(); }
}
