// Stand-in for the host class net.minecraft.world.SimpleContainer: only what the mod calls.
package net.minecraft.world;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;
    private int changes;

    public SimpleContainer(int size) { items = new ItemStack[size]; Arrays.fill(items, ItemStack.f_41583_); }

    @Override public int m_6643_() { return items.length; }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_; }
    @Override public void m_6836_(int slot, ItemStack stack) {
        // Here a bad slot is ignored and null becomes empty; the game throws on both.
        if (slot < 0 || slot >= items.length) return;
        items[slot] = stack == null ? ItemStack.f_41583_ : stack;
        if (!items[slot].m_41619_() && items[slot].m_41613_() > m_6893_()) items[slot].m_41764_(m_6893_());
        m_6596_();
    }
    @Override public void m_6596_() { changes++; }
}
