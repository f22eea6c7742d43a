// Stand-in for the host class net.minecraft.stats.Stats: only what the mod calls.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

/** The statistic types. */
public final class Stats {
    public static final StatType<Item> f_12982_ = new StatType<>("minecraft:used");   // ITEM_USED
    private Stats() {}
}
