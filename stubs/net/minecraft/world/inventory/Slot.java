// Stand-in for the host class net.minecraft.world.inventory.Slot: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu: a view on one index of a container. */
public class Slot {
    public final Container f_40218_;   // container
    public int f_40219_;               // index in the menu
    public final int f_40220_, f_40221_;
    private final int slot;

    public Slot(Container container, int slot, int x, int y) { this.f_40218_ = container; this.slot = slot; this.f_40220_ = x; this.f_40221_ = y; }

    public ItemStack m_7993_() { return f_40218_.m_8020_(slot); }
    public void m_5852_(ItemStack stack) { f_40218_.m_6836_(slot, stack); m_6654_(); }
    public void m_6654_() { f_40218_.m_6596_(); }
    /** Whether the player may take this slot's stack (mayPickup). */
    public boolean m_8010_(Player player) { return true; }
    /** The player took this slot's stack. */
    public void m_142406_(Player player, ItemStack stack) { m_6654_(); }
}
