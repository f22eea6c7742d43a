/*
 * Registers the mod's machine blocks and two item entries, and defines one block entity that every
 * machine shares. A static tick method runs only on the server and picks a routine for each
 * machine from the block the entity sits in, so the same fields (variant id, progress counter,
 * stored UUIDs) mean different things on different machines. Getters for the client turn those
 * fields into render values such as clamped progress fractions and item stacks. The injector
 * counts to 2400 ticks and then ejects items, while the glass containment centre tracks a
 * contained mass by UUID and can grow a hybrid from two masses.
 */
package com.obdenix.symbiotesunleashed.expansion;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.item.VialItems;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Vector3f;

public final class ExpansionContent {
    /**
     * Deferred register for blocks in the symbiotesunleashed namespace. Under Forge its entries
     * resolve only once it has been registered with the mod event bus, so every .get() below
     * depends on that having happened, including the calls in the tick code.
     */
    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(ForgeRegistries.BLOCKS, "symbiotesunleashed");

    /**
     * Every machine except the incubation tank and the glass centre is a MachineBlock told apart
     * only by its MachineKind. The properties chains differ in the values passed and in whether
     * m_60955_ is applied.
     */
    public static final RegistryObject<Block> OBSERVATION_CHAMBER = BLOCKS.register(
        "observation_chamber",
        () -> new MachineBlock(
            MachineKind.OBSERVATION,
            BlockBehaviour.Properties.m_284310_()
                .m_60978_(3.5F)
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
        )
    );

    /**
     * Has the same hardness value and sound as the observation chamber but leaves out m_60955_.
     */
    public static final RegistryObject<Block> VIAL_INJECTOR = BLOCKS.register(
        "vial_injector",
        () -> new MachineBlock(
            MachineKind.INJECTOR,
            BlockBehaviour.Properties.m_284310_().m_60978_(3.5F).m_60918_(SoundType.f_56743_)
        )
    );

    /**
     * Uses its own block class. The block entity checks for this exact block both in tick and in
     * incubationRenderProgress, which returns 0 on any other block.
     */
    public static final RegistryObject<Block> INCUBATION_TANK = BLOCKS.register(
        "incubation_tank",
        () -> new IncubationTankBlock(
            BlockBehaviour.Properties.m_284310_()
                .m_60978_(4.0F)
                .m_60918_(SoundType.f_56744_)
                .m_60955_()
        )
    );

