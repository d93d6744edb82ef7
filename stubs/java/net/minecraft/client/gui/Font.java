package net.minecraft.client.gui;

// Stand-in for net.minecraft.client.gui.Font (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: every character is {@link #CHAR_WIDTH} pixels wide. */
public class Font {
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String s) {
        return s == null ? 0 : s.codePointCount(0, s.length()) * CHAR_WIDTH;
    }

    public int width(FormattedCharSequence s) { return width(s.text()); }

    public int width(Component c) { return width(c.getString()); }

    /** The longest prefix of {@code s} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String s, int maxWidth) {
        int n = Math.max(0, maxWidth / CHAR_WIDTH);
        int cps = s.codePointCount(0, s.length());
        return cps <= n ? s : s.substring(0, s.offsetByCodePoints(0, n));
    }

    /** Word-wraps the text into lines no wider than {@code maxWidth} (a longer word is cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (width(next) <= maxWidth) { line.setLength(0); line.append(next); continue; }
                if (line.length() > 0) out.add(seq(line.toString()));
                line.setLength(0);
                while (width(word) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String head = plainSubstrByWidth(word, maxWidth);
                    out.add(seq(head));
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            out.add(seq(line.toString()));
        }
        return out;
    }

    private static FormattedCharSequence seq(String s) { return () -> s; }
}
