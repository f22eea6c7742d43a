// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.Difficulty: only what the mod calls.
package net.minecraft.world;

public enum Difficulty { ;
}
