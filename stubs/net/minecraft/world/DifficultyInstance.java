// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.DifficultyInstance: only what the mod calls.
package net.minecraft.world;

public class DifficultyInstance {
}
