package net.minecraft.client;

// Stand-in for net.minecraft.client.CameraType (Minecraft/Fabric are not available here): only the members the mod calls, plain.
public enum CameraType { FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT }
