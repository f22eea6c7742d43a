/*
 * Registers the expansion's items and handles use on a block entity that acts as a transfer
 * chamber, an incubation tank and a DNA sequencer. All three handlers share one set of fields. A
 * blank variantId means the chamber or tank is empty, and dnaPayload holds a copied DNA tag. The
 * progress field counts either sequencing toward 300 or incubation toward the configured tick
 * count. DNA moves from the sequencer into a genetic culture item, and that culture seeds the
 * tank. Stored symbiote data leaves the transfer chamber as a spawned mass that is sent to attempt
 * a host. Every interaction the code handles returns CONSUME, even one that only prints status;
 * PASS comes only from an empty chamber or tank.
 */
package com.obdenix.symbiotesunleashed.expansion;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteDnaItem;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.item.VialItems;
import com.obdenix.symbiotesunleashed.item.VialStackExchange;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds the item registrations as static fields; the machine handlers below match held stacks
 * against them by item identity, so each one must be registered before any handler runs.
 */
public final class ExpansionContent {
    public static final RegistryObject<Item> DORMANT_SAMPLE = ITEMS.register("dormant_symbiote_sample",
            () -> new DormantSampleItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> NUTRIENT_PACK = ITEMS.register("symbiote_nutrient_pack",
            () -> new NutrientPackItem(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> BOND_CATALYST = ITEMS.register("bond_catalyst",
            () -> new BondCatalystItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> GENETIC_CULTURE = ITEMS.register("symbiote_genetic_culture",
            () -> new GeneticCultureItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    /**
     * The stabilizer and the power cell are plain items with no behaviour of their own; they
     * matter only because the sequencer and the tank look for them by identity and consume them.
     */
    public static final RegistryObject<Item> GENETIC_STABILIZER = ITEMS.register("genetic_stabilizer",
            () -> new Item(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> BIOELECTRIC_POWER_CELL = ITEMS.register("bioelectric_power_cell",
            () -> new Item(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> EMERGENCY_REGROWTH_CAPSULE = ITEMS.register("emergency_regrowth_capsule",
            () -> new EmergencyRegrowthCapsuleItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));


    /**
     * One block entity type carries the state for every machine role, so a field such as progress
     * means sequencing progress on a sequencer and growth progress on a tank. Any code that clears
     * or reuses a field must respect the role it is in.
     */
    public static final class ExpansionBlockEntity extends BlockEntity {
        /**
         * A blank value is the emptiness test for the transfer chamber and the incubation tank;
         * the sequencer checks dnaPayload instead.
         */
        private String variantId = "";
        private int growth;
        /**
         * This field, symbioteIdentity, growth, the vial bond history, the weakness ticks and the
         * visual scale are all copied onto the spawned mass during a transfer.
         */
        @Nullable
        private UUID refusedHostPlayerUuid;
        @Nullable
        private UUID symbioteIdentity;
        private CompoundTag vialBondHistory = new CompoundTag();
        /**
         * Held as a long, but narrowed to an int when handed to the mass, with values above
         * Integer.MAX_VALUE clamped.
         */
        private long vialRemovalWeakTicks;
        private float vialGeneticVisualScale = 1.0F;
        private long progress;
        private CompoundTag dnaPayload = new CompoundTag();
        private boolean dnaReady;
        /**
         * The tank's regrowth counters are capped at 3 nutrients, 2 power cells and 1 or 2
         * stabilizers depending on DNA integrity, plus one phenotype nutrient flag; loading a
         * culture resets them to zero.
         */
        private int labNutrients;
        private int labPower;
        private int labStabilizers;
        private boolean labPhenotypeNutrient;

        private InteractionResult transferUse(ServerPlayer player, ItemStack held, InteractionHand hand, Direction face) {
            VialData incoming = readVial(held);
            // An empty chamber accepts a vial only if readVial gives usable data; otherwise an
            // empty chamber passes the use on.
            if (variantId.isBlank() && incoming != null && incoming.available()) {
                setContained(incoming);
                consumeOne(player, held);
                return InteractionResult.CONSUME;
            }
            if (variantId.isBlank()) return InteractionResult.PASS;
            // Candidates are living entities within the configured radius, never less than 1.0, of
            // the chamber. Players, armor stands and other symbiote masses are left out, so a
            // player cannot be the target of a forced transfer.
            List<LivingEntity> candidates = player.m_284548_().m_6443_(LivingEntity.class, blockBox(f_58858_).m_82400_(Math.max(1.0D, ApexConfig.d("machines.transferRadius"))),
                    entity -> entity.m_6084_() && !(entity instanceof Player) && !(entity instanceof ArmorStand) && !(entity instanceof SymbioteMassEntity));
            // Sorted in ascending order by a distance-like value measured from each entity to the
            // chamber position, so the target is the first candidate after sorting.
            candidates.sort(Comparator.comparingDouble(entity -> entity.m_20238_(Vec3.m_82512_(f_58858_))));
            if (candidates.isEmpty()) {
                player.m_5661_(Component.m_237113_("No living transfer host is inside the chamber radius."), true);
                return InteractionResult.CONSUME;
            }
            LivingEntity target = candidates.get(0);
            SymbioteMassEntity transferMass = ModEntities.SYMBIOTE_MASS.get().m_20615_(player.m_284548_());
            // The FAIL returns here and on the next line come before any stored field is touched,
            // so the chamber keeps its symbiote.
            if (transferMass == null) return InteractionResult.FAIL;
            if (!applyStoredSpecies(transferMass)) return InteractionResult.FAIL;
            // Bond history is read only when the stored tag has content, so an empty history never
            // overwrites the defaults on a new mass.
            if (vialBondHistory != null && !vialBondHistory.m_128456_()) {
                ItemStack historyCarrier = storedVial();
                transferMass.readBondHistory(historyCarrier);
            }
            transferMass.setSymbioteIdentity(symbioteIdentity);
            transferMass.setConsumedSymbiotesForContainment(growth);
            transferMass.setRefusedHostPlayerUuid(refusedHostPlayerUuid);
            transferMass.setGeneticVisualScale(vialGeneticVisualScale);
            if (vialRemovalWeakTicks > 0L) {
                transferMass.setRemovalWeaknessTicks((int)Math.min(Integer.MAX_VALUE, vialRemovalWeakTicks));
            }
            // The mass spawns beside the target, offset by the configured amount (at least 1.0) on
            // the first axis and 0.1 on the second, with no change on the third.
            Vec3 spawn = target.m_20182_().m_82520_(Math.max(1.0D, ApexConfig.d("machines.transferSpawnOffset")), 0.1D, 0.0D);
            transferMass.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0.0F, 0.0F);
            // A weakened symbiote starts at a fifth of its maximum health, but never below 1. For
            // example, a maximum of 40 gives 8, and a maximum of 3 gives 0.6, which is raised to
            // 1.
            transferMass.m_21153_(vialRemovalWeakTicks > 0L ? Math.max(1.0F, transferMass.m_21233_() * 0.2F) : transferMass.m_21233_());
            // The second call runs only if the first one succeeds. The stored data is cleared and
            // the empty vial given back only after both succeed; otherwise the chamber keeps its
            // contents and the player is told so.
            if (player.m_284548_().m_45786_(transferMass) && player.m_284548_().m_7967_(transferMass)) {
                transferMass.beginForcedHostAttempt(target);
                giveEmptyForStored(player);
                clearStored();
                player.m_5661_(Component.m_237113_("Transfer initiated using the symbiote's normal phenotype host-link tentacles."), true);
                return InteractionResult.CONSUME;
            }
            player.m_5661_(Component.m_237113_("The transfer chamber is obstructed; the stored symbiote was not consumed."), true);
            return InteractionResult.CONSUME;
        }

        private InteractionResult incubationUse(ServerPlayer player, ItemStack held, InteractionHand hand) {
            // A culture is accepted only when its tag has Sequenced set to true, which is the flag
            // the sequencer writes when it makes a culture from finished DNA.
            if (variantId.isBlank() && held.m_41720_() == GENETIC_CULTURE.get()) {
                if (!held.m_41782_() || !held.m_41783_().m_128471_("Sequenced")) {
                    player.m_5661_(Component.m_237113_("This culture is not viable. Create it from completed Symbiote DNA in a DNA Sequencer."), true);
                    return InteractionResult.CONSUME;
                }
                dnaPayload = held.m_41783_().m_6426_();
                String sourceId = dnaPayload.m_128461_("Variant");
                SymbioteVariant builtInSpecies = SymbioteVariant.byId(sourceId);
                AddonSymbioteDefinition addonSpecies = AddonSymbioteRegistry.find(sourceId);
                // When neither registry knows the id, the copied payload is thrown away, so the
                // tank stays empty with a blank variantId and the player keeps the culture.
                if (builtInSpecies == null && addonSpecies == null) {
                    player.m_5661_(Component.m_237113_("Genetic culture " + sourceId + " requires its original addon."), true);
                    dnaPayload = new CompoundTag();
                    return InteractionResult.CONSUME;
                }
                // If the id resolves in both registries, the addon's persistent id wins.
                variantId = addonSpecies == null ? builtInSpecies.id() : addonSpecies.persistentId();
                // Every counter resets here so that leftovers from an earlier culture cannot count
                // toward this one.
                growth = 0;
                progress = 0L;
                labStabilizers = 0;
                labPower = 0;
                labNutrients = 0;
                labPhenotypeNutrient = false;
                consumeOne(player, held);
                sync();
                String familyDescription = addonSpecies == null ? builtInSpecies.fullDisplayName() : addonSpecies.displayName();
                player.m_5661_(Component.m_237113_("Viable " + familyDescription + " culture loaded. Add 3 nutrient packs, 2 bioelectric power cells, genetic stabilizer, and the phenotype nutrient."), true);
                return InteractionResult.CONSUME;
            }
            if (variantId.isBlank() && held.m_41720_() == DORMANT_SAMPLE.get()) {
                SymbioteVariant loadedVariant = sampleVariant(held);
                String loadedVariantId = held.m_41782_() ? held.m_41783_().m_128461_("Variant") : "";
                AddonSymbioteDefinition addonVariant = AddonSymbioteRegistry.find(loadedVariantId);
                // A namespaced id with no matching addon refuses the sample before anything is
                // consumed. A plain id that resolves to no addon falls back to sampleVariant.
                if (AddonSymbioteRegistry.isNamespacedId(loadedVariantId) && addonVariant == null) {
                    player.m_5661_(Component.m_237113_("Sample requires addon: " + loadedVariantId), true);
                    return InteractionResult.CONSUME;
                }
                // Growth comes from the sample tag, with negatives clamped to 0; a sample without
                // a tag starts at 0.
                int sampleGrowth = held.m_41782_() ? Math.max(0, held.m_41783_().m_128451_("Growth")) : 0;
                setContained(loadedVariant, sampleGrowth, false);
                // Applied after setContained so that an addon species overwrites whatever id
                // setContained stored from the built-in lookup.
                if (addonVariant != null) variantId = addonVariant.persistentId();
                consumeOne(player, held);
                player.m_5661_(Component.m_237113_("Incubation started. Estimated growth time: " + Math.max(1, ApexConfig.i("machines.incubationTicks")) + " ticks."), true);
                return InteractionResult.CONSUME;
            }
            if (variantId.isBlank()) return InteractionResult.PASS;
            // A non-empty payload marks the tank as growing a sequenced culture, which needs lab
            // inputs. A tank seeded from a dormant sample only reports progress.
            boolean sequencedRegrowth = dnaPayload != null && !dnaPayload.m_128456_();
            if (sequencedRegrowth) {
                // Each input is taken only while under its cap; once a cap is reached, the same
                // item falls through to the later checks and ends at the needs message.
                if (held.m_41720_() == NUTRIENT_PACK.get() && labNutrients < 3) {
                    labNutrients++; consumeOne(player, held); sync(); return InteractionResult.CONSUME;
                }
                if (held.m_41720_() == BIOELECTRIC_POWER_CELL.get() && labPower < 2) {
                    labPower++; consumeOne(player, held); sync(); return InteractionResult.CONSUME;
                }
                // A missing Integrity key reads as 0 and is clamped to 1, so it needs two
                // stabilizers. For example, integrity 79 needs 2 and integrity 80 needs 1.
                int dnaIntegrity = Math.max(1, Math.min(100, dnaPayload.m_128451_("Integrity")));
                int requiredStabilizers = dnaIntegrity < 80 ? 2 : 1;
                if (held.m_41720_() == GENETIC_STABILIZER.get() && labStabilizers < requiredStabilizers) {
                    labStabilizers++; consumeOne(player, held); sync(); return InteractionResult.CONSUME;
                }
                if (!labPhenotypeNutrient && isPhenotypeNutrient(variant(), held)) {
                    labPhenotypeNutrient = true; consumeOne(player, held); sync(); return InteractionResult.CONSUME;
                }
                if (held.m_41619_()) {
                    // The configured tick count is kept at 1 or more to avoid dividing by zero.
                    // For example, progress 150 of 600 gives 25%, which is the biomass culture
                    // stage.
                    int percent = Math.min(100, (int)(progress * 100L / Math.max(1L, ApexConfig.i("machines.incubationTicks"))));
                    String stage = percent < 25 ? "cell division" : percent < 50 ? "biomass culture" : percent < 75 ? "tendril formation" : percent < 100 ? "juvenile mass" : "mature";
                    player.m_5661_(Component.m_237113_("Regrowth: " + percent + "% (" + stage + ") | Nutrients " + labNutrients + "/3 | Power " + labPower + "/2 | Stabilizer " + labStabilizers + "/" + requiredStabilizers + " | Phenotype nutrient " + (labPhenotypeNutrient ? "ready" : phenotypeNutrientName(variant()))), true);
                    return InteractionResult.CONSUME;
                }
                player.m_5661_(Component.m_237113_("This culture needs: " + phenotypeNutrientName(variant()) + "."), true);
                return InteractionResult.CONSUME;
            }
            player.m_5661_(Component.m_237113_("Incubation progress: " + Math.min(100, (int)(progress * 100L / Math.max(1L, ApexConfig.i("machines.incubationTicks")))) + "%"), true);
            return InteractionResult.CONSUME;
        }

        private InteractionResult dnaSequencerUse(ServerPlayer player, ItemStack held, InteractionHand hand) {
            // An empty sequencer accepts only Symbiote DNA that carries a tag and whose variant is
            // readable. Unreadable DNA is refused and left in the player's hand.
            if (dnaPayload == null || dnaPayload.m_128456_()) {
                if (held.m_41720_() == VialItems.SYMBIOTE_DNA.get() && held.m_41782_()) {
                    SymbioteVariant dnaVariant = SymbioteDnaItem.variant(held);
                    if (dnaVariant == null) {
                        player.m_5661_(Component.m_237113_("The DNA sample is unreadable and cannot be sequenced."), true);
                        return InteractionResult.CONSUME;
                    }
                    dnaPayload = held.m_41783_().m_6426_();
                    // Defaulting integrity to 100 here means DNA sent through the sequencer never
                    // reaches the tank without an Integrity key.
                    if (!dnaPayload.m_128441_("Integrity")) dnaPayload.m_128405_("Integrity", 100);
                    dnaReady = dnaPayload.m_128471_("Sequenced");
                    // Already sequenced DNA starts at 300, the full sequencing length, so it is
                    // ready at once; raw DNA starts at 0 and is read as progress out of 300.
                    progress = dnaReady ? 300L : 0L;
                    consumeOne(player, held);
                    sync();
                    player.m_5661_(Component.m_237113_(dnaReady ? "Sequenced DNA loaded. Add a Nutrient Pack to synthesize a viable culture, or use an empty hand to recover the DNA." : "Raw DNA loaded. Sequencing has begun."), true);
                    return InteractionResult.CONSUME;
                }
                player.m_5661_(Component.m_237113_("DNA Sequencer empty. Insert Symbiote DNA."), true);
                return InteractionResult.CONSUME;
            }
            if (!dnaReady) {
                // For example, progress 150 reports 50%, and values past 300 are capped at 100%.
                int percent = Math.min(100, (int)(progress * 100L / 300L));
                SymbioteVariant dnaVariant = SymbioteVariant.byId(dnaPayload.m_128461_("Variant"));
                player.m_5661_(Component.m_237113_("Sequencing " + (dnaVariant == null ? "symbiote DNA" : dnaVariant.fullDisplayName()) + ": " + percent + "%"), true);
                return InteractionResult.CONSUME;
            }
            // Each catalyst writes a fresh random identity and removes the relationship keys.
            // Applying another catalyst consumes it and replaces the identity again.
            if (held.m_41720_() == BOND_CATALYST.get()) {
                dnaPayload.m_128379_("CloneMode", true);
                dnaPayload.m_128362_("SymbioteIdentity", UUID.randomUUID());
                dnaPayload.m_128473_("OriginalHost");
                dnaPayload.m_128473_("BondProfile");
                dnaPayload.m_128473_("MindMemory");
                consumeOne(player, held);
                sync();
                player.m_5661_(Component.m_237113_("Clone mode enabled. Any culture synthesized from this DNA will grow a new individual without the original relationship memories."), true);
                return InteractionResult.CONSUME;
            }
            if (held.m_41720_() == GENETIC_STABILIZER.get()) {
                int dnaIntegrity = Math.max(1, Math.min(100, dnaPayload.m_128451_("Integrity")));
                if (dnaIntegrity < 100) {
                    // Each stabilizer adds 15 points, capped at 100. For example, 70 becomes 85
                    // and 90 becomes 100; a stabilizer offered at 100 is not consumed.
                    dnaPayload.m_128405_("Integrity", Math.min(100, dnaIntegrity + 15));
                    consumeOne(player, held);
                    sync();
                    player.m_5661_(Component.m_237113_("DNA integrity stabilized to " + dnaPayload.m_128451_("Integrity") + "%."), true);
                } else player.m_5661_(Component.m_237113_("DNA integrity is already at 100%."), true);
                return InteractionResult.CONSUME;
            }
            // Only a capsule with no tag is filled, which keeps an already loaded capsule from
            // being overwritten. The player's stack is exchanged for a loaded copy of the payload.
            if (held.m_41720_() == EMERGENCY_REGROWTH_CAPSULE.get() && !held.m_41782_()) {
                ItemStack capsule = new ItemStack(EMERGENCY_REGROWTH_CAPSULE.get());
                capsule.m_41751_(dnaPayload.m_6426_());
                capsule.m_41784_().m_128379_("Sequenced", true);
                capsule.m_41784_().m_128379_("Loaded", true);
                VialStackExchange.replaceOne(player, hand, held, capsule);
                clearDnaSequencer();
                player.m_5661_(Component.m_237113_("Emergency Regrowth Capsule loaded. It can reconstruct the original symbiote outside the lab, but the symbiote awakens weak."), true);
                return InteractionResult.CONSUME;
            }
            if (held.m_41720_() == NUTRIENT_PACK.get()) {
                ItemStack culture = new ItemStack(GENETIC_CULTURE.get());
                culture.m_41751_(dnaPayload.m_6426_());
                culture.m_41784_().m_128379_("Sequenced", true);
                consumeOne(player, held);
                // If the first inventory call reports failure, the second call is the fallback, so
                // the culture is never silently lost.
                if (!player.m_150109_().m_36054_(culture)) player.m_36176_(culture, false);
                // The summary is read before clearDnaSequencer replaces the payload, because
                // afterwards the Variant key is gone.
                SymbioteVariant summary = SymbioteVariant.byId(dnaPayload.m_128461_("Variant"));
                clearDnaSequencer();
                player.m_5661_(Component.m_237113_("Viable " + (summary == null ? "symbiote" : summary.fullDisplayName()) + " culture synthesized. Grow it in an Incubation Tank."), true);
                return InteractionResult.CONSUME;
            }
            if (held.m_41619_()) {
                ItemStack recovered = new ItemStack(VialItems.SYMBIOTE_DNA.get());
                recovered.m_41751_(dnaPayload.m_6426_());
                recovered.m_41784_().m_128379_("Sequenced", true);
                if (!player.m_150109_().m_36054_(recovered)) player.m_36176_(recovered, false);
                SymbioteVariant summary = SymbioteVariant.byId(dnaPayload.m_128461_("Variant"));
                // 10 is the compound tag type id
                SymbioteProfile profile = dnaPayload.m_128425_("BondProfile", 10) ? SymbioteProfile.load(dnaPayload.m_128469_("BondProfile")) : null;
                player.m_213846_(Component.m_237113_("=== DNA Sequence ==="));
                if (summary != null) player.m_213846_(Component.m_237113_("Phenotype: " + summary.phenotypeDisplayName() + (summary.isCustom() ? " | Variant: " + summary.displayName() : "")));
                player.m_213846_(Component.m_237113_("Integrity: " + dnaPayload.m_128451_("Integrity") + "%"));
                if (profile != null) player.m_213846_(Component.m_237113_("Stored bond: " + BondScale.toPercent(profile.bond) + "% | Compatibility: " + profile.compatibility + "%"));
                if (dnaPayload.m_128471_("CloneMode")) player.m_213846_(Component.m_237113_("Mode: genetic clone (new individual, no inherited relationship)"));
                player.m_213846_(Component.m_237113_("Sequenced DNA recovered. Reinsert it with a Nutrient Pack to synthesize culture."));
                // Clearing comes last because every line above reads dnaPayload.
                clearDnaSequencer();
                return InteractionResult.CONSUME;
            }
            player.m_5661_(Component.m_237113_("Sequence complete. Use empty hand to recover Sequenced DNA, add a Nutrient Pack to create Symbiote Culture, add a Genetic Stabilizer to improve integrity, or load an Emergency Regrowth Capsule."), true);
            return InteractionResult.CONSUME;
        }

        /**
         * Also resets progress and dnaReady and syncs, so the sequencer goes back to the empty
         * state the first branch of dnaSequencerUse checks for.
         */
        private void clearDnaSequencer() { dnaPayload = new CompoundTag(); dnaReady = false; progress = 0L; sync(); }

        /**
         * The family cases must stay in step with phenotypeNutrientName, which tells the player
         * which item this check expects; an unlisted family uses the same item as Predator.
         */
        private static boolean isPhenotypeNutrient(SymbioteVariant variant, ItemStack stack) {
            if (variant == null || stack == null || stack.m_41619_()) return false;
            switch (variant.familyName()) {
                case "Anomalies": return stack.m_150930_(Items.f_42730_);
                case "Royal": return stack.m_150930_(Items.f_42436_);
                case "Guardian": return stack.m_150930_(Items.f_42677_);
                case "God": return stack.m_150930_(Items.f_220224_);
                case "Negative": return stack.m_150930_(Items.f_42591_);
                case "Predator": return stack.m_150930_(Items.f_42579_);
                default: return stack.m_150930_(Items.f_42579_);
            }
        }

        /**
         * A null variant and any unlisted family both report the Predator item name, which matches
         * the default branch in isPhenotypeNutrient.
         */
        private static String phenotypeNutrientName(SymbioteVariant variant) {
            if (variant == null) return "raw beef";
            switch (variant.familyName()) {
                case "Anomalies": return "chorus fruit";
                case "Royal": return "golden apple";
                case "Guardian": return "golden carrot";
                case "God": return "echo shard";
                case "Negative": return "spider eye";
                case "Predator": return "raw beef";
                default: return "raw beef";
            }
        }
    }
}
