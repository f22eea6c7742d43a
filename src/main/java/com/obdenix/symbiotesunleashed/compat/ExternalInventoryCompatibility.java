/*
 * Moves item stacks out of a player's curio slots and cosmetic armor slots into an NBT tag, and
 * later puts them back, reaching both optional mods' APIs only through reflection. capture clears
 * each slot as it records it, writing one entry per non-empty stack with its slot index, plus the
 * slot type and a cosmetic flag for curios. restore writes each entry back only into the same
 * slot, and only if that slot still exists and is empty; it returns every stack it could not
 * place. allStoredItems reads all stored stacks without touching the player. Failures are logged
 * once per mod and direction through warnOnce, whose four flags are shared static state.
 */
package com.obdenix.symbiotesunleashed.compat;

import com.obdenix.symbiotesunleashed.SymbiotesUnleashed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;

/**
 * Optional integration points for mods that keep extra player state outside the
 * primary inventory and vanilla equipment slots.
 */
public final class ExternalInventoryCompatibility {
    private static final String CURIOS_MOD_ID = "curios";
    private static final String COSMETIC_ARMOR_MOD_ID = "cosmeticarmorreworked";

    /**
     * Top-level keys of the tag that capture returns. Each holds a list of entries built by
     * stackEntry.
     */
    private static final String KEY_CURIOS = "Curios";
    private static final String KEY_COSMETIC_ARMOR = "CosmeticArmorReworked";
    /**
     * Per-entry keys: curio entries carry all four, while cosmetic armor entries carry only Stack
     * and SlotIndex.
     */
    private static final String KEY_STACK = "Stack";
    private static final String KEY_SLOT_TYPE = "SlotType";
    private static final String KEY_SLOT_INDEX = "SlotIndex";
    private static final String KEY_COSMETIC = "Cosmetic";

    /**
     * One flag per mod and direction. warnOnce sets a flag on the first failure so later failures
     * of the same kind are silent, and nothing here resets it.
     */
    private static boolean warnedCuriosCapture;
    private static boolean warnedCuriosRestore;
    private static boolean warnedCosmeticCapture;
    private static boolean warnedCosmeticRestore;

    private ExternalInventoryCompatibility() {
    }

    /**
     * A list is stored only when it is non-empty, so a player with nothing captured gets a tag
     * with no keys. Capture is destructive: the stacks are removed from their slots, so the
     * returned tag is their only record until restore runs.
     */
    public static CompoundTag capture(ServerPlayer player) {
        CompoundTag root = new CompoundTag();
        if (player == null) {
            return root;
        }

        if (ModList.get().isLoaded(CURIOS_MOD_ID)) {
            ListTag curios = captureCurios(player);
            if (!curios.isEmpty()) {
                root.m_128365_(KEY_CURIOS, curios);
            }
        }
        if (ModList.get().isLoaded(COSMETIC_ARMOR_MOD_ID)) {
            ListTag cosmetic = captureCosmeticArmor(player);
            if (!cosmetic.isEmpty()) {
                root.m_128365_(KEY_COSMETIC_ARMOR, cosmetic);
            }
        }

        return root;
    }

    /** Reinserts stored stacks; any entry that no longer has an exact compatible slot is released. */
    public static List<ItemStack> restore(ServerPlayer player, CompoundTag root) {
        // When a mod is no longer loaded, all of its saved stacks come back in the returned list
        // instead of being placed. This method puts returned stacks nowhere else.
        List<ItemStack> remainder = new ArrayList<>();
        if (player == null || root == null || root.m_128456_()) {
            return remainder;
        }

        if (root.m_128425_(KEY_CURIOS, 9)) {
            ListTag saved = root.m_128437_(KEY_CURIOS, 10);
            if (ModList.get().isLoaded(CURIOS_MOD_ID)) {
                restoreCurios(player, saved, remainder);
            } else {
                collectStacks(saved, remainder);
            }
        }
        if (root.m_128425_(KEY_COSMETIC_ARMOR, 9)) {
            ListTag saved = root.m_128437_(KEY_COSMETIC_ARMOR, 10);
            if (ModList.get().isLoaded(COSMETIC_ARMOR_MOD_ID)) {
                restoreCosmeticArmor(player, saved, remainder);
            } else {
                collectStacks(saved, remainder);
            }
        }
        return remainder;
    }

