package net.minecraft.util;

// Stand-in for net.minecraft.util.FormattedCharSequence (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.network.chat.Style;

/** A run of styled text ready to draw. */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    /** The plain text of the run. */
    String text();

    static FormattedCharSequence forward(String text, Style style) {
        return () -> text;
    }
}
