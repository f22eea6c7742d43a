/*
 * Holds the client's last received copy of a symbiote inventory. The final list entry is the
 * reserved held item and every entry before it is a normal slot.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ApexInventoryClientCache {
    private static final int DEFAULT_SIZE = 54;
    /**
     * Incoming lists longer than this are truncated in set.
     */
    private static final int MAX_SIZE = 109;
    // The last entry holds the reserved held item; the rest are inventory slots.
    private static NonNullList<ItemStack> ITEMS = NonNullList.m_122780_(DEFAULT_SIZE + 1, ItemStack.f_41583_);

    private ApexInventoryClientCache() {}

    public static void set(List<ItemStack> stacks) {
        int size = Math.max(0, Math.min(MAX_SIZE, stacks.size()));
        NonNullList<ItemStack> next = NonNullList.m_122780_(size, ItemStack.f_41583_);
        for (int i = 0; i < size; i++) next.set(i, stacks.get(i).m_41777_());
        // The list is replaced as a whole instead of edited in place, so its size follows the
        // latest update.
        ITEMS = next;
    }

    public static ItemStack get(int slot) {
        // Out-of-range slots, including negative ones, return the empty stack instead of throwing.
        return slot >= 0 && slot < ITEMS.size() ? ITEMS.get(slot) : ItemStack.f_41583_;
    }

    public static int slotCount() {
        // One entry is the reserve, so a list of 55 reports 54 slots; an empty list reports 0.
        return Math.max(0, ITEMS.size() - 1);
    }

    public static ItemStack reservedHand() {
        return ITEMS.isEmpty() ? ItemStack.f_41583_ : ITEMS.get(ITEMS.size() - 1);
    }

    public static int usedSlots() {
        int used = 0;
        for (int i = 0; i < slotCount(); i++) if (!ITEMS.get(i).m_41619_()) used++;
        return used;
    }

    public static void clear() {
        // Clearing empties each entry but keeps the current size, so slot counts stay the same
        // until the next set.
        for (int i = 0; i < ITEMS.size(); i++) ITEMS.set(i, ItemStack.f_41583_);
    }
}
