/*
 * Item for a filled symbiote vial, holding either a built-in variant or a registered addon
 * species, and optionally reinforced. Its name comes from the addon definition, from the hybrid
 * genome in the stack's bond history, or from the variant. Every inventory tick hands off to
 * VialBreakoutLogic, which may release the contents on its own. Using the vial on a block releases
 * one on purpose: it spawns a symbiote mass carrying the stack's stored tags at the clicked face
 * and swaps the filled vial for an empty one of the matching kind.
 */
package com.obdenix.symbiotesunleashed.item;

import com.obdenix.symbiotesunleashed.HybridGenome;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class SymbioteVialItem extends Item {
    /**
     * For addon vials this is always PREDATOR, which breakoutChance treats as a low-pressure
     * phenotype, so addon vials break out at the low-pressure rate.
     */
    private final SymbioteVariant variant;
    /**
     * Non-null only for addon vials; every other method checks it to choose between addon and
     * variant handling.
     */
    private final ResourceLocation addonSpeciesId;
    private final boolean addonReinforced;

    public SymbioteVialItem(SymbioteVariant variant, Properties properties) {
        super(properties);
        this.variant = variant;
        this.addonSpeciesId = null;
        this.addonReinforced = false;
    }

    /**
     * A null id is rejected because the rest of the class uses a null addonSpeciesId to recognise
     * a built-in variant vial.
     */
    protected SymbioteVialItem(ResourceLocation addonSpeciesId, boolean reinforced, Properties properties) {
        super(properties);
        if (addonSpeciesId == null) {
            throw new IllegalArgumentException("Addon species ID required");
        }
        this.addonSpeciesId = addonSpeciesId;
        this.addonReinforced = reinforced;
        this.variant = SymbioteVariant.PREDATOR;
    }

    public ResourceLocation addonSpeciesId() {
        return addonSpeciesId;
    }

    public boolean isAddonReinforced() {
        return addonReinforced;
    }

    public SymbioteVariant variant() {
        return variant;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // An addon id that is missing from the registry still gets a name, made from the full id
        // string followed by " Symbiote Vial".
        if (addonSpeciesId != null) {
            AddonSymbioteDefinition def = AddonSymbioteRegistry.find(addonSpeciesId);
            String name = def == null ? addonSpeciesId.toString() : def.displayName();
            return Component.m_237113_(name + (addonReinforced ? " Reinforced Symbiote Vial" : " Symbiote Vial"));
        }
        // Hybrid vials are named after the phenotype of the compound at BondHistory then
        // HybridGenome, where tag type 10 means a compound. If either level is missing, the plain
        // variant name is used.
        if (variant == SymbioteVariant.HYBRID && stack.m_41782_()) {
            CompoundTag bondHistory = stack.m_41783_().m_128425_("BondHistory", 10) ? stack.m_41783_().m_128469_("BondHistory") : null;
            if (bondHistory != null && bondHistory.m_128425_("HybridGenome", 10)) {
                return Component.m_237113_(HybridGenome.phenotypeLabel(HybridGenome.profileId(bondHistory.m_128469_("HybridGenome"))) + " Symbiote Vial");
            }
        }
        return Component.m_237113_(variant.fullDisplayName() + " Symbiote Vial");
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
        super.m_6883_(stack, level, entity, slotId, selected);
        VialBreakoutLogic.inventoryTick(stack, level, entity, variant, addonReinforced, addonSpeciesId);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Hybrid and voidborn base vials can never be placed, and an addon vial whose species is
        // no longer registered fails as well.
        if (addonSpeciesId == null && (variant == SymbioteVariant.HYBRID || variant == SymbioteVariant.VOIDBORN)) {
            return InteractionResult.FAIL;
        }
        if (addonSpeciesId != null && AddonSymbioteRegistry.find(addonSpeciesId) == null) {
            return InteractionResult.FAIL;
        }
        Level level = context.m_43725_();
        // The mass goes into the block next to the clicked face, which must have an empty
        // collision shape, such as the air above a clicked floor.
        BlockPos placePos = context.m_8083_().m_121945_(context.m_43719_());
        if (!level.m_8055_(placePos).m_60812_(level, placePos).m_83281_()) {
            return InteractionResult.FAIL;
        }
        // Only the server spawns the mass; the client returns a success result without knowing
        // whether the spawn later fails.
        if (!level.f_46443_) {
            SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
            if (mass == null) {
                return InteractionResult.FAIL;
            }
            // An addon mass takes its species from the id, and any other mass takes its species
            // from the variant. Bond history, genome, identity, growth, scale and refusal are then
            // copied from the stack in the same way VialBreakoutLogic.releaseOne copies them.
            if (addonSpeciesId != null) {
                mass.setAddonSpeciesId(addonSpeciesId);
            } else {
                mass.setVariant(variant);
            }
            mass.readBondHistory(context.m_43722_());
            if (variant == SymbioteVariant.HYBRID && context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128425_("BondHistory", 10)) {
                CompoundTag bondHistory = context.m_43722_().m_41783_().m_128469_("BondHistory");
                if (bondHistory.m_128425_("HybridGenome", 10)) {
                    mass.setHybridGenome(bondHistory.m_128469_("HybridGenome"));
                }
            }
            if (context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128403_("SymbioteIdentity")) {
                mass.setSymbioteIdentity(context.m_43722_().m_41783_().m_128342_("SymbioteIdentity"));
            }
            // Growth becomes the mass's consumed-symbiote count, clamped at zero; a stack with no
            // tag counts as 0.
            int growth = context.m_43722_().m_41782_()
                ? Math.max(0, context.m_43722_().m_41783_().m_128451_("Growth"))
                : 0;
            mass.setConsumedSymbiotesForContainment(growth);
            if (context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128441_("GeneticVisualScale")) {
                mass.setGeneticVisualScale(context.m_43722_().m_41783_().m_128457_("GeneticVisualScale"));
            }
            if (context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128403_("RefusedHostPlayer")) {
                mass.setRefusedHostPlayerUuid(context.m_43722_().m_41783_().m_128342_("RefusedHostPlayer"));
            }
            boolean removalWeak = false;
            if (context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128441_("RemovalWeakTicks")) {
                // A stored weakness timer larger than Integer.MAX_VALUE is capped before the cast,
                // so the int cannot wrap to a negative value.
                long remaining = Math.max(0L, context.m_43722_().m_41783_().m_128454_("RemovalWeakTicks"));
                if (remaining > 0L) {
                    mass.setRemovalWeaknessTicks((int) Math.min(Integer.MAX_VALUE, remaining));
                    removalWeak = true;
                }
            }
            // A weakened mass starts at 20% of its max health but never below 1: a max of 40 gives
            // 8, and a max of 3 gives 1 instead of 0.6. Otherwise it starts at full health.
            mass.m_21153_(removalWeak ? Math.max(1.0F, mass.m_21233_() * 0.20F) : mass.m_21233_());
            // The mass is centred in the block, lifted 0.02 above its floor and faces the player's
            // yaw, or yaw 0 when the context has no player.
            mass.m_7678_(placePos.m_123341_() + 0.5D, placePos.m_123342_() + 0.02D, placePos.m_123343_() + 0.5D, context.m_43723_() == null ? 0.0F : context.m_43723_().m_146908_(), 0.0F);
            // Both the collision check and the world add must pass before giveEmptyVial runs, so a
            // failed spawn leaves the vial stack untouched.
            if (!level.m_45786_(mass)) {
                return InteractionResult.FAIL;
            }
            if (!level.m_7967_(mass)) {
                return InteractionResult.FAIL;
            }
            level.m_5594_(null, placePos, SoundEvents.f_11769_, SoundSource.PLAYERS, 1.0F, 0.82F);
            giveEmptyVial(context.m_43723_(), context.m_43722_(), context.m_43724_(), addonReinforced);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /**
     * With no player in the context, no empty vial is handed out and this method does not change
     * the filled stack.
     */
    private static void giveEmptyVial(Player player, ItemStack filledStack, InteractionHand hand, boolean reinforced) {
        if (player == null) {
            return;
        }
        // A reinforced vial gives back a reinforced empty vial and any other gives an ordinary
        // one; VialStackExchange.replaceOne performs the exchange.
        Item empty = reinforced ? ExpansionContent.REINFORCED_EMPTY_VIAL.get() : VialItems.EMPTY_VIAL.get();
        VialStackExchange.replaceOne(player, hand, filledStack, new ItemStack(empty));
    }
}
