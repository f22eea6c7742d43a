/*
 * Registers the expansion's glass containment, transfer tunnel and DNA sequencer blocks and an
 * injector item, and implements one block entity shared by every machine kind. On incubation
 * ticks, progress climbs until the cycle completes. The finished mass then either travels through
 * a straight tunnel run to an empty containment controller or spawns above the incubator. A
 * transfer plays 30 ticks of particles and sound before the target accepts the mass; any failure
 * clears only the transfer fields, so the finished incubator tries again. Player use is routed by
 * machine kind to handlers that load, inspect or empty the stored contents, each calling sync
 * after changing state.
 */
package com.obdenix.symbiotesunleashed.expansion;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Vector3f;

public final class ExpansionContent {
    /**
     * The registry objects below are resolved through get() at runtime, which only works after
     * this register has been attached and registration has run.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "symbiotesunleashed");

    /**
     * Each value selects which use handler handleUse runs for the shared block entity.
     */
    public enum MachineKind { OBSERVATION, INJECTOR, TRANSFER, INCUBATION, CONTAINMENT, RESEARCH, DNA_SEQUENCER }

    public static final RegistryObject<Block> GLASS_CONTAINMENT_CENTER = BLOCKS.register("glass_containment_center",
        () -> new GlassContainmentCenterBlock(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56744_).m_60955_()));
    public static final RegistryObject<Block> GLASS_TRANSFER_TUNNEL = BLOCKS.register("glass_transfer_tunnel",
        () -> new HorizontalTransferTunnelBlock(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56744_).m_60955_()));
    /**
     * The lambda passed here returns 5 for every block state, regardless of the machine's
     * contents.
     */
    public static final RegistryObject<Block> DNA_SEQUENCER = BLOCKS.register("dna_sequencer",
        () -> new MachineBlock(MachineKind.DNA_SEQUENCER, BlockBehaviour.Properties.m_284310_().m_60978_(3.5F).m_60918_(SoundType.f_56743_).m_60953_(s -> 5)));

    public static final RegistryObject<Item> EMPTY_INJECTOR = ITEMS.register("empty_symbiote_injector",
        () -> new EmptyInjectorItem(new Item.Properties().m_41487_(16)));

    /**
     * A single block entity type serves all machine kinds, so fields that a kind never touches
     * stay at their defaults. A blank variantId means the machine is empty, and most handlers
     * branch on that.
     */
    public static final class ExpansionBlockEntity extends BlockEntity {
        private String variantId = "";
        private int growth;
        private boolean reinforced;
        private @Nullable java.util.UUID refusedHostPlayerUuid;
        private @Nullable java.util.UUID symbioteIdentity;
        /**
         * Replaced with a copy on acceptance, so the sending and receiving machines never share
         * one tag.
         */
        private net.minecraft.nbt.CompoundTag vialBondHistory = new net.minecraft.nbt.CompoundTag();
        private long vialRemovalWeakTicks;
        private float vialGeneticVisualScale = 1.0F;
        private long progress;
        private boolean injectorLoaded;
        private @Nullable java.util.UUID containedMassUuid;
        private boolean sampleReady;
        private net.minecraft.nbt.CompoundTag dnaPayload = new net.minecraft.nbt.CompoundTag();
        private boolean dnaReady;
        private int labNutrients;
        private int labPower;
        private int labStabilizers;
        private boolean labPhenotypeNutrient;
        private boolean containmentDoorOpen;
        /**
         * transferTicks of 0 means no transfer is pending; tickIncubation sets it to 1 to start
         * one, and tickIncubationTransfer counts it up to 30.
         */
        private @Nullable BlockPos transferTargetPos;
        private int transferLength;
        private int transferTicks;

        private record TunnelTransferPlan(BlockPos target, int length) {
        }

        /**
         * Does nothing while empty. A non-empty dnaPayload marks a revival, which has supply
         * requirements; plain incubation needs none.
         */
        private void tickIncubation(ServerLevel level) {
            if (variantId.isBlank()) return;
            boolean revival = dnaPayload != null && !dnaPayload.m_128456_();
            if (revival) {
                // Clamped to 1..100, so an absent Integrity (read as 0) becomes 1. For example,
                // integrity 79 needs 2 stabilizers and 80 needs 1.
                int integrity = Math.max(1, Math.min(100, dnaPayload.m_128451_("Integrity")));

                int neededStabilizers = integrity < 80 ? 2 : 1;

                // Returning here pauses the revival: progress does not advance and no supplies are
                // consumed until all four requirements are met.
                if (labNutrients < 3 || labPower < 2 || labStabilizers < neededStabilizers || !labPhenotypeNutrient) {
                    return;

                }
            }

            progress++;
            if (progress % 10 == 0) {
                // Stage is progress as quarters of incubationTicks, capped at 4. For example, with
                // 1200 ticks and progress 600, stage = 600*4/1200 = 2. Every 10 ticks it emits 2 +
                // stage particles, switching particle type from stage 2 on.
                int stage = Math.min(4, (int) (progress * 4 / Math.max(1L, ApexConfig.i("machines.incubationTicks"))));
                level.m_8767_(stage < 2 ? ParticleTypes.f_175833_ : ParticleTypes.f_123789_, f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.8D, f_58858_.m_123343_() + 0.5D, 2 + stage, 0.25D, 0.25D, 0.25D, 0.01D);

                // From stage 3 onward, red dust is added as well.
                if (stage >= 3) {
                    level.m_8767_(new DustParticleOptions(new Vector3f(0.82F, 0.02F, 0.04F), 1.0F), f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.72D, f_58858_.m_123343_() + 0.5D, 2, 0.15D, 0.18D, 0.15D, 0.0D);

                }

            }
            // The max(1) guards against a zero or negative config value. Past the threshold,
            // progress is never reset here, so every later tick retries the hand-off until one
            // succeeds.
            if (progress < Math.max(1, ApexConfig.i("machines.incubationTicks"))) return;
            SymbioteVariant chosen = variant();
            // A connected empty containment takes precedence over spawning the mass in place.
            TunnelTransferPlan plan = findTunnelTransfer(level);

            if (plan != null) {
                transferTargetPos = plan.target();
                transferLength = plan.length();
                // Starts the transfer animation. Progress and contents are kept until the target
                // accepts the mass.
                transferTicks = 1;
                sync();
                return;
            }

            SymbioteMassEntity mass = createIncubatedMass(level, chosen, revival);
            // A null mass (creation failed or the species was not applied) leaves everything as
            // is, so the attempt repeats next tick.
            if (mass == null) return;
            mass.m_7678_(f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 1.2D, f_58858_.m_123343_() + 0.5D, 0.0F, 0.0F);

            // The new mass always starts at full health.
            mass.m_21153_(mass.m_21233_());
            // The cycle is reset only when both level calls succeed; otherwise the contents stay
            // for another attempt.
            if (level.m_45786_(mass) && level.m_7967_(mass)) {
                finishIncubationCycle();

            }
        }

        /**
         * Runs only while a transfer is pending, counting transferTicks from 2 up to 30.
         */
        private void tickIncubationTransfer(ServerLevel level) {
            if (transferTicks <= 0 || transferTargetPos == null) return;
            transferTicks++;
            // Every 5 ticks, at least two particles are placed along the line from this block's
            // center to the target's. The offset transferTicks/30 makes them drift toward the
            // target. For example, with length 3 at tick 15, t = (i+0.5)/3, giving 0.17, 0.5 and
            // 0.83.
            if (transferTicks % 5 == 0) {
                double step = Math.max(1.0D, transferLength);
                for (int i = 0; i < Math.max(2, transferLength); i++) {
                    double t = (i + transferTicks / 30.0D) / step;
                    Vec3 p = Vec3.m_82512_(f_58858_).m_165921_(Vec3.m_82512_(transferTargetPos), Mth.m_14008_(t, 0.0D, 1.0D));

                    level.m_8767_(ExpansionContent.colorParticle(variant().mobPhenotype(), 0.45F), p.f_82479_, p.f_82480_ + 0.45D, p.f_82481_, 1, 0.02D, 0.02D, 0.02D, 0.0D);

                }
                level.m_5594_(null, f_58858_, net.minecraft.sounds.SoundEvents.f_12393_, net.minecraft.sounds.SoundSource.BLOCKS, 0.25F, 0.55F + level.m_213780_().m_188501_() * 0.15F);

            }
            // Delivery is attempted once transferTicks reaches 30.
            if (transferTicks < 30) return;
            // If the target no longer holds this block entity, only the transfer is cancelled.
            // Progress stays past the threshold, so the next incubation pass plans again.
            if (!(level.m_7702_(transferTargetPos) instanceof ExpansionBlockEntity target)) {
                transferTargetPos = null;
                transferLength = 0;
                transferTicks = 0;
                sync();
                return;

            }
            SymbioteVariant chosen = variant();
            // Revival is not stored anywhere, so it is recomputed from the payload, exactly as
            // tickIncubation does.
            boolean revival = dnaPayload != null && !dnaPayload.m_128456_();
            SymbioteMassEntity mass = createIncubatedMass(level, chosen, revival);
            // The target receives the growth, refused host, identity, bond history, weak ticks and
            // visual scale. This machine resets only after the target has spawned the mass.
            if (mass != null && target.acceptIncubatedMass(level, mass, chosen, growth, refusedHostPlayerUuid, symbioteIdentity, vialBondHistory, vialRemovalWeakTicks, vialGeneticVisualScale)) {
                finishIncubationCycle();
                return;

            }
            // On rejection or a failed creation, the same transfer-only reset as above applies.
            transferTicks = 0;
            transferTargetPos = null;
            transferLength = 0;
            sync();
        }

        /**
         * Builds and configures the entity but neither positions nor adds it; callers do both.
         * Returns null if the entity type yields nothing or applyStoredSpecies fails.
         */
        private @Nullable SymbioteMassEntity createIncubatedMass(ServerLevel level, SymbioteVariant chosen, boolean revival) {

            SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
            if (mass == null) return null;
            if (!applyStoredSpecies(mass)) return null;
            // The stored growth count becomes the mass's consumed-symbiote count.
            mass.setConsumedSymbiotesForContainment(growth);
            if (revival && dnaPayload.m_128441_("GeneticVisualScale")) {
                mass.setGeneticVisualScale(dnaPayload.m_128457_("GeneticVisualScale"));

            }

            if (revival) {
                if (dnaPayload.m_128403_("SymbioteIdentity")) {
                    mass.setSymbioteIdentity(dnaPayload.m_128342_("SymbioteIdentity"));

                }
                // The former-player drop is initialized only when the payload has both an
                // OriginalHost UUID and a non-empty BondProfile. The profile is copied so the
                // payload's tag is not shared.
                UUID owner = dnaPayload.m_128403_("OriginalHost") ? dnaPayload.m_128342_("OriginalHost") : null;
                CompoundTag profile = dnaPayload.m_128425_("BondProfile", 10) ? dnaPayload.m_128469_("BondProfile").m_6426_() : new CompoundTag();
                if (owner != null && !profile.m_128456_()) {
                    mass.initializeFormerPlayerDrop(owner, profile);
                }
                if (dnaPayload.m_128425_("MindMemory", 10)) {
                    mass.setRevivalMindSnapshot(dnaPayload.m_128469_("MindMemory"));
                }
            }
            return mass;
        }

        /**
         * Clears the incubation and transfer state. Identity, bond history, weak ticks, visual
         * scale, reinforcement and containedMassUuid are left untouched.
         */
        private void finishIncubationCycle() {
            variantId = "";
            growth = 0;
            refusedHostPlayerUuid = null;
            progress = 0L;
            dnaPayload = new net.minecraft.nbt.CompoundTag();
            dnaReady = false;
            labStabilizers = 0;
            labPower = 0;
            labNutrients = 0;
            labPhenotypeNutrient = false;
            transferTargetPos = null;
            transferLength = 0;
            transferTicks = 0;
            sync();

        }

        // Follows a straight run of transfer tunnel blocks (at most 32) to an empty glass containment controller.
        private @Nullable TunnelTransferPlan findTunnelTransfer(ServerLevel level) {

            // Directions are tried in enum order, and the first one that reaches an empty
            // controller wins.
            for (Direction dir : Direction.values()) {
                BlockPos cursor = f_58858_.m_121945_(dir);
                BlockState first = level.m_8055_(cursor);
                if (!first.m_60713_(GLASS_TRANSFER_TUNNEL.get())) continue;
                // Tunnels that have an axis property must run along the search direction; tunnels
                // without that property pass.
                if (first.m_61138_(RotatedPillarBlock.f_55923_) && first.m_61143_(RotatedPillarBlock.f_55923_) != dir.m_122434_()) continue;

                int length = 0;
                // Walks at most 32 aligned tunnels. For example, three tunnels followed by a
                // containment block give length 3, with cursor on the containment. A misaligned
                // tunnel stops the walk with cursor on that tunnel, so the terminal check below
                // fails.
                while (length < 32 && level.m_8055_(cursor).m_60713_(GLASS_TRANSFER_TUNNEL.get())) {
                    BlockState s = level.m_8055_(cursor);

                    if (s.m_61138_(RotatedPillarBlock.f_55923_) && s.m_61143_(RotatedPillarBlock.f_55923_) != dir.m_122434_()) break;

                    cursor = cursor.m_121945_(dir);
                    length++;
                }
                BlockState terminal = level.m_8055_(cursor);
                if (!terminal.m_60713_(GLASS_CONTAINMENT_CENTER.get())) continue;
                // DX, DY and DZ hold the block's offset from its controller; subtracting them
                // gives the controller position.
                BlockPos controller = cursor.m_7918_(-terminal.m_61143_(GlassContainmentCenterBlock.DX), -terminal.m_61143_(GlassContainmentCenterBlock.DY), -terminal.m_61143_(GlassContainmentCenterBlock.DZ));

                if (!(level.m_7702_(controller) instanceof ExpansionBlockEntity target)) continue;
                // Only a controller with no contained mass and no stored variant can receive.
                if (target.containedMassUuid != null || !target.variantId.isBlank()) continue;
                return new TunnelTransferPlan(controller, length);

            }
            return null;
        }

        /**
         * Re-checks emptiness on the receiving controller, because its state may have changed
         * during the 30-tick transfer.
         */
        private boolean acceptIncubatedMass(ServerLevel level, SymbioteMassEntity mass, SymbioteVariant incomingVariant, int incomingGrowth, @Nullable java.util.UUID incomingRefusedHost, @Nullable java.util.UUID incomingIdentity, @Nullable net.minecraft.nbt.CompoundTag incomingBondHistory, long incomingWeakTicks, float incomingVisualScale) {
            if (!m_58900_().m_60713_(GLASS_CONTAINMENT_CENTER.get()) || containedMassUuid != null || !variantId.isBlank()) {
                return false;
            }
            mass.setGlassContainmentOrigin(f_58858_);
            // Places the mass one block over on x and z and 1.92 up, at yaw 180, then heals it to
            // full.
            mass.m_7678_(f_58858_.m_123341_() + 1.0D, f_58858_.m_123342_() + 1.92D, f_58858_.m_123343_() + 1.0D, 180.0F, 0.0F);
            mass.m_21153_(mass.m_21233_());
            if (!level.m_45786_(mass) || !level.m_7967_(mass)) {
                return false;

            }
            // The species is taken from the spawned mass, not from incomingVariant.
            variantId = mass.getSpeciesId();
            growth = incomingGrowth;
            reinforced = false;
            refusedHostPlayerUuid = incomingRefusedHost;
            // The mass's own identity is preferred, falling back to the one passed in.
            symbioteIdentity = mass.getSymbioteIdentity() != null ? mass.getSymbioteIdentity() : incomingIdentity;
            vialBondHistory = incomingBondHistory == null ? new net.minecraft.nbt.CompoundTag() : incomingBondHistory.m_6426_();
            vialRemovalWeakTicks = incomingWeakTicks;
            vialGeneticVisualScale = incomingVisualScale;
            containedMassUuid = mass.m_20148_();
            progress = 0L;

            containmentDoorOpen = false;
            sync();
            return true;
        }

        /**
         * Runs once every containmentTickInterval game ticks; max(1) keeps the modulo from
         * dividing by zero.
         */
        private void tickContainment(ServerLevel level) {
            if (level.m_46467_() % Math.max(1, ApexConfig.i("machines.containmentTickInterval")) != 0L) return;
            Vec3 center = Vec3.m_82512_(f_58858_);

            // Finds live masses in this block's box, expanded by the search radius (at least 1).
            for (SymbioteMassEntity mass : level.m_6443_(SymbioteMassEntity.class, blockBox(f_58858_).m_82400_(Math.max(1.0D, ApexConfig.d("machines.containmentSearchRadius"))), LivingEntity::m_6084_)) {

                Vec3 delta = mass.m_20182_().m_82546_(center);
                double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
                double fieldRadius = Math.max(1.0D, ApexConfig.d("machines.containmentRadius"));

                // Only horizontal distance counts; height is ignored. An escaped mass is pathed at
                // speed 1.35 to a point one block inside the field on the same bearing (at least
                // 0.5 from center), and its velocity is cut to 55%. For example, with radius 6 and
                // a mass 8 east, the target is 5 east.
                if (horizontal > fieldRadius) {
                    Vec3 dir = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
                    if (dir.m_82556_() > 0.001D) {
                        Vec3 target = center.m_82549_(dir.m_82541_().m_82490_(Math.max(0.5, fieldRadius - 1.0D)));
                        mass.m_21573_().m_26519_(target.f_82479_, mass.m_20186_(), target.f_82481_, 1.35D);

                        mass.m_20256_(mass.m_20184_().m_82490_(0.55D));

                    }
                }
            }
            // Nested inside the interval check, so the ring is drawn only when game time is
            // divisible by both. For example, interval 10 draws it every 20 ticks, while interval
            // 3 draws it every 60.
            if (level.m_46467_() % 20 == 0) {
                for (int i = 0; i < 24; i++) {

                    // 24 particles 15 degrees apart outline the field radius.
                    double a = 6.2831855F * i / 24.0D;

                    level.m_8767_(ParticleTypes.f_175830_, center.f_82479_ + Math.cos(a) * Math.max(1.0D, ApexConfig.d("machines.containmentRadius")), center.f_82480_ + 0.4D, center.f_82481_ + Math.sin(a) * Math.max(1.0D, ApexConfig.d("machines.containmentRadius")), 1, 0, 0, 0, 0.0D);

                }
            }
        }

        /**
         * Dispatches on machine kind with the held stack. Containment has no per-block state to
         * change here, so it only reports the configured radius.
         */
        public InteractionResult handleUse(MachineKind kind, ServerPlayer player, InteractionHand hand, Direction face) {

            ItemStack held = player.m_21120_(hand);
            return switch (kind) {
                case OBSERVATION -> observationUse(player, held, hand);
                case INJECTOR -> injectorUse(player, held, hand, face);
                case TRANSFER -> transferUse(player, held, hand, face);
                case INCUBATION -> incubationUse(player, held, hand);
                case CONTAINMENT -> {
                    // Locale.ROOT keeps a period as the decimal separator whatever the server
                    // locale is.
                    player.m_5661_(Component.m_237113_("Containment field radius: " + String.format(java.util.Locale.ROOT, "%.1f", ApexConfig.d("machines.containmentRadius")) + " blocks."), true);
                    yield InteractionResult.CONSUME;

                }
                case RESEARCH -> researchUse(player);
                case DNA_SEQUENCER -> dnaSequencerUse(player, held, hand);
            };
        }

        private InteractionResult observationUse(ServerPlayer player, ItemStack held, InteractionHand hand) {
            VialData vial = readVial(held);
            // Loading needs an empty machine and an available vial, and it consumes one item from
            // the held stack.
            if (variantId.isBlank() && vial != null && vial.available()) {
                setContained(vial);

                consumeOne(player, held);
                player.m_5661_(Component.m_237113_("Contained " + vial.speciesName() + " for observation."), true);
                return InteractionResult.CONSUME;

            }
            if (variantId.isBlank()) return InteractionResult.PASS;

            // If the stored addon species is not installed, any change is refused so its contents
            // survive.
            if (storedAddonId() != null && AddonSymbioteRegistry.find(storedAddonId()) == null) {
                player.m_5661_(Component.m_237113_("Addon species " + variantId + " is not currently installed. Machine contents are preserved."), true);
                return InteractionResult.CONSUME;

            }
            // Sneak-use returns the contents as a vial, dropping it if the inventory is full, and
            // then empties the machine.
            if (player.m_6144_()) {
                ItemStack out = storedVial();

                if (!player.m_150109_().m_36054_(out)) player.m_36176_(out, false);
                variantId = "";
                growth = 0;
                refusedHostPlayerUuid = null;
                symbioteIdentity = null;
                progress = 0L;
                sampleReady = false;
                sync();
                return InteractionResult.CONSUME;

            }
            // Extraction needs an empty hand; it keeps the symbiote and restarts sample growth
            // from zero.
            if (sampleReady && held.m_41619_()) {
                ItemStack sample = sampleFor(variant());
                if (storedAddonId() != null) sample.m_41784_().m_128359_("Variant", variantId);
                if (!player.m_150109_().m_36054_(sample)) player.m_36176_(sample, false);
                sampleReady = false;
                progress = 0L;
                sync();

                player.m_5661_(Component.m_237113_("Biological sample extracted without consuming the contained symbiote."), true);
                return InteractionResult.CONSUME;

            }
            showVariantInfo(player, variant(), growth, null, false);
            // The percentage is progress*100/observationSampleTicks, capped at 100. For example,
            // 300 of 1200 ticks shows 25%.
            player.m_5661_(Component.m_237113_(sampleReady ? "Sample ready. Empty-hand use to extract it." : "Sample growth: " + Math.min(100, (int) (progress * 100L / Math.max(1L, ApexConfig.i("machines.observationSampleTicks")))) + "%"), false);

            return InteractionResult.CONSUME;
        }

        /**
         * An empty station only accepts an available vial. Once it is loaded, checks run in order:
         * sneak to clear, transfer status, inserting an empty injector, then an info message.
         */
        private InteractionResult injectorUse(ServerPlayer player, ItemStack held, InteractionHand hand, Direction face) {
            VialData vial = readVial(held);
            if (variantId.isBlank()) {
                if (vial != null && vial.available()) {
                    setContained(vial);

                    consumeOne(player, held);
                    player.m_5661_(Component.m_237113_("Loaded " + vial.speciesName() + " into the injector station."), true);

                    return InteractionResult.CONSUME;
                }
                return InteractionResult.PASS;

            }
            // Returns the vial and, if one was loaded, the empty injector, before clearStored
            // resets the station.
            if (player.m_6144_()) {
                ItemStack out = storedVial();
                if (!player.m_150109_().m_36054_(out)) player.m_36176_(out, false);
                if (injectorLoaded) {
                    ItemStack emptyInjector = new ItemStack(EMPTY_INJECTOR.get());
                    if (!player.m_150109_().m_36054_(emptyInjector)) player.m_36176_(emptyInjector, false);
                }
                clearStored();
                player.m_5661_(Component.m_237113_("Injector station cleared."), true);
                return InteractionResult.CONSUME;
            }
            if (injectorLoaded) {
                // Uses a fixed 2400 ticks, matching the "2 minutes" message at 20 ticks per
                // second. For example, progress 600 shows 25%.
                int percent = Math.min(100, (int) (progress * 100L / Math.max(1L, 2400L)));
                player.m_5661_(Component.m_237113_("Injector transfer in progress: " + percent + "%"), true);
                return InteractionResult.CONSUME;
            }
            // Only the empty injector item starts a transfer; it is consumed and progress restarts
            // at 0.
            if (held.m_41720_() == EMPTY_INJECTOR.get()) {
                injectorLoaded = true;
                progress = 0L;
                consumeOne(player, held);
                sync();
                player.m_5661_(Component.m_237113_("Injector loaded. Transfer will complete in 2 minutes."), true);
                return InteractionResult.CONSUME;

            }
            if (held.m_41619_()) {
                player.m_5661_(Component.m_237113_("Stored: " + storedSpeciesName() + ". Insert an empty injector to begin transfer."), true);
                return InteractionResult.CONSUME;

            }
            // A second vial is turned away while one is already stored.
            if (vial != null) {
                player.m_5661_(Component.m_237113_("This station already contains a symbiote vial."), true);
                return InteractionResult.CONSUME;

            }
            return InteractionResult.PASS;
        }
    }
}
