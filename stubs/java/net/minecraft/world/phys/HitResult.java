package net.minecraft.world.phys;

// Stand-in for net.minecraft.world.phys.HitResult (Minecraft/Fabric are not available here): only the members the mod calls, plain.
public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }

    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Vec3 getLocation() { return location; }

    public abstract Type getType();
}
