// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.TridentItem: only what the mod calls.
package net.minecraft.world.item;

public class TridentItem extends Item {
}
