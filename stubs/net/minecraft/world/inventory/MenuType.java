// Stand-in for the host class net.minecraft.world.inventory.MenuType: only what the mod calls.
package net.minecraft.world.inventory;

/** A kind of container menu. */
public class MenuType<T extends AbstractContainerMenu> {
}
