// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.alchemy.PotionUtils: only what the mod calls.
package net.minecraft.world.item.alchemy;

public class PotionUtils {
}
