// Stand-in for the host class net.minecraft.world.item.CrossbowItem: only what the mod calls.
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) { super(properties); }
}
