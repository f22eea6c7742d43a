/*
 * Manages a glass containment chamber that holds one symbiote mass, tracked by its entity UUID.
 * Alongside the UUID it keeps a mirror of the vial that filled it (variant, growth, tier, refused
 * host, identity, bond history, weakness ticks, visual scale), so the contents can be turned back
 * into a vial or dropped as one. A second mass UUID marks a sealed hybrid-growth phase: nutrient
 * packs and genetic stabilizers feed counters that finishHybridGrowth turns into a hybrid or
 * anomaly child, which then becomes the contained mass. Separate tick routines advance an
 * observation sample and a DNA sequencing run, and both count on the same progress field. Every
 * change that alters stored state ends with sync().
 */
package com.obdenix.symbiotesunleashed.expansion;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.HybridGenome;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.item.VialItems;
import com.obdenix.symbiotesunleashed.item.VialStackExchange;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Vector3f;

/**
 * Holds the expansion's registrations and the chamber block entity that uses its consumable items.
 */
public final class ExpansionContent {
    /**
     * Blocks register under the same namespace string as the items below.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "symbiotesunleashed");
    /**
     * Given back in place of a reinforced filled vial when its contents go into the chamber, and
     * accepted by the chamber as the tier that yields a reinforced vial on extraction.
     */
    public static final RegistryObject<Item> REINFORCED_EMPTY_VIAL = ITEMS.register("reinforced_empty_symbiote_vial", () -> new ReinforcedEmptyVialItem(new Item.Properties().m_41487_(16)));
    /**
     * Fed into the chamber during hybrid growth, and counted up to a cap of 3.
     */
    public static final RegistryObject<Item> NUTRIENT_PACK = ITEMS.register("symbiote_nutrient_pack", () -> new NutrientPackItem(new Item.Properties().m_41487_(16)));
    /**
     * Fed into the chamber during hybrid growth; each one adds 8 points to the stability used for
     * the hybrid-versus-anomaly roll.
     */
    public static final RegistryObject<Item> GENETIC_STABILIZER = ITEMS.register("genetic_stabilizer", () -> new Item(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));

    /**
     * The fields below copy a vial's contents, so a mass loaded from a vial can be rebuilt as an
     * equal vial later.
     */
    public static final class ExpansionBlockEntity extends BlockEntity {
        /**
         * A blank value, together with a null containedMassUuid, is the test the use handler
         * applies for an empty chamber.
         */
        private String variantId = "";
        private int growth;
        private boolean reinforced;
        @Nullable private UUID refusedHostPlayerUuid;
        @Nullable private UUID symbioteIdentity;
        private CompoundTag vialBondHistory = new CompoundTag();
        private long vialRemovalWeakTicks;
        private float vialGeneticVisualScale = 1F;
        /**
         * Shared tick counter for both the observation and the DNA sequencing routines; cleared
         * whenever the contents change.
         */
        private long progress;
        @Nullable private UUID containedMassUuid;
        /**
         * Non-null only while hybrid growth runs; it locks the door and routes held items to the
         * nutrient and stabilizer counters.
         */
        @Nullable private UUID hybridSecondMassUuid;
        private String hybridSecondVariantId = "";
        private long hybridGrowthProgress;
        private int hybridNutrients;
        private int hybridStabilizers;
        private int hybridStability;
        /**
         * Zero means no seed was chosen, and finishHybridGrowth then draws a random one.
         */
        private long hybridSeed;
        private boolean sampleReady;
        private CompoundTag dnaPayload = new CompoundTag();
        private boolean dnaReady;
        private boolean containmentDoorOpen;

