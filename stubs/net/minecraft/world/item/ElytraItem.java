// Stand-in for the host class net.minecraft.world.item.ElytraItem: only what the mod calls.
package net.minecraft.world.item;

public class ElytraItem extends Item {
    public ElytraItem(Properties properties) { super(properties); }
}
