/*
 * Turns symbiote machine and item state into item stacks and back into living masses. The shared
 * ExpansionBlockEntity keeps one set of fields for every machine. ejectContents chooses what to
 * drop from the block the entity sits on, and it clears that state only after the drop spawns.
 * ReinforcedEmptyVialItem captures a SymbioteMassEntity into a vial stack and writes its growth,
 * identity, refused host, weakness, scale and bond history into the stack's tag.
 * FilledInjectorItem reads such data back through readInjector and spawns a matching mass that
 * starts bonding with the user. The tooltip items only describe these stacks.
 */
package com.obdenix.symbiotesunleashed.expansion;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteVialRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.item.VialItems;
import com.obdenix.symbiotesunleashed.item.VialStackExchange;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.RegistryObject;

public final class ExpansionContent {
    /**
     * The observation chamber, transfer chamber and incubation tank add m_60955_ to their
     * properties; the injector and the sequencer do not. The tank alone uses SoundType.f_56744_
     * and its own IncubationTankBlock class.
     */
    public static final RegistryObject<Block> OBSERVATION_CHAMBER = ExpansionContent.BLOCKS.register("observation_chamber",
            () -> new MachineBlock(MachineKind.OBSERVATION, BlockBehaviour.Properties.m_284310_().m_60978_(3.5f)
                    .m_60918_(SoundType.f_56743_).m_60955_()));
    public static final RegistryObject<Block> VIAL_INJECTOR = ExpansionContent.BLOCKS.register("vial_injector",
            () -> new MachineBlock(MachineKind.INJECTOR, BlockBehaviour.Properties.m_284310_().m_60978_(3.5f)
                    .m_60918_(SoundType.f_56743_)));
    public static final RegistryObject<Block> TRANSFER_CHAMBER = ExpansionContent.BLOCKS.register("symbiote_transfer_chamber",
            () -> new MachineBlock(MachineKind.TRANSFER, BlockBehaviour.Properties.m_284310_().m_60978_(4.0f)
                    .m_60918_(SoundType.f_56743_).m_60955_()));
    public static final RegistryObject<Block> INCUBATION_TANK = ExpansionContent.BLOCKS.register("incubation_tank",
            () -> new IncubationTankBlock(BlockBehaviour.Properties.m_284310_().m_60978_(4.0f)
                    .m_60918_(SoundType.f_56744_).m_60955_()));
    public static final RegistryObject<Block> DNA_SEQUENCER = ExpansionContent.BLOCKS.register("dna_sequencer",
            () -> new MachineBlock(MachineKind.DNA_SEQUENCER, BlockBehaviour.Properties.m_284310_().m_60978_(3.5f)
                    .m_60918_(SoundType.f_56743_).m_60953_(state -> 5)));
    /**
     * Both empty containers pass 16 to m_41487_. The genetic culture passes 1 and is marked
     * Rarity.RARE.
     */
    public static final RegistryObject<Item> REINFORCED_EMPTY_VIAL = ExpansionContent.ITEMS.register("reinforced_empty_symbiote_vial",
            () -> new ReinforcedEmptyVialItem(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> EMPTY_INJECTOR = ExpansionContent.ITEMS.register("empty_symbiote_injector",
            () -> new EmptyInjectorItem(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> GENETIC_CULTURE = ExpansionContent.ITEMS.register("symbiote_genetic_culture",
            () -> new GeneticCultureItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    /**
     * One block entity class serves every machine kind. Only the fields that the current block's
     * branch in ejectContents reads matter for that block; the rest stay at the defaults that
     * clearStored restores.
     */
    public static final class ExpansionBlockEntity extends BlockEntity {
        /**
         * An empty string means nothing is stored, and ejectContents tests it with isBlank before
         * it drops any vial or sample.
         */
        private String variantId = "";
        private int growth;
        /**
         * Selects which empty vial giveEmptyForStored hands back. clearStored resets it to false,
         * so read it before clearing.
         */
        private boolean reinforced;
        @Nullable private UUID refusedHostPlayerUuid;
        @Nullable private UUID symbioteIdentity;
        private CompoundTag vialBondHistory = new CompoundTag();
        private long vialRemovalWeakTicks;
        private float vialGeneticVisualScale = 1f;
        private long progress;
        /**
         * When true, ejecting a Vial Injector also drops an EMPTY_INJECTOR above the vial.
         */
        private boolean injectorLoaded;
        @Nullable private UUID containedMassUuid;
        @Nullable private UUID hybridSecondMassUuid;
        private String hybridSecondVariantId = "";
        private long hybridGrowthProgress;
        private int hybridNutrients;
        private int hybridStabilizers;
        private int hybridStability;
        private long hybridSeed;
        private boolean sampleReady;
        /**
         * An empty compound means no DNA is held. The sequencer and the tank then take different
         * branches when ejecting.
         */
        private CompoundTag dnaPayload = new CompoundTag();
        private boolean dnaReady;
        private int labNutrients, labPower, labStabilizers;
        private boolean labPhenotypeNutrient, containmentDoorOpen;
        @Nullable private BlockPos transferTargetPos;
        private int transferLength, transferTicks;

        /**
         * available counts every non-placeholder built-in variant plus every registered addon.
         * documented counts only the discovered ids that still resolve to one of those. For
         * example, 9 usable variants and 3 addons give 12; discovering one valid variant, a
         * placeholder id and an unregistered addon id prints 1/12.
         */
        private InteractionResult researchUse(ServerPlayer player) {
            Set<String> found = SymbioteResearch.discovered(player);
            long available = Arrays.stream(SymbioteVariant.values()).filter(v -> !v.isRemovedPlaceholder()).count()
                    + AddonSymbioteRegistry.all().size();
            long documented = found.stream().filter(id -> {
                SymbioteVariant builtIn = SymbioteVariant.byId(id);
                // The built-in lookup wins. The addon registry is consulted only for ids that byId
                // does not recognise.
                return builtIn != null ? !builtIn.isRemovedPlaceholder() : AddonSymbioteRegistry.find(id) != null;
            }).count();
            player.m_213846_(Component.m_237113_("=== Symbiote Research Terminal: "
                    + documented + "/" + available + " identities documented ==="));
            // Built-in entries are listed in enum order first, then addons in registry order.
            // Discovered ids that resolve to neither are never printed.
            for (SymbioteVariant variant : SymbioteVariant.values()) {
                if (!variant.isRemovedPlaceholder() && found.contains(variant.id())) {
                    player.m_213846_(Component.m_237113_("• " + variant.fullDisplayName()
                            + " — " + variant.phenotypeDisplayName() + " — "
                            + personalityFor(variant)));
                }
            }
            for (AddonSymbioteDefinition addon : AddonSymbioteRegistry.all()) {
                if (found.contains(addon.persistentId())) {
                    player.m_213846_(Component.m_237113_("• " + addon.displayName()
                            + " (" + addon.persistentId() + ") — " + addon.phenotype()));
                }
            }
            // The hint depends on the raw set being empty. A player whose set holds only stale ids
            // sees the header and no entries, but no hint either.
            if (found.isEmpty()) {
                player.m_213846_(Component.m_237113_(
                        "Scan, encounter, host, or bond with symbiotes to fill the archive."));
            }
            return InteractionResult.CONSUME;
        }

        /**
         * Picks the empty vial from the reinforced flag. If m_36054_ returns false, the same stack
         * goes to m_36176_ instead, so the player always receives it.
         */
        private void giveEmptyForStored(ServerPlayer player) {
            ItemStack empty = new ItemStack(reinforced ? REINFORCED_EMPTY_VIAL.get() : VialItems.EMPTY_VIAL.get());
            if (!player.m_150109_().m_36054_(empty)) player.m_36176_(empty, false);
        }

        /**
         * Resets every machine's fields, including the DNA, hybrid and transfer state, to their
         * declared defaults. The tag fields get fresh compounds. sync() runs last so the update
         * carries the cleared values.
         */
        private void clearStored() {
            variantId = ""; growth = 0; reinforced = false; refusedHostPlayerUuid = null;
            symbioteIdentity = null; vialBondHistory = new CompoundTag();
            vialRemovalWeakTicks = 0; vialGeneticVisualScale = 1f; progress = 0; injectorLoaded = false;
            containedMassUuid = null; sampleReady = false; dnaPayload = new CompoundTag(); dnaReady = false;
            labNutrients = labPower = labStabilizers = 0;
            labPhenotypeNutrient = containmentDoorOpen = false;
            hybridSecondMassUuid = null; hybridSecondVariantId = "";
            hybridGrowthProgress = 0; hybridNutrients = hybridStabilizers = hybridStability = 0;
            hybridSeed = 0; transferTargetPos = null; transferLength = 0; transferTicks = 0;
            sync();
        }

        /**
         * Skips the decrement when the m_150110_ flag f_35937_ is set.
         */
        private static void consumeOne(Player player, ItemStack held) {
            if (!player.m_150110_().f_35937_) held.m_41774_(1);
        }

        /**
         * Every branch clears state only after m_7967_ accepts the dropped entity, so a refused
         * spawn leaves the contents stored. The sequencer is handled first because it keeps its
         * data in dnaPayload, not variantId.
         */
        public void ejectContents(ServerLevel level, Player player) {
            ItemStack out;
            if (m_58900_().m_60713_(DNA_SEQUENCER.get())) {
                // With no payload there is nothing to drop, so the sequencer is just reset.
                if (dnaPayload == null || dnaPayload.m_128456_()) {
                    clearDnaSequencer();
                    return;
                }
                out = new ItemStack(VialItems.SYMBIOTE_DNA.get()); out.m_41751_(dnaPayload.m_6426_());
                // The Sequenced flag is written only once dnaReady is set; an unfinished sample
                // drops without it.
                if (dnaReady) out.m_41784_().m_128379_("Sequenced", true);
                ItemEntity item = new ItemEntity(level, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.8,
                        f_58858_.m_123343_() + 0.5, out);
                if (level.m_7967_(item)) clearDnaSequencer();
                return;
            }
            if (variantId.isBlank()) return;
            // A stored addon id whose definition is not registered leaves the contents in place
            // instead of dropping anything.
            if (storedAddonId() != null && AddonSymbioteRegistry.find(storedAddonId()) == null) return;
            if (m_58900_().m_60713_(INCUBATION_TANK.get())) {
                // Without a DNA payload the tank returns a dormant sample, adding Growth only when
                // it is above 0. With a payload it returns a genetic culture carrying a copy of
                // the payload.
                if (dnaPayload == null || dnaPayload.m_128456_()) {
                    out = sampleFor(variant());
                    if (growth > 0) out.m_41784_().m_128405_("Growth", growth);
                } else {
                    out = new ItemStack(GENETIC_CULTURE.get()); out.m_41751_(dnaPayload.m_6426_());
                }
            } else if (m_58900_().m_60713_(OBSERVATION_CHAMBER.get())
                    || m_58900_().m_60713_(TRANSFER_CHAMBER.get())) out = storedVial();
            else if (m_58900_().m_60713_(VIAL_INJECTOR.get())) {
                // The vial spawns first. If the second spawn for the injector fails, the vial
                // entity is removed with m_146870_ and nothing is cleared, so the stored symbiote
                // is neither lost nor duplicated.
                ItemStack vial = storedVial();
                ItemEntity primary = new ItemEntity(level, f_58858_.m_123341_()+0.5,
                        f_58858_.m_123342_()+0.8, f_58858_.m_123343_()+0.5, vial);
                if (!level.m_7967_(primary)) return;
                if (injectorLoaded) {
                    ItemEntity injector = new ItemEntity(level, f_58858_.m_123341_()+0.5,
                            f_58858_.m_123342_()+0.95, f_58858_.m_123343_()+0.5,
                            new ItemStack(EMPTY_INJECTOR.get()));
                    if (!level.m_7967_(injector)) { primary.m_146870_(); return; }
                }
                // This branch clears here and returns because it skips the shared spawn at the
                // end.
                clearStored(); return;
            } else return;
            // The shared drop for the tank, observation chamber and transfer chamber appears at
            // the block's horizontal centre, 0.8 above its origin.
            ItemEntity item = new ItemEntity(level, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.8,
                    f_58858_.m_123343_() + 0.5, out);
            if (level.m_7967_(item)) clearStored();
        }

        @Override
        public Packet m_58483_() {
            return getUpdatePacket();
        }

        private record TunnelTransferPlan(BlockPos target, int length) {}
    }
    public static class DormantSampleItem extends Item {
        public DormantSampleItem(Properties properties) { super(properties); }

        /**
         * Only a namespaced Variant value is treated as an addon id; any other value falls back to
         * the built-in variant from sampleVariant. A namespaced id with no registered definition
         * shows as "<id> (addon unavailable)", and its phenotype line then uses the built-in
         * variant's phenotype.
         */
        @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            SymbioteVariant variant = sampleVariant(stack);
            String addonId = stack.m_41782_() ? stack.m_41783_().m_128461_("Variant") : "";
            if (!AddonSymbioteRegistry.isNamespacedId(addonId)) addonId = "";
            AddonSymbioteDefinition addon = AddonSymbioteRegistry.find(addonId);
            tooltip.add(Component.m_237113_("Dormant biology: " + (addonId.isBlank() ? variant.fullDisplayName()
                    : addon == null ? addonId + " (addon unavailable)" : addon.displayName())));
            tooltip.add(Component.m_237113_("Phenotype: "
                    + (addon == null ? variant.phenotypeDisplayName() : addon.phenotype().name())));
        }
    }

    public static final class EmptyInjectorItem extends Item {
        public EmptyInjectorItem(Properties properties) { super(properties); }

        @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.m_237113_("Craftable empty injector.").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("Use in a Vial Injector Station after loading a filled symbiote vial.").m_130940_(ChatFormatting.AQUA));
            tooltip.add(Component.m_237113_("The station transfers that exact symbiote into this injector over 2 minutes.").m_130940_(ChatFormatting.GRAY));
        }
    }

    public static final class FilledInjectorItem extends Item {
        public FilledInjectorItem(Properties properties) { super(properties); }

        /**
         * The injector is kept on every early return. It is spent only after the mass has actually
         * spawned and bonding has begun.
         */
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            VialData data = readInjector(stack);
            // A stack that readInjector cannot parse returns m_19098_ before any side check.
            if (data == null) return InteractionResultHolder.m_19098_(stack);
            // When f_46443_ is set the method returns at once; all spawning and bonding happens in
            // the server branch below.
            if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
            if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19096_(stack);
            SymbioteProfile profile = SymbioteTracker.get(sp.m_284548_()).getOrLoad(sp);
            if (profile.stage.isBonded()) { sp.m_5661_(Component.m_237113_("You are already bonded to a symbiote."), true); return InteractionResultHolder.m_19096_(stack); }
            SymbioteMassEntity mass = (SymbioteMassEntity) ModEntities.SYMBIOTE_MASS.get().m_20615_(sp.m_284548_());
            if (mass == null) return InteractionResultHolder.m_19100_(stack);
            // applySpecies returning false means the species cannot be rebuilt, so nothing is
            // spawned.
            if (!applySpecies(mass, data)) {
                sp.m_5661_(Component.m_237113_("Addon species is unavailable; injector preserved."), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            mass.readBondHistory(stack);
            mass.setSymbioteIdentity(data.symbioteIdentity());
            mass.setConsumedSymbiotesForContainment(data.growth());
            mass.setRefusedHostPlayerUuid(data.refusedHost());
            // The stored weakness is a long, so it is capped at Integer.MAX_VALUE before the int
            // cast. For example, 3,000,000,000 becomes 2,147,483,647 instead of wrapping negative.
            mass.setGeneticVisualScale(data.geneticVisualScale()); if (data.removalWeakTicks()>0) mass.setRemovalWeaknessTicks((int)Math.min(Integer.MAX_VALUE,data.removalWeakTicks()));
            // The mass appears 0.2 above the player's position, uses the player's m_146908_ value
            // for yaw, and has pitch 0.
            mass.m_7678_(sp.m_20185_(), sp.m_20186_()+0.2, sp.m_20189_(), sp.m_146908_(), 0f);
            // A weakened mass starts at 20% of m_21233_, but never below 1. A value of 30 gives 6,
            // and 4 gives max(1, 0.8) = 1.
            mass.m_21153_(data.removalWeakTicks()>0 ? Math.max(1f,mass.m_21233_()*0.2f) : mass.m_21233_());
            // If m_45786_ is false, m_7967_ is never called; either failure keeps the injector and
            // discards the unspawned mass.
            if (!sp.m_284548_().m_45786_(mass) || !sp.m_284548_().m_7967_(mass)) {
                sp.m_5661_(Component.m_237113_("There is not enough room for the symbiote to emerge from the injector."), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            // Refusal is read before beginBondWithPlayer. Bonding starts either way, and only the
            // message differs.
            boolean refused = mass.refusesHost(sp.m_20148_());
            mass.beginBondWithPlayer(sp);
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11771_, SoundSource.PLAYERS, 0.8f, 1.1f);
            // When f_35937_ is set the stack is not decremented and no empty injector is returned.
            // Otherwise the empty injector goes to the inventory, or to m_36176_ when m_36054_
            // refuses it.
            if (!sp.m_150110_().f_35937_) {
                stack.m_41774_(1); ItemStack empty = new ItemStack(ExpansionContent.EMPTY_INJECTOR.get());
                if (!sp.m_150109_().m_36054_(empty)) sp.m_36176_(empty, false);
            }
            sp.m_5661_(Component.m_237113_(refused ? "The symbiote surged out of the injector, but it still refuses you because of the gunfire."
                    : "Injector initiated the 7-second bonding sequence."), true);
            return InteractionResultHolder.m_19096_(stack);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level,
                List<Component> tooltip, TooltipFlag flag) {
            // The species and growth lines appear only when readInjector parses the stack; the
            // usage lines always show.
            VialData data = readInjector(stack);
            if (data != null) {
                tooltip.add(Component.m_237113_("Contained symbiote: "
                        + data.speciesName()));
                tooltip.add(Component.m_237113_("Growth: " + data.growth()));
            }
            tooltip.add(Component.m_237113_(
                    "Produced by a Vial Injector Station; not crafted directly.")
                    .m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_(
                    "Right-click to release this exact symbiote onto yourself and begin bonding.")
                    .m_130940_(ChatFormatting.AQUA));
        }
    }

    public static final class ReinforcedEmptyVialItem extends Item {
        public ReinforcedEmptyVialItem(Properties properties) { super(properties); }
        /**
         * Only a SymbioteMassEntity that reports canBeCaptured is handled; every other target
         * returns PASS.
         */
        @Override public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
            if (target instanceof SymbioteMassEntity mass && mass.canBeCaptured()) {
                // The side with f_46443_ set returns SUCCESS at once, and the capture runs on the
                // other side.
                if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
                ResourceLocation addonId = mass.getAddonSpeciesId();
                // An addon mass with no vial registration returns FAIL without any message, unlike
                // the built-in case below.
                if (addonId != null && AddonSymbioteVialRegistry.find(addonId) == null) return InteractionResult.FAIL;
                if (addonId == null && !mass.getVariant().hasContainmentVial()) {
                    if (player instanceof ServerPlayer sp) {
                        sp.m_5661_(Component.m_237113_("This symbiote strain can no longer be stored in a reinforced vial."), true);
                    }
                    return InteractionResult.FAIL;
                }
                // Addon vials come from their registry. Built-in vials get growth, refused host
                // and identity through filledVial, with true passed in both cases.
                ItemStack filled = addonId != null
                        ? AddonSymbioteVialRegistry.stack(addonId, true)
                        : filledVial(mass.getVariant(), mass.getConsumedSymbiotes(), true, mass.getRefusedHostPlayerUuid(), mass.getSymbioteIdentity());
                // An empty result stops the capture before the mass or the held stack is touched.
                if (filled.m_41619_()) return InteractionResult.FAIL;
                // Addon stacks receive these keys here because the registry call does not take
                // them as arguments. Growth is written only when above 0, while identity is always
                // written.
                if (addonId != null) {
                    if (mass.getConsumedSymbiotes() > 0) filled.m_41784_().m_128405_("Growth", mass.getConsumedSymbiotes());
                    filled.m_41784_().m_128362_("SymbioteIdentity", mass.getSymbioteIdentity());
                    if (mass.getRefusedHostPlayerUuid() != null) filled.m_41784_().m_128362_("RefusedHostPlayer", mass.getRefusedHostPlayerUuid());
                }
                // RemovalWeakTicks is written only while the mass is weakened; GeneticVisualScale
                // is always written.
                if (mass.isRemovalWeakened()) filled.m_41784_().m_128356_("RemovalWeakTicks",mass.removalWeakTicksRemaining());
                filled.m_41784_().m_128350_("GeneticVisualScale",mass.getGeneticVisualScale());
                mass.writeBondHistory(filled);
                // This must follow writeBondHistory so the genome is added to the existing
                // BondHistory compound. A fresh compound is used when no type-10 BondHistory is
                // present.
                if (mass.getVariant()==SymbioteVariant.HYBRID&&!mass.getHybridGenome().m_128456_()) {
                    CompoundTag history = filled.m_41784_().m_128425_("BondHistory",10)
                            ? filled.m_41784_().m_128469_("BondHistory") : new CompoundTag();
                    history.m_128365_("HybridGenome",mass.getHybridGenome()); filled.m_41784_().m_128365_("BondHistory",history);
                }
                player.m_9236_().m_5594_(null, mass.m_20183_(), SoundEvents.f_11770_, SoundSource.PLAYERS, 1f, 0.72f);
                // The mass is discarded only after the filled vial has been swapped in for one
                // held item.
                VialStackExchange.replaceOne(player, hand, stack, filled);
                mass.m_146870_(); return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }
    }
}