        /**
         * Ends hybrid growth: rolls stability, builds the child, lets both parents go and makes
         * the child the chamber's contained mass while clearing every hybrid counter.
         */
        private void finishHybridGrowth(ServerLevel level, SymbioteMassEntity parentA, SymbioteMassEntity parentB) {
            SymbioteVariant va = parentA.getVariant();
            SymbioteVariant vb = parentB.getVariant();
            // Each stabilizer adds 8 points of stability; a roll at or above it yields an anomaly.
            int effective = Mth.m_14045_(hybridStability + hybridStabilizers * 8, 0, 100);
            // Example: stability 50 with 3 stabilizers gives 74, so rolls 74 to 99 give an
            // anomaly, a 26% chance; a clamped 100 never fails and 0 always does.
            boolean unstable = level.m_213780_().m_188503_(100) >= effective;
            SymbioteVariant childVariant = unstable ? SymbioteVariant.ANOMALY : SymbioteVariant.HYBRID;
            SymbioteMassEntity child = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
            // Returning here leaves both parents and all hybrid counters untouched.
            if (child == null) return;
            child.setVariant(childVariant);
            // The genome is built even for an anomaly, since its effective stability feeds the
            // data, but only a stable child receives it.
            net.minecraft.nbt.CompoundTag genome = HybridGenome.create(va, vb, hybridSeed == 0L ? level.m_213780_().m_188505_() : hybridSeed, effective);
            if (!unstable) child.setHybridGenome(genome);
            child.setSymbioteIdentity(UUID.randomUUID());

            // Both parents lose their containment origin, drop to 60% of their m_21233_ value
            // (never below 1) and get a 600-tick host decision cooldown.
            parentA.setGlassContainmentOrigin(null);
            parentB.setGlassContainmentOrigin(null);
            parentA.m_7678_(f_58858_.m_123341_() - 0.65D, f_58858_.m_123342_() + 0.10D, f_58858_.m_123343_() + 0.5D, 90.0F, 0.0F);
            parentB.m_7678_(f_58858_.m_123341_() + 2.65D, f_58858_.m_123342_() + 0.10D, f_58858_.m_123343_() + 1.5D, -90.0F, 0.0F);
            parentA.m_21153_(Math.max(1.0F, parentA.m_21233_() * 0.60F));
            parentB.m_21153_(Math.max(1.0F, parentB.m_21233_() * 0.60F));
            parentA.setHostDecisionCooldownTicks(600);
            parentB.setHostDecisionCooldownTicks(600);

            // The child takes the chamber position as its own containment origin, so it stays held
            // where the parents were.
            child.setGlassContainmentOrigin(f_58858_);
            child.m_7678_(f_58858_.m_123341_() + 1.0D, f_58858_.m_123342_() + 1.55D, f_58858_.m_123343_() + 1.0D, 0F, 0F);
            // If the child is not added, the block fields below keep the old hybrid state.
            if (!level.m_7967_(child)) return;

            // From here the child is treated like a mass loaded from a vial: fresh growth,
            // standard tier, door sealed.
            containedMassUuid = child.m_20148_();
            variantId = childVariant.id();
            symbioteIdentity = child.getSymbioteIdentity();
            growth = 0;
            reinforced = false;
            containmentDoorOpen = false;
            vialBondHistory = new CompoundTag();
            // Storing the genome in the bond history lets it travel into a vial on extraction;
            // glassContainmentUse reads it back for HYBRID vials.
            if (!unstable) vialBondHistory.m_128365_("HybridGenome", genome.m_6426_());
            // Clearing the second mass UUID ends the sealed phase and unlocks the door.
            hybridSecondMassUuid = null;
            hybridSecondVariantId = "";
            hybridGrowthProgress = 0;
            hybridNutrients = 0;
            hybridStabilizers = 0;
            hybridStability = 0;
            hybridSeed = 0;
            // An anomaly plays its sound at a lower pitch, 0.65 against 1.15.
            level.m_5594_(null, f_58858_, unstable ? SoundEvents.f_215769_ : SoundEvents.f_144050_, SoundSource.BLOCKS, 1F, unstable ? 0.65F : 1.15F);
            sync();
        }

