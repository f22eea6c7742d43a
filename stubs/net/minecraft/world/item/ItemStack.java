// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.ItemStack: only what the mod calls.
package net.minecraft.world.item;

public class ItemStack {
}
