/*
 * Turns a SymbioteMassEntity into a filled vial stack when the held empty vial is used on it. The
 * handler returns PASS for any other target and FAIL when the mass refuses capture or no vial item
 * exists for its species. Otherwise it builds the filled stack through AddonSymbioteVialRegistry
 * for addon species or VialItems for built-in variants. It copies the mass's identity, growth,
 * refused host, weakened timer, visual scale and bond history into the stack's tag, swaps the
 * stack into the player's hand and calls m_146870_ on the mass.
 */
package com.obdenix.symbiotesunleashed.item;

import com.obdenix.symbiotesunleashed.api.AddonSymbioteVialRegistry;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class EmptySymbioteVialItem extends Item {
    public EmptySymbioteVialItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Any target that is not a SymbioteMassEntity gets PASS, so the vial leaves that
        // interaction unclaimed instead of failing it.
        if (!(target instanceof SymbioteMassEntity mass)) {
            return InteractionResult.PASS;
        }
        if (!mass.canBeCaptured()) {
            return InteractionResult.FAIL;
        }
        // When f_46443_ is set on the player's level, SUCCESS is returned here, so no lookups, tag
        // writes, hand swap or m_146870_ call happen in that case.
        if (player.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        ResourceLocation addonId = mass.getAddonSpeciesId();
        // An addon species with no registered vial cannot be stored, so the mass stays in the
        // world.
        if (addonId != null && AddonSymbioteVialRegistry.find(addonId) == null) {
            return InteractionResult.FAIL;
        }
        // Built-in variants without a containment vial fail with a status message, which is only
        // sent when the player is a ServerPlayer.
        if (addonId == null && !mass.getVariant().hasContainmentVial()) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237113_("This symbiote strain can no longer be stored in a standard vial."), true);
            }
            return InteractionResult.FAIL;
        }

        // Addon species use the registry's stack with false, which is also the flag the creative
        // tab uses for its standard addon vials; built-in variants use VialItems' per-variant
        // item.
        ItemStack filled = addonId != null
                ? AddonSymbioteVialRegistry.stack(addonId, false)
                : new ItemStack(VialItems.symbioteVialItem(mass.getVariant()));
        // This check comes before any tag write or removal, so a failed build leaves both the held
        // vial and the mass untouched.
        if (filled.m_41619_()) {
            return InteractionResult.FAIL;
        }
        filled.m_41784_().m_128362_("SymbioteIdentity", mass.getSymbioteIdentity());
        // Growth is written only when positive, so a mass that consumed nothing leaves no Growth
        // key.
        if (mass.getConsumedSymbiotes() > 0) {
            filled.m_41784_().m_128405_("Growth", mass.getConsumedSymbiotes());
        }
        if (mass.getRefusedHostPlayerUuid() != null) {
            filled.m_41784_().m_128362_("RefusedHostPlayer", mass.getRefusedHostPlayerUuid());
        }
        if (mass.isRemovalWeakened()) {
            filled.m_41784_().m_128356_("RemovalWeakTicks", mass.removalWeakTicksRemaining());
        }
        filled.m_41784_().m_128350_("GeneticVisualScale", mass.getGeneticVisualScale());
        // writeBondHistory must run before the hybrid block, which reads back any BondHistory
        // compound written here and adds to it.
        mass.writeBondHistory(filled);
        // Hybrid genomes are carried inside the bond history compound (10 = compound tag type)
        if (mass.getVariant() == SymbioteVariant.HYBRID && !mass.getHybridGenome().m_128456_()) {
            // Reusing the existing compound keeps the entries from writeBondHistory; a new
            // compound is made only when none is there.
            CompoundTag history = filled.m_41784_().m_128425_("BondHistory", 10)
                    ? filled.m_41784_().m_128469_("BondHistory")
                    : new CompoundTag();
            history.m_128365_("HybridGenome", mass.getHybridGenome());
            filled.m_41784_().m_128365_("BondHistory", history);
        }

        player.m_9236_().m_5594_(null, mass.m_20183_(), SoundEvents.f_11770_, SoundSource.PLAYERS, 1.0F, 0.9F);
        // The hand swap happens before the mass is removed, so the entity is discarded only after
        // the filled vial is in place.
        VialStackExchange.replaceOne(player, hand, stack, filled);
        mass.m_146870_();
        return InteractionResult.CONSUME;
    }
}
