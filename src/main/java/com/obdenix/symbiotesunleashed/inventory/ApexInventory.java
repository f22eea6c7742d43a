/*
 * Stores an extra inventory for each player in persistent data, as a list of compounds that each
 * hold a one-byte Slot and the stack. The slot count comes from ApexConfig, and the last nine
 * slots form a typed tool row that isAllowedInSlot enforces. load rebuilds the list and runs a
 * one-time migration; save writes it back while keeping entries past the current size. insert,
 * click and tickVialBreakouts each follow the same load, change, save cycle. A separate
 * reserved-hand stack and a copy helper for cloned players sit alongside.
 */
package com.obdenix.symbiotesunleashed.inventory;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.LivingArsenal;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.item.SymbioteVialItem;
import com.obdenix.symbiotesunleashed.item.VialBreakoutLogic;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;

public final class ApexInventory {
    /**
     * save keeps stored entries beyond the current size only while their slot is below 108.
     */
    public static final int MAX_SIZE = 108;
    private static final String KEY = "symbiotesunleashed_inventory";
    private static final String SLOT = "Slot";
    /**
     * Persistent-data flag showing that the tool-row migration in load has already run for this
     * player.
     */
    private static final String TOOL_ROW_MIGRATED = "symbiotesunleashed_inventory_tool_row_v1";
    public static final int TOOL_SLOT_COUNT = 9;
    public static final String RESERVED_HAND_KEY = "su_arsenal_reserved_hand";
    public static ItemStack reservedHand(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        // Tag type 10 is a compound; a missing or differently typed entry yields the empty stack.
        return data.m_128425_(RESERVED_HAND_KEY, 10) ? net.minecraft.world.item.ItemStack.m_41712_(data.m_128469_(RESERVED_HAND_KEY)) : net.minecraft.world.item.ItemStack.f_41583_;
    }
    public static void setReservedHand(net.minecraft.server.level.ServerPlayer player, ItemStack stack) {
        // An empty stack removes the key rather than storing it, so reservedHand then returns the
        // empty stack.
        if (stack.m_41619_()) player.getPersistentData().m_128473_(RESERVED_HAND_KEY);
        else player.getPersistentData().m_128365_(RESERVED_HAND_KEY, stack.m_41739_(new net.minecraft.nbt.CompoundTag()));
    }
    public static int firstToolSlot(int totalSize) {
        // With 36 slots the tool row starts at 27; with fewer than 9 slots it starts at 0, and
        // every slot is a tool slot.
        return Math.max(0, totalSize - TOOL_SLOT_COUNT);
    }

    public static int toolSlotIndex(int absoluteSlot, int totalSize) {
        // Maps an absolute slot to 0..8 within the tool row, or to -1 outside it; with 36 slots,
        // slot 30 gives 3, the food slot.
        return absoluteSlot < firstToolSlot(totalSize) || absoluteSlot >= totalSize
                ? -1
                : absoluteSlot - firstToolSlot(totalSize);
    }

    public static boolean isAllowedInSlot(int absoluteSlot, int totalSize, ItemStack stack) {
        // Empty stacks fit anywhere, and slots outside the tool row reach the default case and
        // accept any item; each tool slot accepts its item class or the item tag named for that
        // case.
        if (stack == null || stack.m_41619_()) return true;
        return switch (toolSlotIndex(absoluteSlot, totalSize)) {
            case 0 -> stack.m_41720_() instanceof SwordItem || stack.m_204117_(ItemTags.f_271388_);
            case 1 -> stack.m_41720_() instanceof PickaxeItem || stack.m_204117_(ItemTags.f_271360_);
            case 2 -> stack.m_41720_() instanceof AxeItem || stack.m_204117_(ItemTags.f_271207_);
            // Food slot: any item with food properties.
            case 3 -> stack.m_41720_().m_41473_() != null;
            case 4 -> stack.m_41720_() instanceof PotionItem;
            case 5 -> stack.m_41720_() instanceof ElytraItem || stack.m_150930_(Items.f_42741_);
            case 6 -> stack.m_150930_(Items.f_42747_);
            case 7 -> stack.m_41720_() instanceof BlockItem;
            case 8 -> stack.m_41720_() instanceof ShovelItem || stack.m_204117_(ItemTags.f_271138_);
            default -> true;
        };
    }

