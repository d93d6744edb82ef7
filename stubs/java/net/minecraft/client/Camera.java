package net.minecraft.client;

// Stand-in for net.minecraft.client.Camera (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** The camera: set up each frame at the entity's eyes, or four blocks away when detached. */
public class Camera {
    private static final double DETACHED_DISTANCE = 4.0;

    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera for the frame (the mod's CameraMixin runs at its end). */
    public void setup(Level level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        setRotation(entity.getYRot() + (mirrored ? 180f : 0f), mirrored ? -entity.getXRot() : entity.getXRot());
        setPosition(entity.getEyePosition(partialTick));
        // a mirrored camera looks back along the entity's view
        if (detached) setPosition(position.add(entity.getViewVector(partialTick).scale(mirrored ? DETACHED_DISTANCE : -DETACHED_DISTANCE)));
    }

    protected void setPosition(Vec3 pos) { position = pos; }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0f);
    }

    public Vec3 position() { return position; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }
    public Quaternionf rotation() { return rotation; }
}
