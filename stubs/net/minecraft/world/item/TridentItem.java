// Stand-in for the host class net.minecraft.world.item.TridentItem: only what the mod calls.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }
}
