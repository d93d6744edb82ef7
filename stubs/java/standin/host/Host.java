package standin.host;

// Stand-in for Fabric's launcher and Minecraft's client loop (neither is available here).
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * Starts the mod the way Fabric does (the client entrypoint from {@code fabric.mod.json}), then
 * runs the game loop: 20 ticks a second, a frame each tick. Lines on standard input are the
 * window's input; each prints what it did.
 *
 * <pre>
 * click X Y | key CODE | type TEXT | drop PATH | scroll X Y D | shot FILE.png | screen
 * join HOST | wait MS | quit
 * </pre>
 * Arguments: the config folder and the game folder.
 */
public final class Host {
    private static final long TICK_MS = 50;

    private final Minecraft mc = Minecraft.getInstance();
    /** The game server the last {@code join} reached. */
    public standin.server.GameServer server;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Host CONFIG_DIR GAME_DIR");
            System.exit(2);
        }
        Host h = new Host();
        h.start(Path.of(args[0]), Path.of(args[1]));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) { }
            input.add("quit");
        }, "host-input");
        reader.setDaemon(true);
        reader.start();
        h.loop(input);
        System.exit(0);
    }

    /** Loads the client entrypoint named in {@code fabric.mod.json}, runs it and opens the title screen. */
    public void start(Path configDir, Path gameDir) throws Exception {
        Files.createDirectories(configDir);
        Files.createDirectories(gameDir);
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir.toAbsolutePath());
        loader.setConfigDir(configDir.toAbsolutePath());
        mc.gameDirectory = gameDir.toFile();
        // Joining any address reaches the stand-in Lunify game server.
        Minecraft.connector = address -> {
            try {
                server = new standin.server.GameServer(standin.web.Catalogue.load(
                        Path.of(System.getProperty("lunify.standin.data", "stubs/data"))));
                return server;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        JsonObject mod = loader.modJson();
        if (mod == null) throw new IllegalStateException("no fabric.mod.json on the class path");
        for (var e : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ClientModInitializer init = (ClientModInitializer) Class.forName(e.getAsString())
                    .getDeclaredConstructor().newInstance();
            init.onInitializeClient();
            say("entrypoint " + e.getAsString() + " initialised");
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        mc.gui.setScreen(new TitleScreen());
        say("client started, screen " + screenName());
    }

    /** One client tick and one frame. */
    public void tick() {
        mc.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        mc.renderFrame(0, 0);
    }

    private void loop(BlockingQueue<String> input) throws Exception {
        while (mc.isRunning()) {
            long next = System.currentTimeMillis() + TICK_MS;
            tick();
            String line = input.poll(Math.max(1, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank() && !run(line.trim())) break;
        }
    }

    /** Runs one input line; false to quit. */
    public boolean run(String line) throws Exception {
        String[] a = line.split("\\s+", 2);
        String rest = a.length > 1 ? a[1] : "";
        String[] n = rest.split("\\s+");
        Screen s = mc.gui.screen();
        switch (a[0]) {
            case "click" -> {
                MouseButtonEvent e = new MouseButtonEvent(Double.parseDouble(n[0]), Double.parseDouble(n[1]), 0);
                boolean hit = s != null && s.mouseClicked(e, false);
                if (s != null) s.mouseReleased(e);
                say("click " + rest + (hit ? " handled" : " not handled") + ", screen " + screenName());
            }
            case "key" -> {
                int code = Integer.parseInt(n[0]);
                if (s != null) {
                    say("key " + code + (s.keyPressed(new KeyEvent(code, 0, 0)) ? " handled" : " not handled")
                            + ", screen " + screenName());
                } else {
                    KeyMapping.set(code, true);
                    KeyMapping.set(code, false);
                    say("key " + code + " pressed in the world");
                }
            }
            case "type" -> {
                int taken = 0;
                for (int cp : rest.codePoints().toArray()) if (s != null && s.charTyped(new CharacterEvent(cp, 0))) taken++;
                say("typed " + taken + " of " + rest.codePointCount(0, rest.length()) + " characters");
            }
            case "drop" -> {
                if (s != null) s.onFilesDrop(List.of(Path.of(rest)));
                say("dropped " + rest + " on " + screenName());
            }
            case "scroll" -> {
                boolean hit = s != null && s.mouseScrolled(Double.parseDouble(n[0]), Double.parseDouble(n[1]), 0,
                        Double.parseDouble(n[2]));
                say("scroll " + rest + (hit ? " handled" : " not handled"));
            }
            case "shot" -> {
                File f = new File(rest);
                ImageIO.write(mc.renderFrame(0, 0), "png", f);
                say("frame saved to " + f.getAbsolutePath());
            }
            case "screen" -> {
                var g = new net.minecraft.client.gui.GuiGraphicsExtractor(mc.renderFrame(0, 0), mc.getWindow().getGuiScale());
                if (s != null) s.extractRenderState(g, 0, 0, 0f);
                say("screen " + screenName() + ": " + String.join(" | ", g.drawnText()));
            }
            case "join" -> {
                ConnectScreen.startConnecting(s, mc, ServerAddress.parseString(rest), new ServerData(rest, rest, ServerData.Type.OTHER), false, null);
                say("join " + rest + ": " + (mc.getConnection() != null ? "connected" : "not connected, screen " + screenName()));
            }
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(n[0]);
                while (System.currentTimeMillis() < end) {
                    tick();
                    Thread.sleep(TICK_MS);
                }
                say("waited " + n[0] + " ms");
            }
            case "quit" -> {
                say("quit");
                return false;
            }
            default -> say("unknown command: " + line);
        }
        return true;
    }

    private String screenName() {
        Screen s = mc.gui.screen();
        return s == null ? "none (in the world)" : s.getClass().getSimpleName();
    }

    private static void say(String s) {
        System.out.println("host: " + s);
    }
}
