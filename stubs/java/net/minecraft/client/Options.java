package net.minecraft.client;

// Stand-in for net.minecraft.client.Options (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import com.mojang.blaze3d.platform.InputConstants;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

/** The game's options. Default key codes are GLFW's. */
public class Options {
    private static final KeyMapping.Category MOVEMENT =
            KeyMapping.Category.register(net.minecraft.resources.Identifier.parse("movement"));

    public final KeyMapping keyUp = key("key.forward", 87);
    public final KeyMapping keyLeft = key("key.left", 65);
    public final KeyMapping keyDown = key("key.back", 83);
    public final KeyMapping keyRight = key("key.right", 68);
    public final KeyMapping keyJump = key("key.jump", 32);
    public final KeyMapping keyAttack = key("key.attack", 0);
    public final KeyMapping keyUse = key("key.use", 1);
    public final KeyMapping keyPlayerList = key("key.playerlist", 258);

    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<String> soundDevice = new OptionInstance<>("");
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * Every key here is a KEYSYM in the movement category, whereas Minecraft binds attack and use
     * to mouse buttons 0 and 1 and puts them and the player list in other categories.
     */
    private static KeyMapping key(String name, int code) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, code, MOVEMENT);
    }

    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<String> soundDevice() { return soundDevice; }
    /** GUI scale; 0 is "auto" (the largest that fits). */
    public OptionInstance<Integer> guiScale() { return guiScale; }

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType t) { cameraType = t; }

    public float getSoundSourceVolume(SoundSource s) { return volumes.getOrDefault(s, 1f); }
    public void setSoundSourceVolume(SoundSource s, float v) { volumes.put(s, v); }
}
