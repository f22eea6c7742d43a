/*
 * Reads and writes the first slot of the "nano_tech" Curios slot type on a living entity. Reads go
 * through getSlotResult, which gives an empty result for a null entity. Writes go through
 * setEquippedStack, and clearEquippedStack reuses it.
 */
package com.obdenix.symbiotesunleashed.integration.curios;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public final class NanoTechCurios {
    public static final String SLOT_ID = "nano_tech";

    private NanoTechCurios() {
    }

    public static Optional<SlotResult> getSlotResult(LivingEntity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        // Index 0 means only the first slot of this type is looked up.
        return CuriosApi.getCuriosHelper().findCurio(entity, SLOT_ID, 0);
    }

    public static ItemStack getEquippedStack(LivingEntity entity) {
        return getSlotResult(entity)
                .map(SlotResult::stack)
                .orElse(ItemStack.f_41583_);
    }

    public static boolean hasNanoTechEquipped(LivingEntity entity) {
        return !getEquippedStack(entity).m_41619_();
    }

    public static void setEquippedStack(LivingEntity entity, ItemStack stack) {
        if (entity == null) {
            return;
        }
        // Does nothing if the entity has no Curios inventory; a null stack is written as f_41583_.
        CuriosApi.getCuriosInventory(entity).ifPresent(handler -> handler.setEquippedCurio(SLOT_ID, 0, stack == null ? ItemStack.f_41583_ : stack));
    }

    public static void clearEquippedStack(LivingEntity entity) {
        setEquippedStack(entity, ItemStack.f_41583_);
    }
}
