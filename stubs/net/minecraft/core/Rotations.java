// Stand-in for the host (Minecraft/Forge) class net.minecraft.core.Rotations: only what the mod calls.
package net.minecraft.core;

public class Rotations {
}
