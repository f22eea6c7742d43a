/*
 * Converts symbiote containers between item stacks and one shared VialData record, so vials,
 * reinforced vials, dormant samples and injectors can carry the same species, growth, refused
 * host, identity, bond history, weakness ticks and visual scale. readVial and readInjector turn
 * stacks into VialData. filledVial and filledInjector turn it back into stacks through overload
 * chains, where each overload adds a few tag keys and then delegates. releaseContained uses
 * applySpecies to turn VialData into a spawned SymbioteMassEntity. The file also defines a spawn
 * egg item and a machine block whose kinds all share one block entity and ticker.
 */
package com.obdenix.symbiotesunleashed.expansion;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteVialRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.item.SymbioteVialItem;
import com.obdenix.symbiotesunleashed.item.VialItems;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.registries.RegistryObject;

public final class ExpansionContent {
    /**
     * Dormant samples hold variants that have no containment vial, and they keep their species
     * under the "Variant" key.
     */
    public static final RegistryObject<Item> DORMANT_SAMPLE = ExpansionContent.ITEMS.register("dormant_symbiote_sample",
            () -> new DormantSampleItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));
    /**
     * The injector stores its species as a "Variant" id string plus optional keys, written by the
     * four-argument filledInjector and read by readInjector.
     */
    public static final RegistryObject<Item> SYMBIOTE_INJECTOR = ExpansionContent.ITEMS.register("symbiote_injector",
            () -> new FilledInjectorItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    /**
     * Returns null for a null or empty stack, for removed placeholder variants and for any other
     * item type, so callers can treat null as "holds nothing". Every numeric value read here is
     * floored at zero, and a missing GeneticVisualScale reads as 1.0.
     */
    @Nullable
    public static VialData readVial(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        if (stack.m_41720_() instanceof SymbioteVialItem vial) {
            // Only a plain vial with no addon id is rejected for a placeholder variant; addon
            // vials skip this test because their species comes from the addon registry.
            if (vial.addonSpeciesId() == null && vial.variant().isRemovedPlaceholder()) {
                return null;
            }
            if (vial.addonSpeciesId() != null) {
                ResourceLocation addon = vial.addonSpeciesId();
                AddonSymbioteDefinition definition = AddonSymbioteRegistry.find(addon);
                // VialData still needs a built-in variant for an addon vial, so the addon's parent
                // strain is looked up by id. An unknown addon, or a parent id that matches no
                // variant, falls back to PREDATOR.
                SymbioteVariant proxy = definition == null ? SymbioteVariant.PREDATOR : SymbioteVariant.byId(definition.parentStrain().m_7912_());
                if (proxy == null) {
                    proxy = SymbioteVariant.PREDATOR;
                }
                // This branch reads the tag once and treats a missing tag as all defaults; the
                // reinforced flag comes from the vial item, not from the tag.
                CompoundTag tag = stack.m_41783_();
                return new VialData(
                        proxy,
                        tag == null ? 0 : Math.max(0, tag.m_128451_("Growth")),
                        vial.isAddonReinforced(),
                        tag == null || !tag.m_128403_("RefusedHostPlayer") ? null : tag.m_128342_("RefusedHostPlayer"),
                        tag == null || !tag.m_128403_("SymbioteIdentity") ? null : tag.m_128342_("SymbioteIdentity"),
                        tag == null || !tag.m_128425_("BondHistory", 10) ? new CompoundTag() : tag.m_128469_("BondHistory").m_6426_(),
                        tag == null ? 0L : Math.max(0L, tag.m_128454_("RemovalWeakTicks")),
                        tag == null || !tag.m_128441_("GeneticVisualScale") ? 1.0F : tag.m_128457_("GeneticVisualScale"),
                        addon
                );
            }
            // Growth is floored at 0, so a stored value of -3 reads as 0; a stack with no tag gets
            // zero growth and no UUIDs.
            int growth = stack.m_41782_() ? Math.max(0, stack.m_41783_().m_128451_("Growth")) : 0;
            UUID refusedHost = stack.m_41782_() && stack.m_41783_().m_128403_("RefusedHostPlayer")
                    ? stack.m_41783_().m_128342_("RefusedHostPlayer") : null;
            UUID symbioteIdentity = stack.m_41782_() && stack.m_41783_().m_128403_("SymbioteIdentity")
                    ? stack.m_41783_().m_128342_("SymbioteIdentity") : null;
            // Plain vials are never marked reinforced here, because reinforced vials are a
            // separate item type handled in the next branch.
            return new VialData(
                    vial.variant(),
                    growth,
                    false,
                    refusedHost,
                    symbioteIdentity,
                    stack.m_41782_() && stack.m_41783_().m_128425_("BondHistory", 10)
                            ? stack.m_41783_().m_128469_("BondHistory").m_6426_() : new CompoundTag(),
                    stack.m_41782_() ? Math.max(0L, stack.m_41783_().m_128454_("RemovalWeakTicks")) : 0L,
                    stack.m_41782_() && stack.m_41783_().m_128441_("GeneticVisualScale")
                            ? stack.m_41783_().m_128457_("GeneticVisualScale") : 1.0F);
        }
        // Reinforced vials read the same keys as plain vials, but they set reinforced to true and
        // never carry an addon id.
        if (stack.m_41720_() instanceof ReinforcedSymbioteVialItem reinforced) {
            if (reinforced.variant().isRemovedPlaceholder()) {
                return null;
            }
            int growth = stack.m_41782_() ? Math.max(0, stack.m_41783_().m_128451_("Growth")) : 0;
            UUID refusedHost = stack.m_41782_() && stack.m_41783_().m_128403_("RefusedHostPlayer")
                    ? stack.m_41783_().m_128342_("RefusedHostPlayer") : null;
            UUID symbioteIdentity = stack.m_41782_() && stack.m_41783_().m_128403_("SymbioteIdentity")
                    ? stack.m_41783_().m_128342_("SymbioteIdentity") : null;
            return new VialData(
                    reinforced.variant(),
                    growth,
                    true,
                    refusedHost,
                    symbioteIdentity,
                    stack.m_41782_() && stack.m_41783_().m_128425_("BondHistory", 10)
                            ? stack.m_41783_().m_128469_("BondHistory").m_6426_() : new CompoundTag(),
                    stack.m_41782_() ? Math.max(0L, stack.m_41783_().m_128454_("RemovalWeakTicks")) : 0L,
                    stack.m_41782_() && stack.m_41783_().m_128441_("GeneticVisualScale")
                            ? stack.m_41783_().m_128457_("GeneticVisualScale") : 1.0F);
        }
        // Any other item, dormant samples included, yields null.
        return null;
    }

    /**
     * Reverses readVial. Built-in species go through the eight-argument overload. Addon species
     * take their base stack from AddonSymbioteVialRegistry, and then each key is written below.
     */
    public static ItemStack filledVial(VialData data) {
        if (data == null) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = data.addonSpeciesId() == null
                ? filledVial(data.variant(), data.growth(), data.reinforced(), data.refusedHost(),
                data.symbioteIdentity(), data.bondHistory(), data.removalWeakTicks(), data.geneticVisualScale())
                : AddonSymbioteVialRegistry.stack(data.addonSpeciesId(), data.reinforced());
        // An empty result is returned as is, so no tag is ever added to it.
        if (stack.m_41619_()) {
            return stack;
        }
        if (data.addonSpeciesId() != null) {
            CompoundTag tag = stack.m_41784_();
            tag.m_128359_("AddonSpecies", data.addonSpeciesId().toString());
            // Zero growth and zero weakness ticks are left out; readVial reads absent keys as 0,
            // so a round trip keeps the same values.
            if (data.growth() > 0) {
                tag.m_128405_("Growth", data.growth());
            }
            if (data.refusedHost() != null) {
                tag.m_128362_("RefusedHostPlayer", data.refusedHost());
            }
            if (data.symbioteIdentity() != null) {
                tag.m_128362_("SymbioteIdentity", data.symbioteIdentity());
            }
            if (data.bondHistory() != null && !data.bondHistory().m_128456_()) {
                tag.m_128365_("BondHistory", data.bondHistory().m_6426_());
            }
            if (data.removalWeakTicks() > 0L) {
                tag.m_128356_("RemovalWeakTicks", data.removalWeakTicks());
            }
            // The scale is always written and kept within 0.92 to 1.08; for example, 1.2 is stored
            // as 1.08 and 0.5 as 0.92.
            tag.m_128350_("GeneticVisualScale", net.minecraft.util.Mth.m_14036_(data.geneticVisualScale(), 0.92F, 1.08F));
        }
        return stack;
    }

    /**
     * Returns the empty stack when data is null or available() is false. An addon id is stored as
     * the AddonSpecies string, which readInjector parses back.
     */
    public static ItemStack filledInjector(VialData data) {
        if (data == null || !data.available()) {
            return ItemStack.f_41583_;
        }
        ItemStack out = filledInjector(data.variant(), data.growth(), data.refusedHost(), data.symbioteIdentity(),
                data.bondHistory(), data.removalWeakTicks(), data.geneticVisualScale());
        if (data.addonSpeciesId() != null) {
            out.m_41784_().m_128359_("AddonSpecies", data.addonSpeciesId().toString());
        }
        return out;
    }

    /**
     * An addon species takes priority over the built-in variant, so the proxy variant that
     * readVial derives for an addon vial is never applied to the mass.
     */
    public static boolean applySpecies(SymbioteMassEntity mass, VialData data) {
        if (mass == null || data == null || !data.available()) {
            return false;
        }
        if (data.addonSpeciesId() != null) {
            mass.setAddonSpeciesId(data.addonSpeciesId());
        } else {
            mass.setVariant(data.variant());
        }
        return true;
    }

    /**
     * The filledVial overloads form a chain. The three- and four-argument forms pass nulls to the
     * five-argument base, the six-argument form adds BondHistory, and the eight-argument form adds
     * RemovalWeakTicks and the visual scale.
     */
    public static ItemStack filledVial(SymbioteVariant variant, int growth, boolean reinforced) {
        return filledVial(variant, growth, reinforced, null, null);
    }

    public static ItemStack filledVial(SymbioteVariant variant, int growth, boolean reinforced,
                                       @Nullable UUID refusedHost) {
        return filledVial(variant, growth, reinforced, refusedHost, null);
    }

    public static ItemStack filledVial(SymbioteVariant variant, int growth, boolean reinforced,
                                       @Nullable UUID refusedHost, @Nullable UUID symbioteIdentity,
                                       @Nullable net.minecraft.nbt.CompoundTag bondHistory) {
        ItemStack result = filledVial(variant, growth, reinforced, refusedHost, symbioteIdentity);
        // An empty history is not written, so readVial later supplies a fresh empty tag in its
        // place.
        if (bondHistory != null && !bondHistory.m_128456_()) {
            result.m_41784_().m_128365_("BondHistory", bondHistory.m_6426_());
        }
        return result;
    }

    public static ItemStack filledVial(SymbioteVariant variant, int growth, boolean reinforced,
                                       @Nullable UUID refusedHost, @Nullable UUID symbioteIdentity,
                                       @Nullable net.minecraft.nbt.CompoundTag bondHistory,
                                       long removalWeakTicks, float geneticVisualScale) {
        ItemStack result = filledVial(variant, growth, reinforced, refusedHost, symbioteIdentity, bondHistory);
        if (removalWeakTicks > 0L) {
            result.m_41784_().m_128356_("RemovalWeakTicks", removalWeakTicks);
        }
        // The scale is written even when it equals the default, so every stack built through this
        // overload carries an explicit scale.
        result.m_41784_().m_128350_("GeneticVisualScale", net.minecraft.util.Mth.m_14036_(geneticVisualScale, 0.92F, 1.08F));
        return result;
    }

    public static ItemStack filledVial(SymbioteVariant variant, int growth, boolean reinforced,
                                       @Nullable UUID refusedHost, @Nullable UUID symbioteIdentity) {
        // A variant without a containment vial becomes a dormant sample instead. The sample keeps
        // growth, refused host and identity, but the reinforced flag is dropped.
        if (!variant.hasContainmentVial()) {
            ItemStack sample = sampleFor(variant);
            if (growth > 0) {
                sample.m_41784_().m_128405_("Growth", growth);
            }
            if (refusedHost != null) {
                sample.m_41784_().m_128362_("RefusedHostPlayer", refusedHost);
            }
            if (symbioteIdentity != null) {
                sample.m_41784_().m_128362_("SymbioteIdentity", symbioteIdentity);
            }
            return sample;
        }
        // A tag is created only when a value needs storing, so a vial with zero growth and no
        // UUIDs may have no tag at all.
        ItemStack result = new ItemStack(reinforced
                ? reinforcedVial(variant)
                : VialItems.symbioteVialItem(variant));
        if (growth > 0) {
            result.m_41784_().m_128405_("Growth", growth);
        }
        if (refusedHost != null) {
            result.m_41784_().m_128362_("RefusedHostPlayer", refusedHost);
        }
        if (symbioteIdentity != null) {
            result.m_41784_().m_128362_("SymbioteIdentity", symbioteIdentity);
        }
        return result;
    }

    /**
     * A new sample's only key is the variant id.
     */
    public static ItemStack sampleFor(SymbioteVariant variant) {
        ItemStack sample = new ItemStack(DORMANT_SAMPLE.get());
        sample.m_41784_().m_128359_("Variant", variant.id());
        return sample;
    }

    /**
     * Anything that is not a tagged dormant sample, or whose stored id matches no variant, reads
     * as GUARDIAN rather than null, so callers always get a variant.
     */
    public static SymbioteVariant sampleVariant(ItemStack stack) {
        if (stack == null || stack.m_41720_() != DORMANT_SAMPLE.get() || !stack.m_41782_()) {
            return SymbioteVariant.GUARDIAN;
        }
        SymbioteVariant value = SymbioteVariant.byId(stack.m_41783_().m_128461_("Variant"));
        return value == null ? SymbioteVariant.GUARDIAN : value;
    }

    /**
     * Requires a tagged injector with a known Variant id and returns null otherwise. The
     * reinforced flag is always false because injectors never record it.
     */
    @Nullable
    public static VialData readInjector(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41720_() != SYMBIOTE_INJECTOR.get() || !stack.m_41782_()) {
            return null;
        }
        SymbioteVariant variant = SymbioteVariant.byId(stack.m_41783_().m_128461_("Variant"));
        if (variant == null) {
            return null;
        }
        int growth = Math.max(0, stack.m_41783_().m_128451_("Growth"));
        UUID refused = stack.m_41783_().m_128403_("RefusedHostPlayer")
                ? stack.m_41783_().m_128342_("RefusedHostPlayer") : null;
        UUID symbioteIdentity = stack.m_41783_().m_128403_("SymbioteIdentity")
                ? stack.m_41783_().m_128342_("SymbioteIdentity") : null;
        // The string is parsed first and then discarded if blank, so a stack without the key ends
        // up with a null addon id.
        ResourceLocation addonId = ResourceLocation.m_135820_(stack.m_41783_().m_128461_("AddonSpecies"));
        if (stack.m_41783_().m_128461_("AddonSpecies").isBlank()) {
            addonId = null;
        }
        return new VialData(variant, growth, false, refused, symbioteIdentity,
                stack.m_41783_().m_128425_("BondHistory", 10)
                        ? stack.m_41783_().m_128469_("BondHistory").m_6426_() : new CompoundTag(),
                Math.max(0L, stack.m_41783_().m_128454_("RemovalWeakTicks")),
                stack.m_41783_().m_128441_("GeneticVisualScale") ? stack.m_41783_().m_128457_("GeneticVisualScale") : 1.0F,
                addonId);
    }

    /**
     * Injector overloads chain the same way as the vial ones: this form passes a null identity to
     * the four-argument base.
     */
    public static ItemStack filledInjector(SymbioteVariant variant, int growth, @Nullable UUID refusedHost) {
        return filledInjector(variant, growth, refusedHost, null);
    }

    public static ItemStack filledInjector(SymbioteVariant variant, int growth, @Nullable UUID refusedHost,
                                           @Nullable UUID symbioteIdentity, @Nullable net.minecraft.nbt.CompoundTag bondHistory) {
        ItemStack result = filledInjector(variant, growth, refusedHost, symbioteIdentity);
        if (bondHistory != null && !bondHistory.m_128456_()) {
            result.m_41784_().m_128365_("BondHistory", bondHistory.m_6426_());
        }
        return result;
    }

    /**
     * The four-argument base writes Variant, Growth and the UUIDs, and the five-argument form adds
     * BondHistory. This form then adds weakness ticks and the scale, kept within 0.92 to 1.08.
     */
    public static ItemStack filledInjector(SymbioteVariant variant, int growth, @Nullable UUID refusedHost,
                                           @Nullable UUID symbioteIdentity, @Nullable net.minecraft.nbt.CompoundTag bondHistory,
                                           long removalWeakTicks, float geneticVisualScale) {
        ItemStack result = filledInjector(variant, growth, refusedHost, symbioteIdentity, bondHistory);
        if (removalWeakTicks > 0L) {
            result.m_41784_().m_128356_("RemovalWeakTicks", removalWeakTicks);
        }
        result.m_41784_().m_128350_("GeneticVisualScale", net.minecraft.util.Mth.m_14036_(geneticVisualScale, 0.92F, 1.08F));
        return result;
    }

    public static ItemStack filledInjector(SymbioteVariant variant, int growth, @Nullable UUID refusedHost,
                                           @Nullable UUID symbioteIdentity) {
        // Unlike filledVial, the injector always records its variant under Variant, even for
        // variants without a containment vial.
        ItemStack result = new ItemStack(SYMBIOTE_INJECTOR.get());
        net.minecraft.nbt.CompoundTag tag = result.m_41784_();
        tag.m_128359_("Variant", variant.id());
        if (growth > 0) {
            tag.m_128405_("Growth", growth);
        }
        if (refusedHost != null) {
            tag.m_128362_("RefusedHostPlayer", refusedHost);
        }
        if (symbioteIdentity != null) {
            tag.m_128362_("SymbioteIdentity", symbioteIdentity);
        }
        return result;
    }

    /**
     * Spawns the contained symbiote beside the clicked face. The mass is created and given its
     * species, then its identity, growth, refused host, scale, weakness and bond history, and only
     * then positioned and added to the world. If creation or applySpecies fails, nothing is
     * spawned.
     */
    public static void releaseContained(ServerLevel level, BlockPos pos, Direction face, VialData data) {
        if (data == null) {
            return;
        }
        SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (mass == null) {
            return;
        }
        if (!applySpecies(mass, data)) {
            return;
        }
        mass.setSymbioteIdentity(data.symbioteIdentity());
        mass.setConsumedSymbiotesForContainment(data.growth());
        mass.setRefusedHostPlayerUuid(data.refusedHost());
        mass.setGeneticVisualScale(data.geneticVisualScale());
        if (data.removalWeakTicks() > 0L) {
            // The long tick count is capped at Integer.MAX_VALUE before narrowing, so a huge
            // stored value cannot wrap to a negative int.
            mass.setRemovalWeaknessTicks((int) Math.min(Integer.MAX_VALUE, data.removalWeakTicks()));
        }
        if (data.bondHistory() != null && !data.bondHistory().m_128456_()) {
            // readBondHistory takes an item stack, so a vial is rebuilt from the data just to
            // carry the history tag into the mass.
            net.minecraft.world.item.ItemStack historyCarrier = filledVial(data);
            mass.readBondHistory(historyCarrier);
        }
        // A downward face releases the mass above the block instead
        BlockPos out = pos.m_121945_(face == Direction.DOWN ? Direction.UP : face);
        // The mass is centred in the target cell, 0.15 above its floor; for example, releasing
        // from the north face of (10,64,10) places it at (10.5,64.15,9.5).
        mass.m_7678_(out.m_123341_() + 0.5, out.m_123342_() + 0.15, out.m_123343_() + 0.5, 0.0F, 0.0F);
        // A weakened mass starts at 20% of its maximum health, but never below 1; a maximum of 30
        // gives 6, and a maximum of 4 gives 1.
        mass.m_21153_(data.removalWeakTicks() > 0L ? Math.max(1.0F, mass.m_21233_() * 0.20F) : mass.m_21233_());
        if (level.m_45786_(mass) && level.m_7967_(mass)) {
            return;
        }
    }

    /**
     * Returns null for a missing level or position; otherwise it delegates to
     * SymbioteVariant.randomNaturalVariantAt, passing null as the last argument.
     */
    @Nullable
    public static SymbioteVariant randomVariant(ServerLevel level, BlockPos pos, SymbioteVariant.MobPhenotype phenotype) {
        if (level == null || pos == null) {
            return null;
        }
        return SymbioteVariant.randomNaturalVariantAt(level, pos, level.m_213780_(), phenotype, null);
    }

    /**
     * Spawns an ALL_BLACK symbiote mass against the clicked face. A player who lacks the checked
     * ability flag gets a status message and FAIL instead.
     */
    public static final class AllBlackSpawnEggItem extends Item {
        public AllBlackSpawnEggItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            Player player = context.m_43723_();
            if (player == null || !player.m_150110_().f_35937_) {
                // The refusal message is sent only when the level is not client side, so the
                // player sees it once.
                if (player != null && !context.m_43725_().f_46443_) {
                    player.m_5661_(Component.m_237113_("All Black's spawn egg is Creative-only."), true);
                }
                return InteractionResult.FAIL;
            }
            Level level = context.m_43725_();
            // Outside a ServerLevel the use reports SUCCESS without spawning; the spawn happens
            // only on the server.
            if (!(level instanceof ServerLevel server)) {
                return InteractionResult.SUCCESS;
            }
            SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(server);
            if (mass == null) {
                return InteractionResult.FAIL;
            }
            BlockPos spawn = context.m_8083_().m_121945_(context.m_43719_());
            mass.setVariant(SymbioteVariant.ALL_BLACK);
            // The mass sits 0.05 above the floor of the cell next to the clicked face and takes
            // its yaw from the use context.
            mass.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_() + 0.05, spawn.m_123343_() + 0.5, context.m_7074_(), 0.0F);
            mass.m_21153_(mass.m_21233_());
            if (server.m_45786_(mass) && server.m_7967_(mass)) {
                server.m_5594_(null, spawn, SoundEvents.f_12388_, SoundSource.NEUTRAL, 1.0F, 0.55F);
                if (!player.m_150110_().f_35937_) {
                    context.m_43722_().m_41774_(1);
                }
                return InteractionResult.CONSUME;
            }
            return InteractionResult.FAIL;
        }
    }

    /**
     * The kind is passed to the shared block entity on every use, and the entity decides what that
     * machine does.
     */
    public enum MachineKind {
        OBSERVATION, INJECTOR, TRANSFER, INCUBATION, CONTAINMENT, RESEARCH, DNA_SEQUENCER
    }

    /**
     * Every machine kind uses this one block class and ExpansionBlockEntity; only the stored kind
     * differs between machines.
     */
    public static class MachineBlock extends BaseEntityBlock {
        protected final MachineKind kind;

        public MachineBlock(MachineKind kind, BlockBehaviour.Properties properties) {
            super(properties);
            this.kind = kind;
        }

        @Override
        public RenderShape m_7514_(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new ExpansionBlockEntity(pos, state);
        }

        @Nullable
        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                      BlockEntityType<T> type) {
            // A ticker is returned only when the requested type matches MACHINE_BE, and the cast
            // to ExpansionBlockEntity relies on that match.
            return m_152132_(type, MACHINE_BE.get(),
                    (tickLevel, tickPos, tickState, tickEntity) -> ExpansionBlockEntity.tick(
                            tickLevel, tickPos, tickState, (ExpansionBlockEntity) tickEntity));
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                         InteractionHand hand, BlockHitResult hit) {
            BlockEntity entity = level.m_7702_(pos);
            if (!(entity instanceof ExpansionBlockEntity be)) {
                return InteractionResult.PASS;
            }
            // The client returns SUCCESS without touching the entity; only the server calls
            // handleUse, which is where the ServerPlayer cast is made.
            if (level.f_46443_) {
                return InteractionResult.SUCCESS;
            }
            return be.handleUse(kind, (ServerPlayer) player, hand, hit.m_82434_());
        }

        @Override
        public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
            // Contents are ejected on the server before the normal break handling runs, while the
            // block entity still exists.
            if (!level.f_46443_ && level instanceof ServerLevel server) {
                BlockEntity entity = level.m_7702_(pos);
                if (entity instanceof ExpansionBlockEntity be) {
                    be.ejectContents(server, player);
                }
            }
            super.m_5707_(level, pos, state, player);
        }
    }
}
