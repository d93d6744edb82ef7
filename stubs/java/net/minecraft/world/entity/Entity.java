package net.minecraft.world.entity;

// Stand-in for net.minecraft.world.entity.Entity (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An entity with a position and a look direction. */
public class Entity {
    protected Level level;
    protected Vec3 position = Vec3.ZERO;
    private float yRot, xRot;

    public Level level() { return level; }

    public void setPos(Vec3 p) { position = p; }
    public Vec3 getPosition(float partial) { return position; }
    public float getEyeHeight() { return 1.62f; }
    public Vec3 getEyePosition(float partial) { return position.add(0, getEyeHeight(), 0); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float r) { yRot = r; }
    public void setXRot(float r) { xRot = r; }

    /** The unit look vector for the current yaw and pitch. */
    public Vec3 getViewVector(float partial) {
        double y = Math.toRadians(-yRot), p = Math.toRadians(xRot);
        double c = Math.cos(p);
        return new Vec3(Math.sin(y) * c, -Math.sin(p), Math.cos(y) * c);
    }
}
