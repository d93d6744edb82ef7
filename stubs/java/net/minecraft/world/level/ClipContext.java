package net.minecraft.world.level;

// Stand-in for net.minecraft.world.level.ClipContext (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A ray cast from one point to another through the world's blocks. */
public class ClipContext {
    public enum Block { COLLIDER, OUTLINE, VISUAL }
    public enum Fluid { NONE, SOURCE_ONLY, ANY }

    private final Vec3 from, to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
}
