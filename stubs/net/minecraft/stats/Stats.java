// Stand-in for the host (Minecraft/Forge) class net.minecraft.stats.Stats: only what the mod calls.
package net.minecraft.stats;

public class Stats {
}