        /**
         * Maps progress on a 12000-tick scale to a label; for example, 6000 ticks gives 0.5, which
         * is "Embryo".
         */
        private String hybridStageName() {
            double stage = Mth.m_14008_(hybridGrowthProgress / 12000.0D, 0D, 1D);
            if (stage < 0.20D) return "Tendril Connection";
            if (stage < 0.45D) return "Biomass Exchange";
            if (stage < 0.75D) return "Embryo";
            if (stage < 1.0D) return "Cocoon";
            return "Mature";
        }

        public InteractionResult toggleGlassContainmentDoor(ServerPlayer player) {
            // The door cannot move while two masses share the chamber.
            if (hybridSecondMassUuid != null) {
                player.m_5661_(Component.m_237113_("The Shared Growth Chamber is sealed during hybrid growth."), true);
                return InteractionResult.CONSUME;
            }
            containmentDoorOpen = !containmentDoorOpen;
            // Opening frees the mass and wipes the stored vial data, so the chamber counts as
            // empty; sealing only flips the flag.
            if (containmentDoorOpen && containedMassUuid != null && f_58857_ instanceof ServerLevel server) {
                Entity entity = server.m_8791_(containedMassUuid);
                if (entity instanceof SymbioteMassEntity mass) {
                    mass.setGlassContainmentOrigin(null);
                    mass.m_7678_(f_58858_.m_123341_() + 1.0D, f_58858_.m_123342_() + 0.10D, f_58858_.m_123343_() - 0.25D, 180F, 0F);
                    mass.m_20334_(0D, 0.02D, -0.12D);
                }
                // Cleared even when the entity is not found by UUID, so an unloaded mass no longer
                // ties up the chamber.
                containedMassUuid = null;
                variantId = "";
                growth = 0;
                reinforced = false;
                refusedHostPlayerUuid = null;
                symbioteIdentity = null;
                vialBondHistory = new CompoundTag();
                vialRemovalWeakTicks = 0L;
                vialGeneticVisualScale = 1F;
                progress = 0;
            }
            sync();
            player.m_5661_(Component.m_237113_(containmentDoorOpen ? "Containment center opened." : "Containment center sealed."), true);
            return InteractionResult.CONSUME;
        }

