package com.mojang.blaze3d.pipeline;

// Stand-in for Blaze3D RenderPipeline (Minecraft/Fabric are not available here): only the members the mod calls, plain.
/** A named render pipeline. */
public record RenderPipeline(String name) {
}
