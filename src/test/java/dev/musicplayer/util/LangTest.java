/*
 * Gathers every translation key the main sources can ask for and checks that each one is in the
 * English language file. Literal arguments of T.get, T.component and Component.translatable, and
 * the string branches of conditional arguments, are found by regular expressions over the
 * concatenated source text. Keys built at run time are rebuilt from ids in the HudConfigScreen and
 * HelpScreen sources and from enum constants read by reflection. Paths are relative, so the test
 * must run from the project root.
 */
package dev.musicplayer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.musicplayer.config.HudConfig;
import dev.musicplayer.config.PlayerConfig;
import dev.musicplayer.controller.PlayerController;
import dev.musicplayer.input.Hotkeys;
import dev.musicplayer.model.Platform;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every translation key the code asks for is in the English language file. */
class LangTest {

    static String sources() throws Exception {
        StringBuilder b = new StringBuilder();
        try (Stream<Path> s = Files.walk(Path.of("src/main/java"))) {
            // The files are joined with no separator into one string that all the patterns search.
            for (Path p : s.filter(p -> p.toString().endsWith(".java")).toList()) b.append(Files.readString(p));
        }
        return b.toString();
    }

    static List<String> all(String src, String regex) {
        List<String> out = new ArrayList<>();
        // Returns group 1 of every match in order, duplicates included; callers add the results to
        // a TreeSet.
        for (Matcher m = Pattern.compile(regex).matcher(src); m.find(); ) out.add(m.group(1));
        return out;
    }

    static List<String> lower(Class<?> enumClass) {
        List<String> out = new ArrayList<>();
        // The enum class must be an enum, or getEnumConstants returns null. Locale.ROOT keeps
        // lower-casing the same under any default locale.
        for (Object e : enumClass.getEnumConstants()) out.add(((Enum<?>) e).name().toLowerCase(Locale.ROOT));
        return out;
    }

    @Test
    void everyKeyIsTranslated() throws Exception {
        JsonObject lang = JsonParser.parseReader(new InputStreamReader(
                LangTest.class.getResourceAsStream("/assets/musicplayer/lang/en_us.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        String src = sources();
        TreeSet<String> keys = new TreeSet<>();
        // Added as written, with no prefix.
        keys.add("screen.musicplayer.title");
        // Literal keys: T.get("x"), T.component("x"), Component.translatable("overtone.x"), not followed by "+".
        for (String k : all(src, "T\\.(?:get|component)\\(\"([a-z0-9_.]+)\"(?!\\s*\\+)")) keys.add("overtone." + k);
        // Keys passed to translatable already carry the overtone prefix, so they are kept as they
        // are, while T keys get "overtone." added in front.
        for (String k : all(src, "translatable\\(\"(overtone\\.[a-z0-9_.]+)\"")) keys.add(k);
        // Keys chosen by a condition, nested too: T.get(x ? "a" : y ? "b" : "c").
        for (Matcher m = Pattern.compile("T\\.(?:get|component)\\(").matcher(src); m.find(); ) {
            int depth = 1, end = m.end();
            // Counts brackets from just after the opening one until they balance, which leaves end
            // one past the matching close; that is why the substring stops at end - 1.
            for (char c; depth > 0; end++) depth += (c = src.charAt(end)) == '(' ? 1 : c == ')' ? -1 : 0;
            String arg = src.substring(m.end(), end - 1);
            // Only arguments with a "?" are scanned, and every literal right after "?" or ":"
            // counts: x ? "a" : y ? "b" : "c" yields a, b and c.
            if (arg.contains("?")) for (String k : all(arg, "[?:]\\s*\"([a-z0-9_.]+)\"")) keys.add("overtone." + k);
        }
        // Keys built from their callers' values.
        String settings = Files.readString(Path.of("src/main/java/dev/musicplayer/ui/HudConfigScreen.java"));
        // HudConfigScreen's builders take a bare id, and each kind of builder maps it to its own
        // prefix: set., btn. or section.
        for (String id : all(settings, "(?:toggle|slider|choice|swatches|anchors|plainSwatches)\\(\"([a-z0-9_]+)\"")) keys.add("overtone.set." + id);
        for (String id : all(settings, "button\\(\"([a-z0-9_]+)\"")) keys.add("overtone.btn." + id);
        for (String id : all(settings, "header\\(\"([a-z0-9_]+)\"")) keys.add("overtone.section." + id);
        // Every enum nested in HudConfig gives one opt. key per constant, under the enum's
        // lower-cased simple name.
        for (Class<?> c : HudConfig.class.getDeclaredClasses()) {
            if (c.isEnum()) for (String v : lower(c)) keys.add("overtone.opt." + c.getSimpleName().toLowerCase() + "." + v);
        }
        for (Class<?> c : new Class<?>[]{PlayerConfig.WindowStyle.class, PlayerConfig.WindowAnim.class}) {
            for (String v : lower(c)) keys.add("overtone.opt." + c.getSimpleName().toLowerCase() + "." + v);
        }
        // These nested enums are loaded by their binary names, with the "$".
        for (String t : lower(Class.forName("dev.musicplayer.ui.HudConfigScreen$Tab"))) keys.add("overtone.tab." + t);
        for (String t : lower(Class.forName("dev.musicplayer.ui.HudEditScreen$Target"))) keys.add("overtone.edit.target." + t);
        for (String r : lower(PlayerController.Repeat.class)) keys.add("overtone.repeat." + r);
        for (Hotkeys.Action a : Hotkeys.Action.values()) keys.add("overtone.keys." + a.name().toLowerCase(Locale.ROOT));
        // Uses each platform's id field, not the constant's name.
        for (Platform p : Platform.values()) keys.add("overtone.platform." + p.id);
        String help = Files.readString(Path.of("src/main/java/dev/musicplayer/ui/HelpScreen.java"));
        // Each help step needs a .t and a .d key.
        for (String id : all(help, "new Step\\(\"([a-z0-9.]+)\"")) { keys.add("overtone.help." + id + ".t"); keys.add("overtone.help." + id + ".d"); }
        // Takes strings of lowercase letters followed by "," or "}" after the first PAGE_IDS; if
        // HelpScreen has no PAGE_IDS, indexOf gives -1 and substring throws.
        for (String id : all(help.substring(help.indexOf("PAGE_IDS")), "\"([a-z]+)\"[,}]")) keys.add("overtone.help.page." + id);
        for (int i = 0; i < 8; i++) if (i != 5) keys.add("overtone.demo.line." + i); // line 5 is the "♪" break
        // Keys for the three count forms one, few and many.
        for (String f : new String[]{"one", "few", "many"}) keys.add("overtone.local.count." + f);

        List<String> missing = keys.stream().filter(k -> !lang.has(k)).toList();
        // Comparing with an empty list makes a failure print every missing key at once.
        assertEquals(List.of(), missing);
    }
}