        /**
         * Checks cases in a fixed order: placeholder vials, loading an empty chamber, hybrid
         * feeding, a second filled vial, extraction with an empty vial, a status line, and
         * otherwise PASS so other handlers can act.
         */
        public InteractionResult glassContainmentUse(ServerPlayer player, ItemStack held, InteractionHand hand) {
            VialData vial = readVial(held);
            if (vial != null && vial.variant().isRemovedPlaceholder()) {
                player.m_5661_(Component.m_237113_("Legacy Hybrid and Voidborn vials are awaiting the Hybrids addon."), true);
                return InteractionResult.CONSUME;
            }
            // Both the UUID and the variant must be empty; a stored variant with no live mass
            // still counts as occupied.
            if (containedMassUuid == null && variantId.isBlank()) {
                if (vial == null || !vial.available()) {
                    player.m_5661_(Component.m_237113_("The Glass Containment Center is empty. Use a filled symbiote vial on it."), true);
                    return InteractionResult.CONSUME;
                }
                SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(player.m_284548_());
                if (mass == null) return InteractionResult.FAIL;
                if (!applySpecies(mass, vial)) return InteractionResult.FAIL;
                // Tag type 10 is a compound tag, so only a genome stored as a compound is applied.
                if (vial.variant() == SymbioteVariant.HYBRID && vial.bondHistory() != null && vial.bondHistory().m_128425_("HybridGenome", 10)) {
                    mass.setHybridGenome(vial.bondHistory().m_128469_("HybridGenome"));
                }
                if (vial.bondHistory() != null && !vial.bondHistory().m_128456_()) {
                    // The mass reads bond history from an item stack, so a temporary vial carries it over.
                    ItemStack historyCarrier = new ItemStack(vial.reinforced() ? reinforcedVial(vial.variant()) : VialItems.symbioteVialItem(vial.variant()));
                    historyCarrier.m_41784_().m_128365_("BondHistory", vial.bondHistory().m_6426_());
                    mass.readBondHistory(historyCarrier);
                }
                // Growth from the vial is passed on as the mass's consumed-symbiote count, so the
                // level survives the round trip.
                mass.setSymbioteIdentity(vial.symbioteIdentity());
                mass.setConsumedSymbiotesForContainment(vial.growth());
                mass.setRefusedHostPlayerUuid(vial.refusedHost());
                mass.setGeneticVisualScale(vial.geneticVisualScale());
                // Clamps the long tick count into int range before handing it to the mass.
                if (vial.removalWeakTicks() > 0L) mass.setRemovalWeaknessTicks((int) Math.min(Integer.MAX_VALUE, vial.removalWeakTicks()));
                mass.setGlassContainmentOrigin(f_58858_);
                mass.m_21530_();
                mass.m_7678_(f_58858_.m_123341_() + 1.0D, f_58858_.m_123342_() + 1.92D, f_58858_.m_123343_() + 1.0D, player.m_146908_(), 0F);
                // A weakened mass starts at 20% of its m_21233_ value, floored at 1; for example,
                // 20 gives 4.
                mass.m_21153_(vial.removalWeakTicks() > 0L ? Math.max(1F, mass.m_21233_() * 0.2F) : mass.m_21233_());
                // A failure here returns before any field is set or the vial is swapped, so the
                // player keeps the filled vial.
                if (!player.m_284548_().m_45786_(mass) || !player.m_284548_().m_7967_(mass)) return InteractionResult.FAIL;
                variantId = vial.speciesId();
                growth = vial.growth();
                reinforced = vial.reinforced();
                refusedHostPlayerUuid = vial.refusedHost();
                symbioteIdentity = mass.getSymbioteIdentity();
                vialBondHistory = vial.bondHistory() == null ? new CompoundTag() : vial.bondHistory().m_6426_();
                vialRemovalWeakTicks = vial.removalWeakTicks();
                vialGeneticVisualScale = vial.geneticVisualScale();
                containedMassUuid = mass.m_20148_();
                progress = 0;
                containmentDoorOpen = false;
                // The empty vial handed back matches the tier of the vial that was used.
                ItemStack empty = new ItemStack(vial.reinforced() ? REINFORCED_EMPTY_VIAL.get() : VialItems.EMPTY_VIAL.get());
                VialStackExchange.replaceOne(player, hand, held, empty);
                player.m_284548_().m_5594_(null, f_58858_, SoundEvents.f_11769_, SoundSource.BLOCKS, 0.8F, 0.78F);
                sync();
                player.m_5661_(Component.m_237113_(vial.speciesName() + " is now contained."), true);
                return InteractionResult.CONSUME;
            }
            if (hybridSecondMassUuid != null) {
                // At 3 nutrients, or once the stabilizer cap is met, the item falls through to the
                // status message and is not consumed.
                if (held.m_41720_() == NUTRIENT_PACK.get() && hybridNutrients < 3) {
                    hybridNutrients++;
                    consumeOne(player, held);
                    sync();
                    player.m_5661_(Component.m_237113_("Hybrid nutrients: " + hybridNutrients + "/3"), true);
                    return InteractionResult.CONSUME;
                }
                if (held.m_41720_() == GENETIC_STABILIZER.get() && hybridStabilizers < requiredHybridStabilizers()) {
                    hybridStabilizers++;
                    consumeOne(player, held);
                    sync();
                    player.m_5661_(Component.m_237113_("Hybrid stabilizers: " + hybridStabilizers + "/" + requiredHybridStabilizers()), true);
                    return InteractionResult.CONSUME;
                }
                // Example: 3000 ticks gives 3000 * 100 / 12000 = 25%; the result is capped at 100.
                int pct = (int) Math.min(100L, hybridGrowthProgress * 100L / 12000L);
                player.m_5661_(Component.m_237113_("Hybrid growth: " + pct + "% \u2014 " + hybridStageName() + " | Stability " + hybridStability + "% | Nutrients " + hybridNutrients + "/3 | Stabilizers " + hybridStabilizers + "/" + requiredHybridStabilizers()), true);
                return InteractionResult.CONSUME;
            }
            // An occupied chamber refuses a second filled vial instead of starting shared growth.
            if (vial != null && containedMassUuid != null && !variantId.isBlank()) {
                player.m_5661_(Component.m_237113_("Shared Growth is now part of the separate Hybrids addon."), true);
                return InteractionResult.CONSUME;
            }
            boolean emptyStandard = held.m_41720_() == VialItems.EMPTY_VIAL.get();
            boolean emptyReinforced = held.m_41720_() == REINFORCED_EMPTY_VIAL.get();
            // The new vial's tier follows the empty vial used, not the stored reinforced flag.
            if ((emptyStandard || emptyReinforced) && !variantId.isBlank()) {
                // A null addon id means a base strain, which needs its variant to allow a
                // containment vial.
                if (storedAddonId() == null && !variant().hasContainmentVial()) {
                    player.m_5661_(Component.m_237113_("This symbiote strain cannot be stored in a vial."), true);
                    return InteractionResult.CONSUME;
                }
                // A trial build; an empty result means no vial item exists, and returning before
                // the mass is removed keeps everything in place.
                if (filledVial(new VialData(variant(), growth, emptyReinforced, refusedHostPlayerUuid, symbioteIdentity, vialBondHistory, vialRemovalWeakTicks, vialGeneticVisualScale, storedAddonId())).m_41619_()) {
                    player.m_5661_(Component.m_237113_("Addon vial is missing; contents preserved."), true);
                    return InteractionResult.CONSUME;
                }
                // The live mass is removed only after a vial is known to be buildable.
                if (containedMassUuid != null) {
                    Entity entity = player.m_284548_().m_8791_(containedMassUuid);
                    if (entity instanceof SymbioteMassEntity mass) mass.m_146870_();
                }
                ItemStack out = filledVial(new VialData(variant(), growth, emptyReinforced, refusedHostPlayerUuid, symbioteIdentity, vialBondHistory, vialRemovalWeakTicks, vialGeneticVisualScale, storedAddonId()));
                VialStackExchange.replaceOne(player, hand, held, out);
                player.m_284548_().m_5594_(null, f_58858_, SoundEvents.f_11770_, SoundSource.BLOCKS, 0.8F, 0.86F);
                containedMassUuid = null;
                // Stored vial data is cleared only after the filled vial has replaced the held
                // empty one.
                clearStored();
                player.m_5661_(Component.m_237113_("The contained symbiote was returned to the vial."), true);
                return InteractionResult.CONSUME;
            }
            // Any other item just reports the occupant and consumes the interaction.
            if (!variantId.isBlank()) {
                player.m_5661_(Component.m_237113_("Contained: " + storedSpeciesName() + ". Its tendrils cannot extend beyond the glass."), true);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }

        /**
         * Drops the contents as a vial, then removes the contained mass, frees any second hybrid
         * mass and resets all state.
         */
        public void ejectGlassContainment(ServerLevel level) {
            if (!variantId.isBlank()) {
                ItemStack out = storedVial();
                // If no vial can be built or dropped, returning early keeps the mass and its data,
                // so nothing is lost.
                if (out.m_41619_()) return;
                ItemEntity item = new ItemEntity(level, f_58858_.m_123341_() + 1.0D, f_58858_.m_123342_() + 0.6D, f_58858_.m_123343_() + 1.0D, out);
                if (!level.m_7967_(item)) return;
            }
            if (containedMassUuid != null) {
                Entity entity = level.m_8791_(containedMassUuid);
                if (entity instanceof SymbioteMassEntity mass) mass.m_146870_();
            }
            if (hybridSecondMassUuid != null) {
                Entity second = level.m_8791_(hybridSecondMassUuid);
                // The second parent is freed and stays in the world; only the contained mass is
                // removed.
                if (second instanceof SymbioteMassEntity sm) sm.setGlassContainmentOrigin(null);
            }
            hybridSecondMassUuid = null;
            hybridSecondVariantId = "";
            hybridGrowthProgress = 0;
            hybridStability = 0;
            hybridStabilizers = 0;
            hybridNutrients = 0;
            hybridSeed = 0;
            containedMassUuid = null;
            variantId = "";
            growth = 0;
            reinforced = false;
            refusedHostPlayerUuid = null;
            symbioteIdentity = null;
            vialBondHistory = new CompoundTag();
            vialRemovalWeakTicks = 0L;
            vialGeneticVisualScale = 1F;
            progress = 0;
            sync();
        }

        /**
         * Counts ticks while a variant is stored and marks a sample ready once the configured tick
         * count (at least 1) is reached.
         */
        private void tickObservation(ServerLevel level) {
            if (variantId.isBlank()) return;
            progress++;
            if (progress >= Math.max(1, ApexConfig.i("machines.observationSampleTicks")) && !sampleReady) {
                sampleReady = true;
                sync();
            }
            // Particles are emitted every 10 ticks, tinted by the stored variant's mob phenotype.
            if (progress % 10 == 0) level.m_8767_(colorParticle(variant().mobPhenotype(), 0.70F), f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.7D, f_58858_.m_123343_() + 0.5D, 2, 0.18D, 0.20D, 0.18D, 0.005D);
        }

        /**
         * Runs only while a non-empty DNA payload is waiting and not yet done; sequencing takes
         * 300 ticks.
         */
        private void tickDnaSequencer(ServerLevel level) {
            if (dnaPayload == null || dnaPayload.m_128456_() || dnaReady) return;
            progress++;
            if (progress % 10 == 0) {
                level.m_8767_(ParticleTypes.f_175830_, f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.85D, f_58858_.m_123343_() + 0.5D, 2, 0.18D, 0.12D, 0.18D, 0.01D);
                level.m_8767_(new DustParticleOptions(new Vector3f(0.90F, 0.05F, 0.08F), 1.0F), f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.72D, f_58858_.m_123343_() + 0.5D, 2, 0.16D, 0.10D, 0.16D, 0.0D);
            }
            if (progress >= 300) {
                dnaReady = true;
                // Pinning progress at 300 holds the finished count steady, since later ticks
                // return early once dnaReady is set.
                progress = 300;
                // Lower payload integrity raises the chance of a random size mutation.
                int integrity = Math.max(1, Math.min(100, dnaPayload.m_128451_("Integrity")));
                // The chance is (100 - integrity) / 180: integrity 10 gives 0.5, integrity 1 gives
                // 0.55, and 100 never mutates. A payload that already has a scale keeps it.
                if (!dnaPayload.m_128441_("GeneticVisualScale") && integrity < 100 && level.m_213780_().m_188500_() < (100 - integrity) / 180.0D) {
                    // The drift falls in the range 0.95 up to (but not including) 1.05; values
                    // below 1 are labelled compact and the rest expanded.
                    float drift = 0.95F + level.m_213780_().m_188501_() * 0.10F;
                    dnaPayload.m_128350_("GeneticVisualScale", drift);
                    dnaPayload.m_128359_("GeneticDrift", drift < 1.0F ? "Compact biomass mutation" : "Expanded biomass mutation");
                }
                level.m_5594_(null, f_58858_, SoundEvents.f_11871_, SoundSource.BLOCKS, 0.8F, 1.25F);
                sync();
            }
        }
    }
}