    /**
     * Reads the stacks without changing the player or the tag, whether or not either mod is
     * loaded. Stacks that read as m_41619_ are skipped.
     */
    public static List<ItemStack> allStoredItems(CompoundTag root) {
        List<ItemStack> out = new ArrayList<>();
        if (root == null || root.m_128456_()) {
            return out;
        }
        if (root.m_128425_(KEY_CURIOS, 9)) {
            collectStacks(root.m_128437_(KEY_CURIOS, 10), out);
        }
        if (root.m_128425_(KEY_COSMETIC_ARMOR, 9)) {
            collectStacks(root.m_128437_(KEY_COSMETIC_ARMOR, 10), out);
        }
        return out;
    }

    /**
     * Walks every slot type in the getCurios map, covering both the regular and the cosmetic stack
     * handler of each. An exception stops the walk and is logged once, but entries added before it
     * stay in the returned list. Their slots were already cleared, so that partial list still
     * holds the only record of those items.
     */
    private static ListTag captureCurios(ServerPlayer player) {
        ListTag saved = new ListTag();
        try {
            Object handler = getCuriosHandler(player);
            if (handler == null) return saved;
            Map<?, ?> curios = asMap(invoke(handler, "getCurios"));
            if (curios == null) return saved;

            for (Map.Entry<?, ?> entry : curios.entrySet()) {
                // The key is stored in its String.valueOf form, and restore looks the slot handler
                // up by this string.
                String slotType = String.valueOf(entry.getKey());
                Object stacksHandler = entry.getValue();
                if (stacksHandler == null) continue;
                captureCurioStackHandler(slotType, false, invoke(stacksHandler, "getStacks"), saved);
                captureCurioStackHandler(slotType, true, invoke(stacksHandler, "getCosmeticStacks"), saved);
            }
        } catch (Throwable t) {
            warnOnce(true, true, t);
        }
        return saved;
    }

