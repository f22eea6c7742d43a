// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.material.Fluid: only what the mod calls.
package net.minecraft.world.level.material;

public abstract class Fluid {
}
