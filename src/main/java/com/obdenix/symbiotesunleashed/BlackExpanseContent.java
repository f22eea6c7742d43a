/*
 * Registers the Black Expanse blocks and their block items through two deferred registers, and
 * defines the block subclasses that give some of those blocks behaviour. Most blocks come from the
 * block helper and differ only in three numbers, while the blocks with behaviour are built inline
 * around their own subclass. The static initializer pairs each block with a BlockItem under the
 * same id. The dormant heart core turns itself into BIOMASS_HEART and converts dormant or dead
 * biomass below it into LIVING_BIOMASS. The adhesive and corruption blocks read bond state from
 * SymbioteTracker and VaelthornVenomAbilities to decide who is spared their effects.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Static holder only: every member is a static registration or a nested block class, and the
 * private constructor below keeps it from being instantiated.
 */
public final class BlackExpanseContent {
    /**
     * Both registers use the same namespace string, and each register call only stores a supplier,
     * so the lambdas below run later, when the registry fires, not when this class loads.
     */
    public static final DeferredRegister<net.minecraft.world.level.block.Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "symbiotesunleashed");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "symbiotesunleashed");

    /**
     * The three numbers follow the helper's parameter order: hardness, resistance, then the
     * constant value its light lambda returns for every state.
     */
    public static final RegistryObject<Block> LIVING_BIOMASS = block("living_biomass", 2.8f, 8.0f, 1);
    public static final RegistryObject<Block> VEIN_BIOMASS = block("vein_biomass", 2.4f, 7.0f, 7);
    public static final RegistryObject<Block> DEAD_BIOMASS = block("dead_biomass", 2.0f, 6.0f, 0);
    public static final RegistryObject<Block> NURSERY_MEMBRANE = block("nursery_membrane", 1.5f, 5.0f, 4);
    public static final RegistryObject<Block> MAW_FLESH = block("maw_flesh", 3.4f, 12.0f, 2);
    public static final RegistryObject<Block> ROYAL_BIOMASS = block("royal_biomass", 4.0f, 18.0f, 8);
    /**
     * Built inline rather than through the helper because it needs the DormantHeartCoreBlock
     * subclass and a different sound type.
     */
    public static final RegistryObject<Block> DORMANT_HEART_CORE = BLOCKS.register("dormant_heart_core", () -> new DormantHeartCoreBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.2f, 12.0f).m_60918_(SoundType.f_56718_).m_60953_(s -> 3)));
    public static final RegistryObject<Block> ROYAL_SENTINEL_CORE = BLOCKS.register("royal_sentinel_core", () -> new RoyalSentinelCoreBlock(BlockBehaviour.Properties.m_284310_().m_60913_(5.0f, 20.0f).m_60918_(SoundType.f_56725_).m_60953_(s -> 10)));

    /**
     * The ten pulsating variants have identical properties and behaviour, and each is registered
     * separately only so it gets its own id.
     */
    public static final RegistryObject<Block> PULSATING_BIOMASS_VARIANT_01 = BLOCKS.register("pulsating_biomass_variant_01", () -> new PulsatingBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.8f, 9.0f).m_60918_(SoundType.f_56750_).m_60953_(s -> 4)));
    public static final RegistryObject<Block> PULSATING_BIOMASS_VARIANT_02 = BLOCKS.register("pulsating_biomass_variant_02", () -> new PulsatingBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.8f, 9.0f).m_60918_(SoundType.f_56750_).m_60953_(s -> 4)));
    public static final RegistryObject<Block> PULSATING_BIOMASS_VARIANT_03 = BLOCKS.register("pulsating_biomass_variant_03", () -> new PulsatingBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.8f, 9.0f).m_60918_(SoundType.f_56750_).m_60953_(s -> 4)));
    public static final RegistryObject<Block> PULSATING_BIOMASS_VARIANT_04 = BLOCKS.register("pulsating_biomass_variant_04", () -> new PulsatingBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.8f, 9.0f).m_60918_(SoundType.f_56750_).m_60953_(s -> 4)));
    public static final RegistryObject<Block> PULSATING_BIOMASS_VARIANT_05 = BLOCKS.register("pulsating_biomass_variant_05", () -> new PulsatingBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.8f, 9.0f).m_60918_(SoundType.f_56750_).m_60953_(s -> 4)));
    public static final RegistryObject<Block> PULSATING_BIOMASS_VARIANT_06 = BLOCKS.register("pulsating_biomass_variant_06", () -> new PulsatingBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.8f, 9.0f).m_60918_(SoundType.f_56750_).m_60953_(s -> 4)));
    public static final RegistryObject<Block> PULSATING_BIOMASS_VARIANT_07 = BLOCKS.register("pulsating_biomass_variant_07", () -> new PulsatingBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.8f, 9.0f).m_60918_(SoundType.f_56750_).m_60953_(s -> 4)));
    public static final RegistryObject<Block> PULSATING_BIOMASS_VARIANT_08 = BLOCKS.register("pulsating_biomass_variant_08", () -> new PulsatingBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.8f, 9.0f).m_60918_(SoundType.f_56750_).m_60953_(s -> 4)));
    public static final RegistryObject<Block> PULSATING_BIOMASS_VARIANT_09 = BLOCKS.register("pulsating_biomass_variant_09", () -> new PulsatingBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.8f, 9.0f).m_60918_(SoundType.f_56750_).m_60953_(s -> 4)));
    public static final RegistryObject<Block> PULSATING_BIOMASS_VARIANT_10 = BLOCKS.register("pulsating_biomass_variant_10", () -> new PulsatingBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.8f, 9.0f).m_60918_(SoundType.f_56750_).m_60953_(s -> 4)));
    /**
     * The ossified variants share one property set with OSSIFIED_BIOMASS below: 3.4, 18.0 and a
     * light lambda of 0.
     */
    public static final RegistryObject<Block> OSSIFIED_BIOMASS_VARIANT_01 = block("ossified_biomass_variant_01", 3.4f, 18.0f, 0);
    public static final RegistryObject<Block> OSSIFIED_BIOMASS_VARIANT_02 = block("ossified_biomass_variant_02", 3.4f, 18.0f, 0);
    public static final RegistryObject<Block> OSSIFIED_BIOMASS_VARIANT_03 = block("ossified_biomass_variant_03", 3.4f, 18.0f, 0);
    public static final RegistryObject<Block> OSSIFIED_BIOMASS_VARIANT_04 = block("ossified_biomass_variant_04", 3.4f, 18.0f, 0);
    public static final RegistryObject<Block> OSSIFIED_BIOMASS_VARIANT_05 = block("ossified_biomass_variant_05", 3.4f, 18.0f, 0);
    public static final RegistryObject<Block> OSSIFIED_BIOMASS_VARIANT_06 = block("ossified_biomass_variant_06", 3.4f, 18.0f, 0);
    public static final RegistryObject<Block> OSSIFIED_BIOMASS_VARIANT_07 = block("ossified_biomass_variant_07", 3.4f, 18.0f, 0);
    public static final RegistryObject<Block> OSSIFIED_BIOMASS_VARIANT_08 = block("ossified_biomass_variant_08", 3.4f, 18.0f, 0);
    public static final RegistryObject<Block> OSSIFIED_BIOMASS_VARIANT_09 = block("ossified_biomass_variant_09", 3.4f, 18.0f, 0);
    public static final RegistryObject<Block> OSSIFIED_BIOMASS_VARIANT_10 = block("ossified_biomass_variant_10", 3.4f, 18.0f, 0);
    public static final RegistryObject<Block> DORMANT_BIOMASS = block("dormant_biomass", 2.2f, 7.0f, 0);
    public static final RegistryObject<Block> PULSATING_BIOMASS = BLOCKS.register("pulsating_biomass", () -> new PulsatingBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.8f, 9.0f).m_60918_(SoundType.f_56750_).m_60953_(s -> 4)));
    public static final RegistryObject<Block> HARDENED_BIOMASS = block("hardened_biomass", 4.8f, 40.0f, 0);
    /**
     * The light lambda reads LIT from the state, so this block gives 9 while lit and 0 otherwise,
     * following the toggling done in SensoryBiomassBlock.
     */
    public static final RegistryObject<Block> SENSORY_BIOMASS = BLOCKS.register("sensory_biomass", () -> new SensoryBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.2f, 6.0f).m_60918_(SoundType.f_222473_).m_60953_(s -> s.m_61143_(SensoryBiomassBlock.LIT) ? 9 : 0)));
    /**
     * No light lambda is set here, unlike the other custom blocks.
     */
    public static final RegistryObject<Block> ADHESIVE_BIOMASS = BLOCKS.register("adhesive_biomass", () -> new AdhesiveBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.1f, 6.0f).m_60918_(SoundType.f_56750_)));
    public static final RegistryObject<Block> OSSIFIED_BIOMASS = block("ossified_biomass", 3.4f, 18.0f, 0);
    public static final RegistryObject<Block> BIOMASS_ROOTS = block("biomass_roots", 2.2f, 10.0f, 0);
    public static final RegistryObject<Block> BIOMASS_VENT = BLOCKS.register("biomass_vent", () -> new VentBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(2.6f, 8.0f).m_60918_(SoundType.f_222473_).m_60953_(s -> 2)));
    public static final RegistryObject<Block> BIOMASS_HEART = BLOCKS.register("biomass_heart", () -> new HeartBiomassBlock(BlockBehaviour.Properties.m_284310_().m_60913_(5.0f, 28.0f).m_60918_(SoundType.f_222473_).m_60953_(s -> 8)));
    public static final RegistryObject<Block> VAELTHORN_CORRUPTION = BLOCKS.register("vaelthorn_corruption", () -> new VaelthornCorruptionBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.2f, 14.0f).m_60918_(SoundType.f_222473_).m_60953_(s -> 3)));
    public static final RegistryObject<Block> POLISHED_CHITIN = block("polished_chitin", 4.8f, 40.0f, 0);
    public static final RegistryObject<Block> CHITIN_BRICKS = block("chitin_bricks", 4.8f, 40.0f, 0);
    /**
     * The id differs from the field name, and the item call in the static block must use this
     * exact id string, or the item ends up under a different name from its block.
     */
    public static final RegistryObject<Block> NEXUS_CORE = block("black_expanse_nexus_core", 9.0f, 80.0f, 13);
    public static final RegistryObject<Block> RIFT_FRAME = block("living_rift_frame", 7.0f, 50.0f, 10);
    /**
     * TEMPORARY_GROWTH is the only block with no item registered in the static block.
     */
    public static final RegistryObject<Block> TEMPORARY_GROWTH = BLOCKS.register("temporary_biomass_growth", () -> new TemporaryGrowthBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.0f, 12.0f).m_60918_(SoundType.f_56750_).m_60953_(s -> 2)));

    static {
        // Java runs this initializer after all the static fields above it, so every RegistryObject
        // passed to item() is already assigned. Moving these calls above the field declarations
        // would hand item() null references.
        item("living_biomass", LIVING_BIOMASS);
        item("pulsating_biomass_variant_01", PULSATING_BIOMASS_VARIANT_01);
        item("pulsating_biomass_variant_02", PULSATING_BIOMASS_VARIANT_02);
        item("pulsating_biomass_variant_03", PULSATING_BIOMASS_VARIANT_03);
        item("pulsating_biomass_variant_04", PULSATING_BIOMASS_VARIANT_04);
        item("pulsating_biomass_variant_05", PULSATING_BIOMASS_VARIANT_05);
        item("pulsating_biomass_variant_06", PULSATING_BIOMASS_VARIANT_06);
        item("pulsating_biomass_variant_07", PULSATING_BIOMASS_VARIANT_07);
        item("pulsating_biomass_variant_08", PULSATING_BIOMASS_VARIANT_08);
        item("pulsating_biomass_variant_09", PULSATING_BIOMASS_VARIANT_09);
        item("pulsating_biomass_variant_10", PULSATING_BIOMASS_VARIANT_10);
        item("vein_biomass", VEIN_BIOMASS);
        item("dead_biomass", DEAD_BIOMASS);
        item("nursery_membrane", NURSERY_MEMBRANE);
        item("maw_flesh", MAW_FLESH);
        item("royal_biomass", ROYAL_BIOMASS);
        item("dormant_heart_core", DORMANT_HEART_CORE);
        item("royal_sentinel_core", ROYAL_SENTINEL_CORE);
        item("black_expanse_nexus_core", NEXUS_CORE);
        item("living_rift_frame", RIFT_FRAME);
        item("dormant_biomass", DORMANT_BIOMASS);
        item("pulsating_biomass", PULSATING_BIOMASS);
        item("hardened_biomass", HARDENED_BIOMASS);
        item("sensory_biomass", SENSORY_BIOMASS);
        item("adhesive_biomass", ADHESIVE_BIOMASS);
        item("ossified_biomass", OSSIFIED_BIOMASS);
        item("ossified_biomass_variant_01", OSSIFIED_BIOMASS_VARIANT_01);
        item("ossified_biomass_variant_02", OSSIFIED_BIOMASS_VARIANT_02);
        item("ossified_biomass_variant_03", OSSIFIED_BIOMASS_VARIANT_03);
        item("ossified_biomass_variant_04", OSSIFIED_BIOMASS_VARIANT_04);
        item("ossified_biomass_variant_05", OSSIFIED_BIOMASS_VARIANT_05);
        item("ossified_biomass_variant_06", OSSIFIED_BIOMASS_VARIANT_06);
        item("ossified_biomass_variant_07", OSSIFIED_BIOMASS_VARIANT_07);
        item("ossified_biomass_variant_08", OSSIFIED_BIOMASS_VARIANT_08);
        item("ossified_biomass_variant_09", OSSIFIED_BIOMASS_VARIANT_09);
        item("ossified_biomass_variant_10", OSSIFIED_BIOMASS_VARIANT_10);
        item("biomass_roots", BIOMASS_ROOTS);
        item("biomass_vent", BIOMASS_VENT);
        item("biomass_heart", BIOMASS_HEART);
        item("vaelthorn_corruption", VAELTHORN_CORRUPTION);
        item("polished_chitin", POLISHED_CHITIN);
        item("chitin_bricks", CHITIN_BRICKS);
    }

    /**
     * Private so the class is never instantiated.
     */
    private BlackExpanseContent() {}
    /**
     * Each call registers a plain Block. The light argument is captured by the lambda, so every
     * state of the block returns the same value.
     */
    private static RegistryObject<Block> block(String id, float hardness, float resistance, int light) {
        return BLOCKS.register(id, () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(hardness, resistance).m_60918_(SoundType.f_56750_).m_60953_(s -> light)));
    }

    /**
     * block.get() is called inside the supplier, so it runs when items are registered, after the
     * block supplier has built the block. Calling it outside the supplier would run before the
     * block exists.
     */
    private static void item(String id, RegistryObject<Block> block) {
        ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /**
     * On placement it calls m_186460_ with itself and 200, and when m_213897_ later runs it calls
     * m_7471_ at that position, so each growth lasts a fixed delay after being placed.
     */
    private static final class TemporaryGrowthBlock extends Block {
        private TemporaryGrowthBlock(BlockBehaviour.Properties properties) { super(properties); }

        @Override
        public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            super.m_6807_(state, level, pos, oldState, movedByPiston);
            // Guarded by the f_46443_ check, so the delayed call is requested only on the side
            // where the flag is false.
            if (!level.f_46443_) level.m_186460_(pos, this, 200);
        }

        @Override
        public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // Checks that the position still holds this block, so a block that replaced the growth
            // in the meantime is left alone.
            if (level.m_8055_(pos).m_60713_(this)) level.m_7471_(pos, false);
        }
    }

    /**
     * A single use with Vein Biomass swaps this core for BIOMASS_HEART and converts the
     * surrounding floor.
     */
    private static final class DormantHeartCoreBlock extends Block {
        DormantHeartCoreBlock(BlockBehaviour.Properties props) { super(props); }

        /**
         * Checks run in order: level flag, then player type, then held item. Any failing check
         * returns before the world is changed.
         */
        @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            // When the level flag is set the method reports SUCCESS and does nothing else. All
            // changes happen on the other branch.
            if (level.f_46443_) return InteractionResult.SUCCESS;
            // Only ServerPlayer instances can go on, because the message and level calls below use
            // the ServerPlayer.
            if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
            ItemStack stack = sp.m_21120_(hand);
            // Compares the held stack against the item form of VEIN_BIOMASS. A wrong or empty hand
            // only shows the hint message, and CONSUME is still returned.
            if (!stack.m_150930_(VEIN_BIOMASS.get().m_5456_())) {
                sp.m_5661_(Component.m_237113_("The heart is dormant. Feed it one Vein Biomass to restore this ground."), true);
                return InteractionResult.CONSUME;
            }
            // One Vein Biomass is removed from the stack unless the player's f_35937_ ability flag
            // is set.
            if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
            // The core replaces itself with the heart's default state before the floor scan.
            // Another use then reaches HeartBiomassBlock, which has no use handler, so the
            // awakening cannot repeat.
            level.m_7731_(pos, BIOMASS_HEART.get().m_49966_(), 3);
            int count = 0;
            // Scans a disc of radius 5: x*x+z*z<=25 keeps 81 of the 121 offsets in the 11 by 11
            // square. For example, (3,4) gives 25 and is included, while (4,4) gives 32 and is
            // skipped.
            for (int x=-5;x<=5;x++)for(int z=-5;z<=5;z++) if (x*x+z*z<=25) {
                // Only the single layer directly below the core's height is examined.
                BlockPos floor = pos.m_7918_(x,-1,z);
                BlockState old = level.m_8055_(floor);
                // Only DORMANT_BIOMASS and DEAD_BIOMASS become LIVING_BIOMASS. Every other block
                // stays as it is, and count only counts conversions, so it ranges from 0 to 81.
                // Flag 2 is used here, not the 3 used for the core itself.
                if (old.m_60713_(DORMANT_BIOMASS.get()) || old.m_60713_(DEAD_BIOMASS.get())) { level.m_7731_(floor, LIVING_BIOMASS.get().m_49966_(), 2); count++; }
            }
            // The 35 particles are centred half a block in and one block above the core, with
            // spreads of 2.5, 1.2 and 2.5.
            sp.m_284548_().m_8767_(ParticleTypes.f_123784_, pos.m_123341_()+0.5, pos.m_123342_()+1.0, pos.m_123343_()+0.5, 35, 2.5, 1.2, 2.5, 0.04);
            sp.m_284548_().m_5594_(null, pos, SoundEvents.f_215762_, SoundSource.BLOCKS, 1.0f, 0.8f);
            // The message reports count even when it is 0, so a core with no biomass around it
            // still awakens.
            sp.m_5661_(Component.m_237113_("The dormant heart awakens. The surrounding biomass stirs (" + count + " blocks restored)."), true);
            return InteractionResult.CONSUME;
        }
    }

    /**
     * Every use provokes the biome through BlackExpanseBiomeInteractions.provoke with this
     * position and the message. Nothing is consumed and the block is unchanged, so it can be
     * triggered again on every use.
     */
    private static final class RoyalSentinelCoreBlock extends Block {
        RoyalSentinelCoreBlock(BlockBehaviour.Properties props) { super(props); }

        @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            if (level.f_46443_) return InteractionResult.SUCCESS;
            if (player instanceof ServerPlayer sp) BlackExpanseBiomeInteractions.provoke(sp, pos, "The royal sentinel turns its gaze upon you.");
            return InteractionResult.CONSUME;
        }
    }

    /**
     * Lights up when a player touches it and switches off again after a delay.
     */
    private static final class SensoryBiomassBlock extends Block {
        /**
         * Reuses the vanilla property held in f_61443_ rather than defining a new one.
         */
        private static final BooleanProperty LIT = BlockStateProperties.f_61443_;
        /**
         * The default state has LIT false, so newly placed blocks start unlit and give light 0.
         */
        SensoryBiomassBlock(BlockBehaviour.Properties props) { super(props); this.m_49959_(this.f_49792_.m_61090_().m_61124_(LIT,false)); }
        /**
         * LIT must be added to the state definition here, or the constructor's default state could
         * not set it.
         */
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(LIT); }
        /**
         * Only a Player, with the level flag clear, on an unlit block triggers this. It sets LIT
         * and calls m_186460_ with 35. Contacts while the block is already lit do nothing, so a
         * player who stays on it does not extend the lit time.
         */
        @Override public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
            if (!level.f_46443_ && entity instanceof Player && !state.m_61143_(LIT)) {
                level.m_7731_(pos, state.m_61124_(LIT,true), 2);
                level.m_186460_(pos, this, 35);
            }
            super.m_141947_(level,pos,state,entity);
        }
        /**
         * Clears LIT when the delayed call arrives. The check skips a write if the state is
         * already unlit.
         */
        @Override public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { if (state.m_61143_(LIT)) level.m_7731_(pos, state.m_61124_(LIT,false),2); }
    }

    /**
     * Applies the f_19597_ effect to server players on contact unless they are bonded.
     */
    private static final class AdhesiveBiomassBlock extends Block {
        AdhesiveBiomassBlock(BlockBehaviour.Properties props) { super(props); }
        @Override public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
            if (!level.f_46443_ && entity instanceof ServerPlayer sp) {
                // peek returns the tracked profile, and null is treated below as unbonded.
                SymbioteProfile p = SymbioteTracker.get(sp.m_284548_()).peek(sp.m_20148_());
                // The effect, 16 long at amplifier 0, is applied only when the player does not
                // already have it, so contact does not keep refreshing it. It is applied again
                // once it runs out while the player is still in contact.
                if ((p == null || !p.stage.isBonded()) && !sp.m_21023_(MobEffects.f_19597_)) sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 16, 0, true, false, false));
            }
            super.m_141947_(level,pos,state,entity);
        }
    }

    /**
     * Purely cosmetic: a 1 in 120 chance per call to emit one particle.
     */
    private static final class PulsatingBiomassBlock extends Block {
        PulsatingBiomassBlock(BlockBehaviour.Properties props) { super(props); }
        @Override public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // The particle spawns at a random x and z over the top face, 1.05 above the block's
            // base, with only a small upward velocity of 0.012.
            if (random.m_188503_(120) == 0) level.m_7106_(ParticleTypes.f_123784_, pos.m_123341_()+random.m_188500_(), pos.m_123342_()+1.05, pos.m_123343_()+random.m_188500_(), 0.0, 0.012, 0.0);
        }
    }


    /**
     * Cosmetic vent: a 1 in 24 chance per call of a particle from the centre of the top face.
     */
    private static final class VentBiomassBlock extends Block {
        VentBiomassBlock(BlockBehaviour.Properties props) { super(props); }
        @Override public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // (random-0.5)*0.025 gives a sideways drift between -0.0125 and 0.0125 on x and z,
            // plus a steady upward 0.032.
            if (random.m_188503_(24) == 0) level.m_7106_(ParticleTypes.f_123783_, pos.m_123341_()+0.5, pos.m_123342_()+1.05, pos.m_123343_()+0.5, (random.m_188500_()-0.5)*0.025, 0.032, (random.m_188500_()-0.5)*0.025);
        }
    }

    /**
     * Cosmetic heartbeat: a particle at 1 in 50 and, rarely, the same sound the dormant core plays
     * when it awakens.
     */
    private static final class HeartBiomassBlock extends Block {
        HeartBiomassBlock(BlockBehaviour.Properties props) { super(props); }
        @Override public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
            if (random.m_188503_(50) == 0) level.m_7106_(ParticleTypes.f_123784_, pos.m_123341_()+0.5, pos.m_123342_()+1.05, pos.m_123343_()+0.5, 0.0, 0.020, 0.0);
            // A 1 in 1800 chance per call of the sound, at volume 0.22 and pitch 0.5, with the
            // final argument false.
            if (random.m_188503_(1800) == 0) level.m_7785_(pos.m_123341_()+0.5, pos.m_123342_()+0.5, pos.m_123343_()+0.5, SoundEvents.f_215762_, SoundSource.AMBIENT, 0.22f, 0.5f, false);
        }
    }

    /**
     * Hurts and slows living entities inside or on it, apart from those that isImmune accepts.
     */
    private static final class VaelthornCorruptionBlock extends Block {
        VaelthornCorruptionBlock(BlockBehaviour.Properties props) { super(props); }

        @Override
        public void m_7892_(BlockState state, Level level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
            // m_7601_ with 0.88, 0.82 and 0.88 is applied to every living entity, immune ones
            // included. Only the effects below depend on isImmune.
            if (entity instanceof LivingEntity living) {
                entity.m_7601_(state, new Vec3(0.88D, 0.82D, 0.88D));
                // The check f_19797_ % 10 == 0 throttles this to one pass per ten counter steps.
                // The 60 and 40 durations are longer than that interval, so the effects are
                // renewed before they end while the entity stays inside.
                if (!level.f_46443_ && !isImmune(living) && living.f_19797_ % 10 == 0) {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60, 0, true, true, true));
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, true, false, true));
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0, true, false, true));
                    // Passes the entity as both arguments of applyStacking, with 40, so the stack
                    // is attributed to the victim itself.
                    DecayingToxinEvents.applyStacking(living, living, 40);
                    // Each throttled pass has a 25% chance of 1.0 damage from the m_269425_
                    // source. Over 40 counter steps that is four passes, or about one hit on
                    // average.
                    if (living.m_217043_().m_188501_() < 0.25F) living.m_6469_(level.m_269111_().m_269425_(), 1.0F);
                }
            }
            super.m_7892_(state, level, pos, entity);
        }

        @Override
        public void m_141947_(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.Entity entity) {
            // Touching the top applies the f_19597_ effect at 24 on every call, with no ten-step
            // throttle, to any non-immune living entity.
            if (!level.f_46443_ && entity instanceof LivingEntity living && !isImmune(living)) living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 24, 0, true, false, true));
            super.m_141947_(level, pos, state, entity);
        }

        @Override
        public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // Two particle streams at 1 in 7 and 1 in 10 per call, at heights 1.02 and 0.90,
            // passing different final triples to the same particle type.
            if (random.m_188503_(7) == 0) level.m_7106_(ParticleTypes.f_123811_, pos.m_123341_()+random.m_188500_(), pos.m_123342_()+1.02, pos.m_123343_()+random.m_188500_(), 0.16, 0.68, 0.20);
            if (random.m_188503_(10) == 0) level.m_7106_(ParticleTypes.f_123811_, pos.m_123341_()+random.m_188500_(), pos.m_123342_()+0.90, pos.m_123343_()+random.m_188500_(), 0.32, 0.08, 0.40);
            // A quiet sound at 1 in 90 per call, with volume 0.12 and pitch varying from 0.55 up
            // to 0.70.
            if (random.m_188503_(90) == 0) level.m_7785_(pos.m_123341_()+0.5, pos.m_123342_()+0.5, pos.m_123343_()+0.5, SoundEvents.f_11777_, net.minecraft.sounds.SoundSource.BLOCKS, 0.12f, 0.55f+random.m_188501_()*0.15f, false);
        }

        /**
         * An entity is immune if VaelthornVenomAbilities.isVael accepts it. Otherwise only a
         * ServerPlayer can be immune, through bondedVael, so every other entity is always
         * affected.
         */
        private boolean isImmune(LivingEntity entity) {
            if (VaelthornVenomAbilities.isVael(entity)) return true;
            return entity instanceof ServerPlayer player && VaelthornVenomAbilities.bondedVael(player);
        }
    }

}