    /**
     * The m_60953_ lambda ignores the state it is given, so every state of this block yields 7.
     */
    public static final RegistryObject<Block> CONTAINMENT_FIELD = BLOCKS.register(
        "containment_field",
        () -> new MachineBlock(
            MachineKind.CONTAINMENT,
            BlockBehaviour.Properties.m_284310_()
                .m_60978_(5.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60953_(s -> 7)
        )
    );

    public static final RegistryObject<Block> GLASS_CONTAINMENT_CENTER = BLOCKS.register(
        "glass_containment_center",
        () -> new GlassContainmentCenterBlock(
            BlockBehaviour.Properties.m_284310_()
                .m_60913_(1.5F, 6.0F)
                .m_60918_(SoundType.f_56744_)
                .m_60955_()
        )
    );

    /**
     * As with the containment field, the lambda returns a constant, here 5, for every state.
     */
    public static final RegistryObject<Block> DNA_SEQUENCER = BLOCKS.register(
        "dna_sequencer",
        () -> new MachineBlock(
            MachineKind.DNA_SEQUENCER,
            BlockBehaviour.Properties.m_284310_()
                .m_60978_(3.5F)
                .m_60918_(SoundType.f_56743_)
                .m_60953_(st -> 5)
        )
    );

    /**
     * Stack size argument is 16. tickInjector drops one of these instead of the ordinary empty
     * vial when the reinforced flag is set.
     */
    public static final RegistryObject<Item> REINFORCED_EMPTY_VIAL = ITEMS.register(
        "reinforced_empty_symbiote_vial",
        () -> new ReinforcedEmptyVialItem(new Item.Properties().m_41487_(16))
    );

    /**
     * injectorTargetRenderStack shows a fresh stack of this item whenever an injector is loaded.
     */
    public static final RegistryObject<Item> EMPTY_INJECTOR = ITEMS.register(
        "empty_symbiote_injector",
        () -> new EmptyInjectorItem(new Item.Properties().m_41487_(16))
    );

    /**
     * One block entity class backs all six machines. Which fields matter depends on the block it
     * is attached to, as selected in tick.
     */
    public static final class ExpansionBlockEntity extends BlockEntity {
        /**
         * An empty or blank id means nothing is stored. Several getters and the injector tick
         * return early on it.
         */
        private String variantId = "";
        private boolean reinforced;
        /**
         * Shared tick counter. The injector finishes at 2400, the DNA sequencer's render progress
         * scales by 300, and incubation scales by the configured incubationTicks.
         */
        private long progress;
        private boolean injectorLoaded;
        @Nullable private UUID containedMassUuid;
        /**
         * Second parent of a hybrid pairing. While this is null, hybridParentSlot reports no slot
         * for any mass.
         */
        @Nullable private UUID hybridSecondMassUuid;
        private String hybridSecondVariantId = "";
        private long hybridGrowthProgress;
        private int hybridNutrients;
        private int hybridStabilizers;
        private int hybridStability;
        private long hybridSeed;
        private CompoundTag dnaPayload = new CompoundTag();
        private boolean dnaReady;
        private boolean containmentDoorOpen;
        @Nullable private BlockPos transferTargetPos;
        private int transferLength;
        /**
         * While positive, the incubation tank runs its transfer routine instead of normal
         * incubation. incubationTransferProgress divides it by 30.
         */
        private int transferTicks;

        public CompoundTag m_5995_() {
            return this.m_187482_();
        }

        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.m_195640_(this);
        }

        public boolean injectorLoaded() { return injectorLoaded; }
        /**
         * Fraction of the 2400-tick injection, smoothed between server ticks by partialTick; for
         * example, progress 1200 gives 0.5. The clamp keeps it at 1 while progress is held at
         * 2400.
         */
        public float injectorProgress(float partialTick) {
            if (variantId == null || variantId.isBlank() || !injectorLoaded) return 0f;
            return Mth.m_14036_((progress + partialTick) / 2400f, 0f, 1f);
        }

        public ItemStack injectorSourceRenderStack() {
            if (variantId == null || variantId.isBlank()) return ItemStack.f_41583_;
            return storedVial();
        }

        public ItemStack injectorTargetRenderStack() {
            return injectorLoaded ? new ItemStack(EMPTY_INJECTOR.get()) : ItemStack.f_41583_;
        }

        /**
         * A null tag and an empty tag both count as no payload.
         */
        public boolean hasDnaPayload() { return dnaPayload != null && !dnaPayload.m_128456_(); }

        public boolean dnaSequencerReady() { return hasDnaPayload() && dnaReady; }

        /**
         * Returns 0 without a payload and 1 once ready; otherwise it is progress over 300 ticks,
         * so progress 150 gives 0.5.
         */
        public float dnaSequencerProgress(float partialTick) {
            if (!hasDnaPayload()) return 0f;
            if (dnaReady) return 1f;
            return Mth.m_14036_((progress + partialTick) / 300.0F, 0f, 1f);
        }

        /**
         * Builds a fresh DNA stack carrying the payload tag, and a ready payload also gets a
         * Sequenced flag in the stack's tag.
         */
        public ItemStack dnaSequencerRenderStack() {
            if (!hasDnaPayload()) return ItemStack.f_41583_;
            ItemStack out = new ItemStack(VialItems.SYMBIOTE_DNA.get());
            out.m_41751_(dnaPayload.m_6426_());
            if (dnaReady) out.m_41784_().m_128379_("Sequenced", true);
            return out;
        }

        public float incubationRenderProgress(float partialTick) {
            if (!m_58900_().m_60713_(INCUBATION_TANK.get())) return 0f;
            if (variantId == null || variantId.isBlank()) return 0f;
            // During a transfer the tank renders as full.
            if (transferTicks > 0) return 1f;
            // Math.max keeps the divisor at least 1, so a zero or negative configured value cannot
            // divide by zero. With 6000 configured ticks, progress 3000 gives 0.5.
            return Mth.m_14036_((progress + partialTick) / Math.max(1f, ApexConfig.i("machines.incubationTicks")), 0f, 1f);
        }

        public boolean containmentDoorOpen() { return containmentDoorOpen; }
        public boolean incubationTransferActive() { return transferTicks > 0 && transferTargetPos != null; }
        @Nullable public BlockPos incubationTransferTarget() { return transferTargetPos; }
        /**
         * Scaled by 30, so transferTicks 15 gives 0.5. Returns 0 whenever the counter is not
         * positive.
         */
        public float incubationTransferProgress(float partialTick) {
            return transferTicks <= 0 ? 0f : Mth.m_14036_((transferTicks + partialTick) / 30f, 0f, 1f);
        }
        public int incubationTransferLength() { return transferLength; }

        /**
         * Returns at once on the client, so all machine state changes happen on the server. The
         * branch is chosen from the block state, and a state matching none of the six blocks does
         * nothing.
         */
        public static void tick(Level level, BlockPos pos, BlockState state, ExpansionBlockEntity be) {
            if (!(level instanceof ServerLevel server)) return;
            if (state.m_60713_(OBSERVATION_CHAMBER.get())) {
                be.tickObservation(server);
            } else if (state.m_60713_(VIAL_INJECTOR.get())) {
                be.tickInjector(server);
            } else if (state.m_60713_(INCUBATION_TANK.get())) {
                // A pending transfer takes priority and suspends normal incubation for that tick.
                if (be.transferTicks > 0) {
                    be.tickIncubationTransfer(server);
                } else {
                    be.tickIncubation(server);
                }
            } else if (state.m_60713_(DNA_SEQUENCER.get())) {
                be.tickDnaSequencer(server);
            } else if (state.m_60713_(CONTAINMENT_FIELD.get())) {
                be.tickContainment(server);
            } else if (state.m_60713_(GLASS_CONTAINMENT_CENTER.get())) {
                be.tickGlassContainment(server);
            }
        }

        /**
         * Does nothing until a variant is stored and an injector is loaded; after that, progress
         * advances once per server tick.
         */
        private void tickInjector(ServerLevel level) {
            if (variantId == null || variantId.isBlank() || !injectorLoaded) return;
            progress++;
            // Every 20 ticks this emits two particles near the source and one at a bridge point
            // whose x offset slides from 0.28 to 0.72 with progress. Halfway, 0.28 + 0.44 × 0.5 =
            // 0.50.
            if (progress % 20 == 0L) {
                level.m_8767_(colorParticle(variant().mobPhenotype(), 0.55F), m_58899_().m_123341_() + 0.32D, m_58899_().m_123342_() + 0.82D, m_58899_().m_123343_() + 0.5D, 2, 0.02D, 0.05D, 0.08D, 0.0D);
                double bridge = 0.28D + (0.44D * injectorProgress(0.0F));
                level.m_8767_(colorParticle(variant().mobPhenotype(), 0.42F), m_58899_().m_123341_() + bridge, m_58899_().m_123342_() + 0.84D, m_58899_().m_123343_() + 0.5D, 1, 0.01D, 0.02D, 0.02D, 0.0D);
            }
            // Sound plays every 40 ticks with its pitch randomised between 0.55 and 0.70.
            if (progress % 40 == 0L) {
                level.m_5594_(null, m_58899_(), SoundEvents.f_12393_, SoundSource.BLOCKS, 0.35F, 0.55F + level.m_213780_().m_188501_() * 0.15F);
            }
            // Completion starts once 2400 ticks are reached.
            if (progress < 2400L) return;

            ItemStack injector = storedInjector();
            // With no injector stack, progress is pinned at 2400, so this check repeats every tick
            // and nothing is cleared.
            if (injector.m_41619_()) {
                progress = 2400L;
                sync();
                return;
            }

            // Eject the injector first; if it cannot be spawned, hold at full progress and retry next tick.
            ItemStack emptyVial = new ItemStack(reinforced ? REINFORCED_EMPTY_VIAL.get() : VialItems.EMPTY_VIAL.get());
            if (!spitItem(level, injector, 0.14D)) {
                progress = 2400L;
                sync();
                return;
            }
            // The empty vial gets a smaller upward push than the injector.
            spitItem(level, emptyVial, 0.08D);
            level.m_5594_(null, m_58899_(), SoundEvents.f_11798_, SoundSource.BLOCKS, 0.8F, 1.1F);
            // Stored state is cleared only after the injector has spawned, so a failed spawn keeps
            // both inputs.
            clearStored();
        }

        /**
         * Spawns the stack just above the block's top centre with a random horizontal velocity in
         * [-0.04, 0.04) on x and z and the given upward speed. Returns whether the level accepted
         * the entity.
         */
        private boolean spitItem(ServerLevel level, ItemStack stack, double yBoost) {
            ItemEntity entity = new ItemEntity(level, m_58899_().m_123341_() + 0.5D, m_58899_().m_123342_() + 1.02D, m_58899_().m_123343_() + 0.5D, stack);
            entity.m_20334_((level.m_213780_().m_188500_() - 0.5D) * 0.08D, yBoost, (level.m_213780_().m_188500_() - 0.5D) * 0.08D);
            return level.m_7967_(entity);
        }

        /**
         * Any recorded second mass is released first. Its containment origin is cleared, it is
         * moved beside the chamber at x+2.5, z+1.5, and all hybrid fields are reset and synced.
         */
        private void tickGlassContainment(ServerLevel level) {
            if (hybridSecondMassUuid != null) {
                Entity oldSecond = level.m_8791_(hybridSecondMassUuid);
                if (oldSecond instanceof SymbioteMassEntity secondMass) {
                    secondMass.setGlassContainmentOrigin(null);
                    secondMass.m_7678_(m_58899_().m_123341_() + 2.5D, m_58899_().m_123342_() + 0.1D, m_58899_().m_123343_() + 1.5D, 0.0F, 0.0F);
                }
                hybridSecondMassUuid = null;
                hybridSecondVariantId = "";
                hybridGrowthProgress = 0L;
                hybridStability = 0;
                hybridStabilizers = 0;
                hybridNutrients = 0;
                hybridSeed = 0L;
                sync();
            }
            // Nothing is tracked without a recorded mass UUID.
            if (containedMassUuid == null) return;
            Entity entity = level.m_8791_(containedMassUuid);
            // A live mass is bound to this block's position again on every tick.
            if (entity instanceof SymbioteMassEntity mass && mass.m_6084_()) {
                mass.setGlassContainmentOrigin(m_58899_());
                mass.m_21530_();
                if (hybridSecondMassUuid != null) {
                    Entity second = level.m_8791_(hybridSecondMassUuid);
                    if (second instanceof SymbioteMassEntity secondMass && secondMass.m_6084_()) {
                        secondMass.setGlassContainmentOrigin(m_58899_());
                        secondMass.m_21530_();
                        if (level.m_46467_() % 38L == 0L) {
                            for (int i = 0; i < 2; i++) {
                                TendrilFxEntity lower = TendrilFxEntity.spawnArm(level, mass, secondMass.m_20182_().m_82520_(i == 0 ? -0.14D : 0.14D, 0.16D, 0.0D), 48, mass.getVariant().parentStrain(), 0, 10, 0.78F);
                                lower.setVisualVariantOrdinal(mass.getVariant().ordinal());
                                lower.setArc(0.23F, i == 0 ? 0.0F : (float) Math.PI);
                                TendrilFxEntity upper = TendrilFxEntity.spawnArm(level, secondMass, mass.m_20182_().m_82520_(i == 0 ? -0.14D : 0.14D, 0.20D, 0.0D), 48, secondMass.getVariant().parentStrain(), 0, 10, 0.78F);
                                upper.setVisualVariantOrdinal(secondMass.getVariant().ordinal());
                                upper.setArc(0.23F, i == 0 ? (float) Math.PI : 0.0F);
                            }
                        }
                        tickHybridGrowth(level, mass, secondMass);
                    }
                }
                return;
            }
            // When the recorded mass is missing or dead, a scan every 20 game ticks searches the
            // 2×3×2 chamber, grown by 0.15, for a live mass whose origin equals this position and
            // adopts the first one found. If none is found, the old UUID is kept.
            if (level.m_46467_() % 20L != 0L) return;
            AABB chamber = new AABB(
                m_58899_().m_123341_(),
                m_58899_().m_123342_(),
                m_58899_().m_123343_(),
                m_58899_().m_123341_() + 2.0D,
                m_58899_().m_123342_() + 3.0D,
                m_58899_().m_123343_() + 2.0D);
            List<SymbioteMassEntity> found = level.m_6443_(
                SymbioteMassEntity.class,
                chamber.m_82400_(0.15D),
                m -> m.m_6084_() && m_58899_().equals(m.getGlassContainmentOrigin()));
            if (!found.isEmpty()) {
                containedMassUuid = found.get(0).m_20148_();
                sync();
            }
        }

        /**
         * Scores a pairing. A null parent scores 50, any HYBRID or VOIDBORN parent 0, the same
         * phenotype 84 and either ANOMALIES 44; specific phenotype pairs then get fixed values,
         * and any other pair gets 64.
         */
        private static int hybridCompatibility(SymbioteVariant a, SymbioteVariant b) {
            if (a == null || b == null) return 50;
            if (a == SymbioteVariant.HYBRID || b == SymbioteVariant.HYBRID || a == SymbioteVariant.VOIDBORN || b == SymbioteVariant.VOIDBORN) return 0;
            SymbioteVariant.MobPhenotype pa = a.mobPhenotype();
            SymbioteVariant.MobPhenotype pb = b.mobPhenotype();
            if (pa == pb) return 84;
            if (pa == SymbioteVariant.MobPhenotype.ANOMALIES || pb == SymbioteVariant.MobPhenotype.ANOMALIES) return 44;
            // EnumSet makes the pair checks independent of order, so GUARDIAN with PREDATOR scores
            // 82 whichever parent is a.
            Set<SymbioteVariant.MobPhenotype> set = EnumSet.of(pa, pb);
            if (set.contains(SymbioteVariant.MobPhenotype.GUARDIAN) && set.contains(SymbioteVariant.MobPhenotype.PREDATOR)) return 82;
            if (set.contains(SymbioteVariant.MobPhenotype.GUARDIAN) && set.contains(SymbioteVariant.MobPhenotype.NEGATIVE)) return 80;
            if (set.contains(SymbioteVariant.MobPhenotype.GUARDIAN) && set.contains(SymbioteVariant.MobPhenotype.ROYAL)) return 68;
            if (set.contains(SymbioteVariant.MobPhenotype.PREDATOR) && set.contains(SymbioteVariant.MobPhenotype.ROYAL)) return 72;
            if (set.contains(SymbioteVariant.MobPhenotype.PREDATOR) && set.contains(SymbioteVariant.MobPhenotype.NEGATIVE)) return 58;
            if (set.contains(SymbioteVariant.MobPhenotype.ROYAL) && set.contains(SymbioteVariant.MobPhenotype.NEGATIVE)) return 60;
            return 64;
        }

        /**
         * Returns -1 unless a second parent is recorded. In that case it returns 0 for the
         * contained mass, 1 for the second and -1 for any other mass.
         */
        public int hybridParentSlot(UUID massId) {
            if (massId == null || hybridSecondMassUuid == null) return -1;
            if (massId.equals(containedMassUuid)) return 0;
            if (massId.equals(hybridSecondMassUuid)) return 1;
            return -1;
        }

        /**
         * Stability below 60 needs two stabilizers, and 60 or more needs one.
         */
        private int requiredHybridStabilizers() {
            return hybridStability < 60 ? 2 : 1;
        }

        /**
         * Growth needs positive stability, at least 3 nutrients and enough stabilizers, and these
         * counts are only read here. Each qualifying call adds one growth tick, and 12000 ticks
         * finish the hybrid.
         */
        private void tickHybridGrowth(ServerLevel level, SymbioteMassEntity parentA, SymbioteMassEntity parentB) {
            if (hybridStability <= 0) return;
            if (hybridNutrients < 3 || hybridStabilizers < requiredHybridStabilizers()) {
                // Starved growth makes no progress and only shows particles every 80 game ticks.
                if (level.m_46467_() % 80L == 0L) level.m_8767_(ParticleTypes.f_175833_, m_58899_().m_123341_() + 1.0D, m_58899_().m_123342_() + 1.5D, m_58899_().m_123343_() + 1.0D, 3, 0.35D, 0.55D, 0.35D, 0.005D);
                return;
            }
            hybridGrowthProgress++;
            // Every 10 growth ticks, t = progress/12000 drives both the particle count and the
            // dust colour. The count is 2 + (int)(t×4): 2 at the start, 4 at t = 0.5 and 6 at the
            // end.
            if (hybridGrowthProgress % 10L == 0L) {
                double t = Mth.m_14008_(hybridGrowthProgress / 12000.0D, 0.0D, 1.0D);
                Vec3 mid = new Vec3(m_58899_().m_123341_() + 1.0D, m_58899_().m_123342_() + 1.45D, m_58899_().m_123343_() + 1.0D);
                level.m_8767_(ParticleTypes.f_123789_, mid.f_82479_, mid.f_82480_, mid.f_82481_, 2 + (int) (t * 4), 0.30D, 0.42D, 0.30D, 0.01D);
                int ca = parentA.getVariant().primaryColor();
                int cb = parentB.getVariant().primaryColor();
                // Each channel blends linearly from parent A's primary colour to parent B's. For
                // example, red values 255 and 0 at t = 0.5 give 127.5/255 = 0.5.
                float rr = (((ca >> 16) & 0xff) * (float) (1.0D - t) + ((cb >> 16) & 0xff) * (float) t) / 255.0F;
                float gg = (((ca >> 8) & 0xff) * (float) (1.0D - t) + ((cb >> 8) & 0xff) * (float) t) / 255.0F;
                float bb = ((ca & 0xff) * (float) (1.0D - t) + (cb & 0xff) * (float) t) / 255.0F;
                level.m_8767_(new DustParticleOptions(new Vector3f(rr, gg, bb), 0.9F), mid.f_82479_, mid.f_82480_, mid.f_82481_, 2, 0.18D, 0.24D, 0.18D, 0.0D);
            }
            // The >= check hands off to finishHybridGrowth on every call from 12000 onward.
            if (hybridGrowthProgress >= 12000L) {
                finishHybridGrowth(level, parentA, parentB);
            }
        }
    }
}
