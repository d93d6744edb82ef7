package net.minecraft.client;

// Stand-in for net.minecraft.client.Minecraft (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

/**
 * The client: GUI, options, font, the world and player once a server is joined, and the
 * managers. Tasks given to {@link #execute} from other threads run at the next {@link #tick}.
 */
public class Minecraft {
    private static Minecraft instance;

    /** Opens a connection to a server address; set by the host (null: nothing to connect to). */
    public static Function<ServerAddress, Connection> connector;

    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public File gameDirectory = new File(".");
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;

    /** The text the world renderer was given in the last frame (the stand-in draws no 3D world). */
    public final List<String> worldText = new ArrayList<>();
    private final net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext world = new net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext() {
        @Override public com.mojang.blaze3d.vertex.PoseStack matrices() { return new com.mojang.blaze3d.vertex.PoseStack(); }
        @Override public net.minecraft.client.renderer.SubmitNodeCollector commandQueue() {
            return (pose, x, y, text, shadow, mode, light, color, bg, outline) -> worldText.add(text.text());
        }
    };

    private final Window window = new Window();
    private final TextureManager textures = new TextureManager();
    private final SoundManager sounds = new SoundManager();
    private final MusicManager music = new MusicManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread mainThread = Thread.currentThread();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private BufferedImage lastFrame;
    private GuiGraphicsExtractor lastGraphics;
    private int mouseX, mouseY;
    private boolean paused, windowActive = true, running = true;

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textures; }
    public SoundManager getSoundManager() { return sounds; }
    public MusicManager getMusicManager() { return music; }
    public ClientPacketListener getConnection() { return connection; }
    public ServerData getCurrentServer() { return currentServer; }
    public boolean isPaused() { return paused; }
    public boolean isWindowActive() { return windowActive; }
    public void setWindowActive(boolean a) { windowActive = a; }
    public boolean isRunning() { return running; }
    public BufferedImage lastFrame() { return lastFrame; }
    /** What the last frame drew (its text among it). */
    public GuiGraphicsExtractor lastGraphics() { return lastGraphics; }

    public void stop() { running = false; }

    /** Runs {@code r} now on the game thread, else queues it for the next tick. */
    public void execute(Runnable r) {
        if (Thread.currentThread() == mainThread) r.run();
        else tasks.add(r);
    }

    /** One client tick: queued tasks, the screen, sounds and world time. */
    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        Screen s = gui.screen();
        paused = s != null && s.isPauseScreen() && connection == null;
        if (s != null) s.tick();
        sounds.tick();
        if (level != null) level.tickTime();
    }

    /** Draws one frame through the game renderer (camera, FOV, then {@link #drawFrame}) and keeps it. */
    public BufferedImage renderFrame(int mouseX, int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        gameRenderer.render(running -> 0f, true);
        return lastFrame;
    }

    /** The frame's drawing: sky, world render listeners, the GUI ({@code Gui.extractRenderState}), the screen. */
    public void drawFrame(net.minecraft.client.DeltaTracker delta) {
        worldText.clear();
        BufferedImage img = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(img, window.getGuiScale());
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), level != null ? 0xFF78A7FF : 0xFF202028);
        if (level != null) {
            net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(world);
        }
        gui.extractRenderState(g, delta);
        Screen s = gui.screen();
        if (s != null) s.extractRenderState(g, mouseX, mouseY, 0f);
        lastFrame = img;
        lastGraphics = g;
    }

    /** Joins a server through {@link #connector}, or shows why not. */
    public void connect(Screen parent, ServerAddress address, ServerData data) {
        if (connection != null) disconnect(parent, false); // the game leaves the old server first
        Connection c = connector == null ? null : connector.apply(address);
        if (c == null) {
            gui.setScreen(new DisconnectedScreen(parent, Component.literal("Failed to connect"),
                    Component.literal("Unknown host " + address.getHost())));
            return;
        }
        currentServer = data;
        connection = new ClientPacketListener(c);
        level = new ClientLevel();
        player = new LocalPlayer(level, connection);
        gameMode = new MultiPlayerGameMode();
        gui.setScreen(null);
    }

    /** Leaves the server and opens {@code next}. */
    public void disconnect(Screen next, boolean keepResources) {
        if (connection != null) connection.getConnection().close();
        connection = null;
        currentServer = null;
        player = null;
        level = null;
        gameMode = null;
        gui.setScreen(next);
    }
}
