// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.ElytraItem: only what the mod calls.
package net.minecraft.world.item;

public class ElytraItem extends Item {
}
