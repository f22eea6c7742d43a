// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.BlockItem: only what the mod calls.
package net.minecraft.world.item;

public class BlockItem extends Item {
}
