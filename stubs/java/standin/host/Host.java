/*
 * Loads the mod's mixins by running main again in the class loader that HostMixinService returns.
 * It then runs the client entrypoints from fabric.mod.json and drives ticks, frames and screen
 * events from standard input. A reader thread feeds input lines into a queue, which loop polls
 * between frames. The end of input or a quit line stops the loop.
 */
package standin.host;

// Stand-in for Fabric's launcher and Minecraft's client loop (neither is available here).
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * Starts the mod the way Fabric does (its mixins applied by {@link HostMixinService}, the client
 * entrypoint from {@code fabric.mod.json}), then runs the game loop: 20 ticks a second whatever
 * the frame rate, a frame after the ticks that are due. Lines on standard input are the window's
 * input, or a server operator's console ({@code server ...}); each prints what it did.
 *
 * <pre>
 * click X Y | move X Y | drag X1 Y1 X2 Y2 | key CODE | type TEXT | drop PATH | scroll X Y D
 * shot FILE.png | screen | join HOST | wait MS | quit
 * server zone ID NAME URL [VOL] [live] | server toast TEXT | server open [RADIO] | server replay on|off
 * </pre>
 * Arguments: the config folder and the game folder.
 */
public final class Host {
    private static final long TICK_MS = 50;
    /** The most ticks one frame catches up on, as the game's timer. */
    private static final int MAX_TICKS_PER_FRAME = 10;

