// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.ShieldItem: only what the mod calls.
package net.minecraft.world.item;

public class ShieldItem extends Item {
}