    private ApexInventory() {
    }

    public static int size() {
        return ApexConfig.inventorySlots();
    }

    public static NonNullList<ItemStack> load(ServerPlayer player) {
        int size = size();
        // Every slot starts empty, so slots absent from the tag stay empty.
        NonNullList<ItemStack> items = NonNullList.m_122780_(size, ItemStack.f_41583_);
        ListTag list = player.getPersistentData().m_128437_(KEY, 10);
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag tag = list.m_128728_(i);
            // Masking with 255 reads the signed byte as 0..255; entries at or past the current
            // size are skipped here, but save keeps them in the tag.
            int slot = tag.m_128445_(SLOT) & 255;
            if (slot < 0 || slot >= size) continue;
            items.set(slot, ItemStack.m_41712_(tag));
        }

        // The migration runs once: the flag is set even when nothing moved, and a misfit item with
        // no empty normal slot stays where it is.
        if (!player.getPersistentData().m_128471_(TOOL_ROW_MIGRATED)) {
            int normalSlots = firstToolSlot(size);
            boolean moved = false;
            // One-time migration: items in the tool row that don't fit their slot
            // move to the first free normal slot.
            for (int tool = normalSlots; tool < size; ++tool) {
                ItemStack legacy = items.get(tool);
                if (legacy.m_41619_() || isAllowedInSlot(tool, size, legacy)) continue;
                for (int normal = 0; normal < normalSlots; ++normal) {
                    if (!items.get(normal).m_41619_()) continue;
                    items.set(normal, legacy);
                    items.set(tool, ItemStack.f_41583_);
                    moved = true;
                    break;
                }
            }
            player.getPersistentData().m_128379_(TOOL_ROW_MIGRATED, true);
            if (moved) save(player, items);
        }
        return items;
    }

    public static void save(ServerPlayer player, NonNullList<ItemStack> items) {
        int size = size();
        ListTag list = new ListTag();
        // Only non-empty stacks below the current size are written, each tagged with its index as
        // a byte.
        for (int i = 0; i < size && i < items.size(); ++i) {
            ItemStack stack = items.get(i);
            if (stack.m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128344_(SLOT, (byte)i);
            stack.m_41739_(tag);
            list.add(tag);
        }
        // Old entries from the current size up to 107 are carried over, so shrinking the
        // configured size does not lose items in the cut slots; entries below the size are
        // replaced by the fresh list.
        ListTag old = player.getPersistentData().m_128437_(KEY, 10);
        for (int i = 0; i < old.size(); ++i) {
            CompoundTag tag = old.m_128728_(i);
            int slot = tag.m_128445_(SLOT) & 255;
            if (slot < size || slot >= MAX_SIZE) continue;
            list.add(tag.m_6426_());
        }
        player.getPersistentData().m_128365_(KEY, list);
    }

    public static ItemStack insert(ServerPlayer player, ItemStack input) {
        if (input.m_41619_()) return ItemStack.f_41583_;
        // Only normal slots are filled, never the tool row; the input is copied rather than
        // changed, and the caller gets back what did not fit.
        NonNullList<ItemStack> items = load(player);
        int normalSlots = firstToolSlot(items.size());
        ItemStack remaining = input.m_41777_();
        // Merging into existing stacks is capped at 64, as in the menu.
        for (int i = 0; i < normalSlots && !remaining.m_41619_(); ++i) {
            ItemStack existing = items.get(i);
            if (existing.m_41619_() || !ItemStack.m_150942_(existing, remaining)) continue;
            // Space is the stack's own maximum capped at 64: merging 40 into a stack of 50 with a
            // maximum of 64 moves 14 and leaves 26.
            int space = Math.min(existing.m_41741_(), 64) - existing.m_41613_();
            if (space <= 0) continue;
            int move = Math.min(space, remaining.m_41613_());
            existing.m_41769_(move);
            remaining.m_41774_(move);
        }
        // Leftovers then fill empty normal slots in order, at most one maximum-size stack each, so
        // the 26 above lands whole in the first empty slot.
        for (int i = 0; i < normalSlots && !remaining.m_41619_(); ++i) {
            if (!items.get(i).m_41619_()) continue;
            int move = Math.min(remaining.m_41741_(), remaining.m_41613_());
            ItemStack placed = remaining.m_41777_();
            placed.m_41764_(move);
            items.set(i, placed);
            remaining.m_41774_(move);
        }
        // A save happens only if something moved; when nothing fits, an unchanged copy comes back
        // and nothing is written.
        if (remaining.m_41613_() != input.m_41613_()) save(player, items);
        return remaining;
    }

    public static void click(ServerPlayer player, int slot, int button) {
        int size = size();
        // Only in-range slots and buttons 0 (left) and 1 (right) are handled.
        if (slot < 0 || slot >= size || button != 0 && button != 1) return;
        AbstractContainerMenu menu = player.f_36096_;
        // Clicks apply only while the player's base inventory menu is open, so the carried stack
        // always belongs to that menu.
        if (menu != player.f_36095_) return;
        // The slot that LivingArsenal reports as the active tool is locked against clicks.
        if (LivingArsenal.activeToolSlot(player) == slot) return;
        NonNullList<ItemStack> items = load(player);
        ItemStack stored = items.get(slot);
        ItemStack carried = menu.m_142621_();
        // Tool slots only accept items that fit them.
        if (!carried.m_41619_() && !isAllowedInSlot(slot, size, carried)) return;
        if (button == 0) {
            // On a left click, an empty hand takes the whole stack and an empty slot takes the
            // whole carried stack. Matching stacks merge up to the capped maximum, or swap when
            // the slot is already full, and differing stacks swap.
            if (carried.m_41619_()) {
                menu.m_142503_(stored.m_41777_());
                items.set(slot, ItemStack.f_41583_);
            } else if (stored.m_41619_()) {
                items.set(slot, carried.m_41777_());
                menu.m_142503_(ItemStack.f_41583_);
            } else if (ItemStack.m_150942_(stored, carried)) {
                int space = Math.min(stored.m_41741_(), 64) - stored.m_41613_();
                int move = Math.min(space, carried.m_41613_());
                if (move > 0) {
                    stored.m_41769_(move);
                    // carried is the menu's own stack, so shrinking it changes what the player
                    // holds; once it is empty, it is replaced by the empty stack.
                    carried.m_41774_(move);
                    if (carried.m_41619_()) menu.m_142503_(ItemStack.f_41583_);
                } else {
                    ItemStack tmp = stored.m_41777_();
                    items.set(slot, carried.m_41777_());
                    menu.m_142503_(tmp);
                }
            } else {
                ItemStack tmp = stored.m_41777_();
                items.set(slot, carried.m_41777_());
                menu.m_142503_(tmp);
            }
        } else if (carried.m_41619_()) {
            if (!stored.m_41619_()) {
                // A right click with an empty hand takes the larger half: from 7 the hand gets 4
                // and the slot keeps 3.
                int take = (stored.m_41613_() + 1) / 2;
                ItemStack picked = stored.m_41777_();
                picked.m_41764_(take);
                menu.m_142503_(picked);
                stored.m_41774_(take);
                if (stored.m_41619_()) items.set(slot, ItemStack.f_41583_);
            }
        } else if (stored.m_41619_()) {
            // A right click onto an empty slot places a single item.
            ItemStack one = carried.m_41777_();
            one.m_41764_(1);
            items.set(slot, one);
            carried.m_41774_(1);
            if (carried.m_41619_()) menu.m_142503_(ItemStack.f_41583_);
        } else if (ItemStack.m_150942_(stored, carried) && stored.m_41613_() < Math.min(stored.m_41741_(), 64)) {
            stored.m_41769_(1);
            carried.m_41774_(1);
            if (carried.m_41619_()) menu.m_142503_(ItemStack.f_41583_);
        }
        // Saving, broadcasting menu changes and syncing the client run after every handled click,
        // even when no item moved.
        save(player, items);
        menu.m_38946_();
        ApexNetwork.syncInventory(player);
    }

    public static void copy(ServerPlayer from, ServerPlayer to) {
        // Tag type 9 is a list; each key is copied only when the source has it, so otherwise the
        // target keeps its own value.
        if (from.getPersistentData().m_128425_(KEY, 9)) {
            to.getPersistentData().m_128365_(KEY, from.getPersistentData().m_128437_(KEY, 10).m_6426_());
        }
        if (from.getPersistentData().m_128425_(RESERVED_HAND_KEY, 10)) {
            to.getPersistentData().m_128365_(RESERVED_HAND_KEY, from.getPersistentData().m_128469_(RESERVED_HAND_KEY).m_6426_());
        }
        if (from.getPersistentData().m_128441_(TOOL_ROW_MIGRATED)) {
            to.getPersistentData().m_128379_(TOOL_ROW_MIGRATED, from.getPersistentData().m_128471_(TOOL_ROW_MIGRATED));
        }
    }

    /** True if the stored inventory holds an item whose id starts with the symbiote vial prefix. */
    public static boolean hasStandardVials(ServerPlayer player) {
        // Reads the raw tag instead of calling load, so it also sees entries past the current size
        // and never triggers the migration.
        if (player == null || !player.getPersistentData().m_128425_(KEY, 9)) return false;
        ListTag stored = player.getPersistentData().m_128437_(KEY, 10);
        for (int i = 0; i < stored.size(); i++)
            if (stored.m_128728_(i).m_128461_("id").startsWith("symbiotesunleashed:symbiote_vial_")) return true;
        return false;
    }

    /** Advances standard and reinforced vials kept in the stored inventory. */
    public static void tickVialBreakouts(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128425_(KEY, 9)) return;
        // load covers only slots below the current size, so vials stored past it are not advanced.
        NonNullList<ItemStack> items = load(player);
        boolean changed = false, visiblyChanged = false;
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i); if (stack.m_41619_()) continue;
            // The SymbioteBreakoutNext stamp and the count are captured before the tick so that
            // changes can be detected afterwards; a stack without a tag counts as stamp 0.
            long beforeStamp = stack.m_41782_() ? stack.m_41783_().m_128454_("SymbioteBreakoutNext") : 0L; int beforeCount = stack.m_41613_();
            if (stack.m_41720_() instanceof SymbioteVialItem vial)
                VialBreakoutLogic.inventoryTick(stack, player.m_9236_(), player,
                        vial.variant(), vial.isAddonReinforced(), vial.addonSpeciesId());
            else if (stack.m_41720_() instanceof ExpansionContent.ReinforcedSymbioteVialItem reinforced)
                VialBreakoutLogic.inventoryTick(stack, player.m_9236_(), player, reinforced.variant(), true);
            else continue;
            long afterStamp = stack.m_41782_() ? stack.m_41783_().m_128454_("SymbioteBreakoutNext") : 0L;
            // A new stamp or count means the schedule or the stack changed and must be persisted.
            if (stack.m_41613_() != beforeCount || afterStamp != beforeStamp) changed = true;
            if (stack.m_41613_() != beforeCount) visiblyChanged = true;
            // A vial used up by the tick becomes the empty stack, so save leaves it out.
            if (stack.m_41619_()) items.set(i, ItemStack.f_41583_);
        }
        if (changed) save(player, items);
        // Only a count change needs a client resync; a new schedule stamp alone does not.
        if (visiblyChanged) ApexNetwork.syncInventory(player);
    }
}
