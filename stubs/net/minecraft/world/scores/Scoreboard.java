// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.scores.Scoreboard: only what the mod calls.
package net.minecraft.world.scores;

public class Scoreboard {
}
