package net.minecraft.world.level;

// Stand-in for net.minecraft.world.level.Level (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A world: the stand-in has open air above a floor at {@link #floorY}, so rays hit only the floor. */
public class Level {
    public double floorY = -64;
    private long gameTime;

    public long getGameTime() { return gameTime; }

    public void tickTime() { gameTime++; }

    public BlockHitResult clip(ClipContext c) {
        Vec3 a = c.getFrom(), b = c.getTo();
        if (b.y >= floorY || a.y < floorY) return new BlockHitResult(b, true);
        double t = (a.y - floorY) / (a.y - b.y);
        return new BlockHitResult(a.lerp(b, t), false);
    }
}
