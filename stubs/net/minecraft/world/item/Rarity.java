// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.Rarity: only what the mod calls.
package net.minecraft.world.item;

public enum Rarity { ;
}
