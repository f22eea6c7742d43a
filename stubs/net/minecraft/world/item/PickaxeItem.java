// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.PickaxeItem: only what the mod calls.
package net.minecraft.world.item;

public class PickaxeItem extends Item {
}
