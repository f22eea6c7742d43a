// Stand-in for the host class net.minecraft.world.item.ShieldItem: only what the mod calls.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) { super(properties); }
}
