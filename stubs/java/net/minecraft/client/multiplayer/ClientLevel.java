package net.minecraft.client.multiplayer;

// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
}
