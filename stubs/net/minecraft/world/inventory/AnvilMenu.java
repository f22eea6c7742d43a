// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.inventory.AnvilMenu: only what the mod calls.
package net.minecraft.world.inventory;

public class AnvilMenu extends AbstractContainerMenu {
}
