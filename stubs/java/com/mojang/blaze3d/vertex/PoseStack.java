package com.mojang.blaze3d.vertex;

// Stand-in for com.mojang.blaze3d.vertex.PoseStack (Minecraft/Fabric are not available here): only the members the mod calls, plain.
import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

/** A stack of 3D transforms. */
public class PoseStack {
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) { this.pose = pose; }

        public Matrix4f pose() { return pose; }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f())); }

    public Pose last() { return stack.peek(); }

    public void pushPose() { stack.push(new Pose(new Matrix4f(last().pose))); }

    public void popPose() { stack.pop(); }

    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) { last().pose.scale(x, y, z); }

    public void mulPose(Matrix4f m) { last().pose.mul(m); }
}
