// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.CameraType: only what the mod calls.
package net.minecraft.client;

public enum CameraType { ;
}
