package net.minecraft.client.sounds;

// Stand-in for net.minecraft.client.sounds.MusicManager (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** The game's background music. */
public class MusicManager {
    private boolean playing;

    public void startPlaying() { playing = true; }
    public void stopPlaying() { playing = false; }
    public boolean isPlaying() { return playing; }
}
