package net.minecraft.world.phys;

// Stand-in for net.minecraft.world.phys.BlockHitResult (Minecraft/Fabric are not available here): only the members the mod calls, plain.
public class BlockHitResult extends HitResult {
    private final boolean miss;

    public BlockHitResult(Vec3 location, boolean miss) {
        super(location);
        this.miss = miss;
    }

    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
