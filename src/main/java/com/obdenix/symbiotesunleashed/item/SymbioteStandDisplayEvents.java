/*
 * Lets an armor stand show a filled symbiote vial in its chest slot. Right-clicking a stand with a
 * filled vial puts one copy of it there, and sneaking with an empty hand takes it back into the
 * inventory; both entity-interact events go to the same handler. While a vial is shown, the
 * stand's invisibility is saved in its persistent data and forced off, and a per-tick check keeps
 * it off. Taking the vial back writes the saved value back. The static helpers also report whether
 * a stack is a filled vial and which species it holds.
 */
package com.obdenix.symbiotesunleashed.item;

import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SymbioteStandDisplayEvents {
    /**
     * Persistent-data key that holds the stand's invisibility as it was before the first vial went
     * in.
     */
    private static final String ORIGINAL_INVISIBLE = "SU_StandVialOriginalInvisible";
    /**
     * Persistent-data key marking that the saved invisibility value is live; both keys are written
     * and cleared together.
     */
    private static final String DISPLAY_ACTIVE = "SU_StandVialDisplay";

    private SymbioteStandDisplayEvents() {
    }

    /**
     * Both the base vial item and the reinforced expansion vial count as filled, and any other
     * item returns false.
     */
    public static boolean isFilledVial(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        return stack.m_41720_() instanceof SymbioteVialItem
            || stack.m_41720_() instanceof ExpansionContent.ReinforcedSymbioteVialItem;
    }

    /**
     * Addon vials report only the path part of their species id and base vials report their
     * variant id. Reinforced expansion vials always use their variant id, and any non-vial stack
     * gives an empty string.
     */
    public static String speciesId(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "";
        }
        if (stack.m_41720_() instanceof SymbioteVialItem vial) {
            return vial.addonSpeciesId() == null ? vial.variant().id() : vial.addonSpeciesId().m_135815_();
        }
        if (stack.m_41720_() instanceof ExpansionContent.ReinforcedSymbioteVialItem vial) {
            return vial.variant().id();
        }
        return "";
    }

    /**
     * Only base vial items carry an addon id, so reinforced expansion vials and built-in variant
     * vials both give null.
     */
    public static ResourceLocation addonSpeciesId(ItemStack stack) {
        if (stack == null || !(stack.m_41720_() instanceof SymbioteVialItem vial)) {
            return null;
        }
        return vial.addonSpeciesId();
    }

    @SubscribeEvent
    public static void onArmorStandInteract(PlayerInteractEvent.EntityInteract event) {
        interact(event, event.getTarget());
    }

    @SubscribeEvent
    public static void onArmorStandInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        interact(event, event.getTarget());
    }

    private static void interact(PlayerInteractEvent event, Entity target) {
        if (!(target instanceof ArmorStand stand)) {
            return;
        }
        Player player = event.getEntity();
        ItemStack held = player.m_21120_(event.getHand());
        ItemStack display = stand.m_6844_(EquipmentSlot.CHEST);
        boolean displaying = isFilledVial(display);
        boolean inserting = isFilledVial(held);
        // Taking a vial back needs a vial on display, an empty interacting hand and the player
        // sneaking.
        boolean removing = displaying && held.m_41619_() && player.m_6144_();
        // An interaction with neither a shown nor a held vial is left to normal armor stand
        // handling.
        if (!displaying && !inserting) {
            return;
        }

        // The event is cancelled on both sides so the vanilla equipment swap never runs, even when
        // nothing below changes. For example, right-clicking a stand that shows a vial without
        // sneaking does nothing at all.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(player.m_9236_().f_46443_));
        if (player.m_9236_().f_46443_) {
            return;
        }

        if (removing) {
            // The slot is cleared before visibility is restored, so the tick handler no longer
            // sees a vial and cannot force the stand visible again. Whatever does not fit in the
            // inventory is dropped at the player.
            ItemStack returned = display.m_41777_();
            stand.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            restoreStandVisibility(stand);
            if (!player.m_150109_().m_36054_(returned)) {
                player.m_36176_(returned, false);
            }
            return;
        }

        // A stand that already shows a vial keeps it, and the held vial is not swapped in.
        if (!display.m_41619_()) {
            return;
        }
        // Exactly one vial goes on display from a stack of any size, and creative players keep
        // theirs.
        ItemStack copy = held.m_41777_();
        copy.m_41764_(1);
        stand.m_8061_(EquipmentSlot.CHEST, copy);
        if (!player.m_150110_().f_35937_) {
            held.m_41774_(1);
        }
        markInvisibleWhileDisplaying(stand);
    }

    @SubscribeEvent
    public static void onStandTick(LivingEvent.LivingTickEvent event) {
        // Runs for every living entity, so anything that is not a server-side stand returns at
        // once.
        if (!(event.getEntity() instanceof ArmorStand stand) || stand.m_9236_().f_46443_) {
            return;
        }
        // Keep a stand that displays a vial visible
        if (isFilledVial(stand.m_6844_(EquipmentSlot.CHEST))
            && stand.m_20145_()
            && stand.getPersistentData().m_128471_(DISPLAY_ACTIVE)) {
            stand.m_6842_(false);
        }
    }

    /**
     * Saves the invisibility only once per display session, so a second call while the flag is set
     * cannot overwrite the original value with the forced false.
     */
    private static void markInvisibleWhileDisplaying(ArmorStand stand) {
        CompoundTag persistent = stand.getPersistentData();
        if (!persistent.m_128471_(DISPLAY_ACTIVE)) {
            persistent.m_128379_(ORIGINAL_INVISIBLE, stand.m_20145_());
            persistent.m_128379_(DISPLAY_ACTIVE, true);
        }
        stand.m_6842_(false);
    }

    /**
     * Leaves a stand that never went through markInvisibleWhileDisplaying with its current
     * invisibility. Otherwise it restores the saved value and removes both keys.
     */
    private static void restoreStandVisibility(ArmorStand stand) {
        CompoundTag persistent = stand.getPersistentData();
        if (!persistent.m_128471_(DISPLAY_ACTIVE)) {
            return;
        }
        stand.m_6842_(persistent.m_128471_(ORIGINAL_INVISIBLE));
        persistent.m_128473_(ORIGINAL_INVISIBLE);
        persistent.m_128473_(DISPLAY_ACTIVE);
    }
}