    /**
     * Each slot is set to ItemStack.f_41583_ only after its entry is built, and the entry is added
     * only after that set call returns. An exception therefore leaves an item either still in its
     * slot or already in the list.
     */
    private static void captureCurioStackHandler(String slotType, boolean cosmetic, Object stackHandler, ListTag saved) throws Exception {
        if (stackHandler == null) return;
        // A getSlots result that is not a Number counts as 0 slots through asInt, so nothing is
        // captured from that handler.
        int slots = asInt(invoke(stackHandler, "getSlots"));
        Method getter = stackHandler.getClass().getMethod("getStackInSlot", int.class);
        Method setter = stackHandler.getClass().getMethod("setStackInSlot", int.class, ItemStack.class);
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = (ItemStack) getter.invoke(stackHandler, slot);
            if (stack == null || stack.m_41619_()) continue;
            CompoundTag entry = stackEntry(stack);
            entry.m_128359_(KEY_SLOT_TYPE, slotType);
            entry.m_128405_(KEY_SLOT_INDEX, slot);
            entry.m_128379_(KEY_COSMETIC, cosmetic);
            setter.invoke(stackHandler, slot, ItemStack.f_41583_);
            saved.add(entry);
        }
    }

    /**
     * If the handler or its map cannot be obtained, every saved stack goes to remainder. Otherwise
     * entries are placed one at a time. A stack goes to remainder when its slot type is missing,
     * its index is out of range for the current handler, the slot is occupied, or a reflective
     * call throws. Example: an entry with SlotIndex 3, checked against a handler whose getSlots is
     * 2, is returned rather than placed.
     */
    private static void restoreCurios(ServerPlayer player, ListTag saved, List<ItemStack> remainder) {
        Map<?, ?> curios;
        try {
            Object handler = getCuriosHandler(player);
            curios = handler == null ? null : asMap(invoke(handler, "getCurios"));
        } catch (Throwable t) {
            warnOnce(true, false, t);
            collectStacks(saved, remainder);
            return;
        }
        if (curios == null) {
            collectStacks(saved, remainder);
            return;
        }

        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.m_128728_(i);
            ItemStack stack = readStack(entry);
            // Entries whose read stack is m_41619_ are skipped and not added to remainder.
            if (stack.m_41619_()) continue;
            try {
                Object stacksHandler = curios.get(entry.m_128461_(KEY_SLOT_TYPE));
                if (stacksHandler == null) {
                    remainder.add(stack);
                    continue;
                }
                Object dynamic = invoke(stacksHandler, entry.m_128471_(KEY_COSMETIC) ? "getCosmeticStacks" : "getStacks");
                int slot = entry.m_128451_(KEY_SLOT_INDEX);
                if (dynamic == null || slot < 0 || slot >= asInt(invoke(dynamic, "getSlots"))) {
                    remainder.add(stack);
                    continue;
                }
                Method getter = dynamic.getClass().getMethod("getStackInSlot", int.class);
                Method setter = dynamic.getClass().getMethod("setStackInSlot", int.class, ItemStack.class);
                ItemStack existing = (ItemStack) getter.invoke(dynamic, slot);
                if (existing == null || existing.m_41619_()) {
                    setter.invoke(dynamic, slot, stack.m_41777_());
                } else {
                    remainder.add(stack);
                }
            } catch (Throwable t) {
                warnOnce(true, false, t);
                remainder.add(stack);
            }
        }
    }

    /**
     * Calls the API's static getCuriosInventory for the player and unwraps the LazyOptional it
     * returns. A result that is not a LazyOptional, or one that resolves to nothing, gives null,
     * which callers treat as nothing to capture or as everything to return.
     */
    private static Object getCuriosHandler(ServerPlayer player) throws Exception {
        Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
        Method getInventory = api.getMethod("getCuriosInventory", LivingEntity.class);
        Object lazyObject = getInventory.invoke(null, player);
        if (!(lazyObject instanceof LazyOptional<?> lazy)) return null;
        return lazy.resolve().orElse(null);
    }

    /**
     * Follows the curio capture pattern, but over the single slot list from
     * getCosmeticArmorStacks, keyed only by slot index. On an exception, entries captured before
     * it stay in the returned list.
     */
    private static ListTag captureCosmeticArmor(ServerPlayer player) {
        ListTag saved = new ListTag();
        try {
            Object stacks = getCosmeticArmorStacks(player.m_20148_());
            if (stacks == null) return saved;
            int slots = asInt(invoke(stacks, "getSlots"));
            Method getter = stacks.getClass().getMethod("getStackInSlot", int.class);
            Method setter = stacks.getClass().getMethod("setStackInSlot", int.class, ItemStack.class);
            for (int slot = 0; slot < slots; slot++) {
                ItemStack stack = (ItemStack) getter.invoke(stacks, slot);
                if (stack == null || stack.m_41619_()) continue;
                CompoundTag entry = stackEntry(stack);
                entry.m_128405_(KEY_SLOT_INDEX, slot);
                setter.invoke(stacks, slot, ItemStack.f_41583_);
                saved.add(entry);
            }
        } catch (Throwable t) {
            warnOnce(false, true, t);
        }
        return saved;
    }

    /**
     * The slot list, slot count and accessors are resolved once, before any entry is placed, and a
     * failure there returns every saved stack in remainder. Each entry is then placed at its
     * SlotIndex only if that index is below the slot count read now and the slot is currently
     * empty; otherwise the stack is returned.
     */
    private static void restoreCosmeticArmor(ServerPlayer player, ListTag saved, List<ItemStack> remainder) {
        Object stacks;
        int slots;
        Method getter;
        Method setter;
        try {
            stacks = getCosmeticArmorStacks(player.m_20148_());
            if (stacks == null) {
                collectStacks(saved, remainder);
                return;
            }
            slots = asInt(invoke(stacks, "getSlots"));
            getter = stacks.getClass().getMethod("getStackInSlot", int.class);
            setter = stacks.getClass().getMethod("setStackInSlot", int.class, ItemStack.class);
        } catch (Throwable t) {
            warnOnce(false, false, t);
            collectStacks(saved, remainder);
            return;
        }

        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.m_128728_(i);
            ItemStack stack = readStack(entry);
            if (stack.m_41619_()) continue;
            try {
                int slot = entry.m_128451_(KEY_SLOT_INDEX);
                if (slot < 0 || slot >= slots) {
                    remainder.add(stack);
                    continue;
                }
                ItemStack existing = (ItemStack) getter.invoke(stacks, slot);
                if (existing == null || existing.m_41619_()) {
                    setter.invoke(stacks, slot, stack.m_41777_());
                } else {
                    remainder.add(stack);
                }
            } catch (Throwable t) {
                warnOnce(false, false, t);
                remainder.add(stack);
            }
        }
    }

    /**
     * Calls the API's static getCAStacks with the player's UUID. The result is used only through
     * reflective getSlots, getStackInSlot and setStackInSlot.
     */
    private static Object getCosmeticArmorStacks(UUID playerId) throws Exception {
        Class<?> api = Class.forName("lain.mods.cos.api.CosArmorAPI");
        return api.getMethod("getCAStacks", UUID.class).invoke(null, playerId);
    }

    /**
     * Stores the stack's saved form under Stack, so slot metadata can sit beside it in the same
     * entry.
     */
    private static CompoundTag stackEntry(ItemStack stack) {
        CompoundTag entry = new CompoundTag();
        entry.m_128365_(KEY_STACK, stack.m_41739_(new CompoundTag()));
        return entry;
    }

    /**
     * A null entry, or one without a Stack compound, yields ItemStack.f_41583_; callers then check
     * the result with m_41619_.
     */
    private static ItemStack readStack(CompoundTag entry) {
        return entry != null && entry.m_128425_(KEY_STACK, 10)
                ? ItemStack.m_41712_(entry.m_128469_(KEY_STACK))
                : ItemStack.f_41583_;
    }

    /**
     * Serves as the fallback whenever slots cannot be reached. Every stack that is not m_41619_ is
     * appended in list order.
     */
    private static void collectStacks(ListTag saved, List<ItemStack> out) {
        for (int i = 0; i < saved.size(); i++) {
            ItemStack stack = readStack(saved.m_128728_(i));
            if (!stack.m_41619_()) {
                out.add(stack);
            }
        }
    }

    /**
     * Calls a public no-argument method by name on the target's runtime class. Checked exceptions
     * propagate to the caller's catch.
     */
    private static Object invoke(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    private static Map<?, ?> asMap(Object value) {
        return value instanceof Map<?, ?> map ? map : null;
    }

    /**
     * Any value that is not a Number, including null, becomes 0, so the slot loops and range
     * checks above treat the handler as having no slots.
     */
    private static int asInt(Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * The curios flag picks the mod and the capture flag picks the direction, giving four
     * independent one-time warnings. The throwable is passed after the placeholder argument, so
     * the logger records its stack trace.
     */
    private static void warnOnce(boolean curios, boolean capture, Throwable t) {
        if (curios) {
            if (capture && warnedCuriosCapture) return;
            if (!capture && warnedCuriosRestore) return;
            if (capture) warnedCuriosCapture = true; else warnedCuriosRestore = true;
            SymbiotesUnleashed.LOGGER.warn("Curios keep-inventory compatibility {} failed; Curios will fall back to its normal behavior where possible.",
                    capture ? "capture" : "restore", t);
        } else {
            if (capture && warnedCosmeticCapture) return;
            if (!capture && warnedCosmeticRestore) return;
            if (capture) warnedCosmeticCapture = true; else warnedCosmeticRestore = true;
            SymbiotesUnleashed.LOGGER.warn("Cosmetic Armor Reworked keep-inventory compatibility {} failed; Cosmetic Armor will fall back to its normal behavior where possible.",
                    capture ? "capture" : "restore", t);
        }
    }
}