    private final Minecraft mc = Minecraft.getInstance();
    /** The game server the last {@code join} reached. */
    public standin.server.GameServer server;
    private int mouseX, mouseY;
    private long nextTick;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Host CONFIG_DIR GAME_DIR");
            System.exit(2);
        }
        if (Host.class.getClassLoader() == HostMixinService.class.getClassLoader()) {
            // As Fabric: the game runs in a class loader that applies the mods' mixins.
            List<String> configs = new java.util.ArrayList<>();
            FabricLoader.getInstance().modJson().getAsJsonArray("mixins").forEach(m -> configs.add(m.getAsString()));
            ClassLoader game = HostMixinService.start(configs.toArray(String[]::new));
            Thread.currentThread().setContextClassLoader(game);
            game.loadClass(Host.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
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
        // Joining an address that resolves reaches the stand-in Lunify game server.
        Minecraft.connector = address -> {
            try {
                InetAddress.getByName(address.getHost());
            } catch (UnknownHostException e) {
                return null;
            }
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
        gameTick();
        mc.renderFrame(mouseX, mouseY);
    }

    private void gameTick() {
        mc.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    /** The ticks due since the last frame (a slow frame is caught up on), then the next frame. */
    private void advance() {
        long now = System.currentTimeMillis();
        if (nextTick == 0) nextTick = now;
        for (int n = 0; n < MAX_TICKS_PER_FRAME && now >= nextTick; n++) {
            gameTick();
            nextTick += TICK_MS;
        }
        if (now >= nextTick) nextTick = now + TICK_MS; // too far behind: the rest is dropped
        mc.renderFrame(mouseX, mouseY);
    }

    private void loop(BlockingQueue<String> input) throws Exception {
        while (mc.isRunning()) {
            advance();
            // Unlike Minecraft's window loop, which draws frames continuously, each pass draws one
            // frame and then waits on input until the next tick is due. With no input, that gives
            // about 20 frames a second.
            String line = input.poll(Math.max(1, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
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
                mouseX = (int) Double.parseDouble(n[0]);
                mouseY = (int) Double.parseDouble(n[1]);
                // Unlike a real window, the press and its release reach the screen in the same
                // command, with no tick or frame between them.
                MouseButtonEvent e = new MouseButtonEvent(Double.parseDouble(n[0]), Double.parseDouble(n[1]), 0);
                boolean hit = s != null && s.mouseClicked(e, false);
                if (s != null) s.mouseReleased(e);
                say("click " + rest + (hit ? " handled" : " not handled") + ", screen " + screenName());
            }
            case "move" -> {
                mouseX = Integer.parseInt(n[0]);
                mouseY = Integer.parseInt(n[1]);
                mc.renderFrame(mouseX, mouseY);
                say("mouse at " + mouseX + " " + mouseY);
            }
            case "drag" -> {
                double x1 = Double.parseDouble(n[0]), y1 = Double.parseDouble(n[1]);
                double x2 = Double.parseDouble(n[2]), y2 = Double.parseDouble(n[3]);
                boolean hit = s != null && s.mouseClicked(new MouseButtonEvent(x1, y1, 0), false);
                double px = x1, py = y1;
                // However long the drag, the screen gets exactly five evenly spaced steps, where a
                // real mouse gives one event per movement.
                for (int i = 1; i <= 5; i++) {
                    double x = x1 + (x2 - x1) * i / 5, y = y1 + (y2 - y1) * i / 5;
                    if (s != null) hit |= s.mouseDragged(new MouseButtonEvent(x, y, 0), x - px, y - py);
                    px = x;
                    py = y;
                    mouseX = (int) x;
                    mouseY = (int) y;
                    mc.renderFrame(mouseX, mouseY);
                }
                if (s != null) s.mouseReleased(new MouseButtonEvent(x2, y2, 0));
                say("drag " + rest + (hit ? " handled" : " not handled") + ", screen " + screenName());
            }
            case "key" -> {
                int code = Integer.parseInt(n[0]);
                if (s == null && code == 256) {
                    mc.gui.setScreen(new PauseScreen(true)); // Esc in the world: the game menu
                    say("key 256, screen " + screenName());
                } else if (s != null) {
                    // Only the press is delivered and no keyReleased follows, unlike a real
                    // window's key events.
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
                ImageIO.write(mc.renderFrame(mouseX, mouseY), "png", f);
                say("frame saved to " + f.getAbsolutePath());
            }
            case "screen" -> {
                if (s == null && mc.level != null) {
                    mc.renderFrame(mouseX, mouseY);
                    Camera c = mc.gameRenderer.getMainCamera();
                    say(String.format(Locale.ROOT, "world: camera at %.2f %.2f %.2f, yaw %.1f, pitch %.1f; fov %.1f; hud %s; drawn: %s; world text: %s",
                            c.position().x, c.position().y, c.position().z, c.yRot(), c.xRot(), mc.gameRenderer.lastFov(),
                            mc.gui.hud.isHidden() ? "hidden" : "shown", String.join(" | ", mc.lastGraphics().drawnText()),
                            String.join(" | ", mc.worldText)));
                } else {
                    var g = new net.minecraft.client.gui.GuiGraphicsExtractor(mc.renderFrame(mouseX, mouseY), mc.getWindow().getGuiScale());
                    if (s != null) s.extractRenderState(g, mouseX, mouseY, 0f);
                    say("screen " + screenName() + ": " + String.join(" | ", g.drawnText()));
                }
            }
            case "join" -> {
                ConnectScreen.startConnecting(s, mc, ServerAddress.parseString(rest), new ServerData(rest, rest, ServerData.Type.OTHER), false, null);
                say("join " + rest + ": " + (mc.getConnection() != null ? "connected" : "not connected, screen " + screenName()));
            }
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(n[0]);
                for (long now; (now = System.currentTimeMillis()) < end; ) {
                    advance();
                    Thread.sleep(Math.max(1, Math.min(nextTick, end) - now));
                }
                say("waited " + n[0] + " ms");
            }
            case "server" -> console(rest);
            case "quit" -> {
                say("quit");
                return false;
            }
            default -> say("unknown command: " + line);
        }
        return true;
    }

    /** A server operator's console line, for the server the last {@code join} reached. */
    private void console(String line) {
        String[] w = line.split("\\s+");
        if (server == null && !w[0].equals("replay")) {
            say("server: not joined");
            return;
        }
        switch (w[0]) {
            case "zone" -> {
                if (w.length < 4) server.zone("", "", "", 0, false); // leaves the zone
                else server.zone(w[1], w[2], w[3], w.length > 4 && !w[4].equals("live") ? Double.parseDouble(w[4]) : 1.0, line.endsWith(" live"));
            }
            case "toast" -> server.toast(line.substring(line.indexOf(' ') + 1));
            case "open" -> server.open(w.length > 1 ? w[1] : server.mine().id);
            case "replay" -> com.moulberry.flashback.Flashback.replaying = w.length > 1 && w[1].equals("on");
            default -> {
                say("server: unknown command " + line);
                return;
            }
        }
        say("server " + line);
    }

    private String screenName() {
        Screen s = mc.gui.screen();
        return s == null ? "none (in the world)" : s.getClass().getSimpleName();
    }

    private static void say(String s) {
        System.out.println("host: " + s);
    }
}
