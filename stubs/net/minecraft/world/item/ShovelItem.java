// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.ShovelItem: only what the mod calls.
package net.minecraft.world.item;

public class ShovelItem extends Item {
}
