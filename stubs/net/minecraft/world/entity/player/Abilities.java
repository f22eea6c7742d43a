// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.player.Abilities: only what the mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
}
