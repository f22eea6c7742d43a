/*
 * Defines the blocks and the shared block entity for the symbiote machines: an incubation tank
 * with a fixed enlarged shape, a tunnel block whose axis is set at placement, and a 2x3x2 glass
 * containment shell. The shell is placed as one controller cell. On the server it then fills the
 * other eleven cells, and each cell records its offset from the controller in DX, DY and DZ. Use
 * and break events on any cell are routed to the controller's block entity by subtracting those
 * offsets. That entity holds one contained symbiote plus machine, hybrid, lab, DNA and transfer
 * state, and persists all of it through the tag save/load pair.
 */
package com.obdenix.symbiotesunleashed.expansion;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.RegistryObject;

public final class ExpansionContent {
    /**
     * Every shell cell is this same registered block; neighbour and cleanup checks compare against
     * this object's get(), so a shell built from any other block would not be recognised as part
     * of the structure.
     */
    public static final RegistryObject<Block> GLASS_CONTAINMENT_CENTER = ExpansionContent.BLOCKS.register("glass_containment_center",
            () -> new GlassContainmentCenterBlock(BlockBehaviour.Properties.m_284310_().m_60913_(1.5f, 6.0f).m_60918_(SoundType.f_56744_).m_60955_()));

    /**
     * The constant passed to the MachineBlock constructor picks the machine's role;
     * IncubationTankBlock passes INCUBATION.
     */
    public enum MachineKind { OBSERVATION, INJECTOR, TRANSFER, INCUBATION, CONTAINMENT, RESEARCH, DNA_SEQUENCER }

    /**
     * In pixel units the box runs from z = -1 to 17, so it reaches one pixel past both Z faces and
     * stops half a pixel below the top. The same shape is returned for both shape queries.
     */
    public static final class IncubationTankBlock extends MachineBlock { private static final VoxelShape INCUBATOR_SHAPE = Block.m_49796_(0, 0, -1, 16, 15.5, 17);
        public IncubationTankBlock(BlockBehaviour.Properties p) { super(MachineKind.INCUBATION, p); } @Override public VoxelShape m_5940_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return INCUBATOR_SHAPE; } @Override public VoxelShape m_5939_(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return INCUBATOR_SHAPE; } }

    /**
     * The default axis is X. On placement only the axis of the context's m_8125_ direction is
     * kept, so facing either way along one axis gives the same state.
     */
    public static final class HorizontalTransferTunnelBlock extends RotatedPillarBlock { public HorizontalTransferTunnelBlock(BlockBehaviour.Properties p) { super(p); m_49959_(m_49966_().m_61124_(f_55923_, Direction.Axis.X)); } @Override public BlockState m_5573_(BlockPlaceContext ctx) { Direction.Axis axis = ctx.m_8125_().m_122434_(); return m_49966_().m_61124_(f_55923_, axis); } }

    /**
     * Hollow 2x3x2 glass containment shell. The controller part (all offsets 0) owns the
     * block entity; the other parts forward use and breaking to it.
     */
    public static final class GlassContainmentCenterBlock extends BaseEntityBlock {
        /**
         * DX, DY and DZ give this cell's offset from the controller. Their ranges match the loop
         * bounds used for placement and removal and the face tests in shellShape, so resizing the
         * shell means changing all of them together.
         */
        public static final IntegerProperty DX = IntegerProperty.m_61631_("dx", 0, 1);
        public static final IntegerProperty DY = IntegerProperty.m_61631_("dy", 0, 2);
        public static final IntegerProperty DZ = IntegerProperty.m_61631_("dz", 0, 1);
        /**
         * Slab thickness in pixels, out of 16, used for every outer face in shellShape.
         */
        private static final double WALL = 1.0;

        public GlassContainmentCenterBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // All offsets default to 0, so the block placed from an item is always the controller;
            // part cells get nonzero offsets only when the controller fills them in.
            m_49959_(f_49792_.m_61090_().m_61124_(DX, 0).m_61124_(DY, 0).m_61124_(DZ, 0));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(DX, DY, DZ);
        }

        /**
         * Only the (0,0,0) cell counts, and only that cell gets a block entity and a ticker.
         */
        private static boolean isController(BlockState state) {
            return state.m_61143_(DX) == 0 && state.m_61143_(DY) == 0 && state.m_61143_(DZ) == 0;
        }

        private static BlockPos controllerPos(BlockPos partPos, BlockState state) {
            // Example: a part at (10,65,20) with dx=1, dy=2, dz=0 resolves to the controller at
            // (9,63,20).
            return partPos.m_7918_(-state.m_61143_(DX), -state.m_61143_(DY), -state.m_61143_(DZ));
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            BlockPos origin = context.m_8083_();
            Level level = context.m_43725_();
            // Walks all twelve cells of the shell volume, starting from the clicked placement
            // position.
            for (int dx = 0; dx <= 1; dx++) {
                for (int dy = 0; dy <= 2; dy++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        BlockPos p = origin.m_7918_(dx, dy, dz);
                        // The origin is skipped because it is the cell being placed. If any other
                        // cell is not empty, the method returns null and the whole placement is
                        // refused.
                        if (!p.equals(origin) && !level.m_8055_(p).m_60795_()) {
                            return null;
                        }
                    }
                }
            }
            return m_49966_();
        }

        @Override
        public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            super.m_6402_(level, pos, state, placer, stack);
            // Runs only when f_46443_ is false and only for the controller. This guard also stops
            // a part cell from spawning another shell around itself.
            if (level.f_46443_ || !isController(state)) {
                return;
            }
            for (int dx = 0; dx <= 1; dx++) {
                for (int dy = 0; dy <= 2; dy++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        if (dx != 0 || dy != 0 || dz != 0) {
                            BlockPos part = pos.m_7918_(dx, dy, dz);
                            // Each part gets its own offsets and is written with flag 3. Cells are
                            // not rechecked here, because emptiness was only tested when the
                            // placement state was chosen.
                            level.m_7731_(part, m_49966_().m_61124_(DX, dx).m_61124_(DY, dy).m_61124_(DZ, dz), 3);
                        }
                    }
                }
            }
        }

        @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            // Part cells have no block entity of their own; all of their state lives in the
            // controller.
            return isController(state) ? new ExpansionBlockEntity(pos, state) : null;
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
            // Only the controller ticks, through a ticker bound to MACHINE_BE that forwards to
            // ExpansionBlockEntity.tick.
            return isController(state) ? m_152132_(type, MACHINE_BE.get(),
                    (l, p, s, be) -> ExpansionBlockEntity.tick(l, p, s, (ExpansionBlockEntity) be)) : null;
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            // When f_46443_ is set, the method returns SUCCESS without any logic; the real
            // handling happens on the other side.
            if (level.f_46443_) return InteractionResult.SUCCESS;
            BlockPos controller = controllerPos(pos, state);
            // Returns PASS when the controller position no longer holds this block entity, for
            // example a stray part whose controller is gone.
            if (!(level.m_7702_(controller) instanceof ExpansionBlockEntity be)) return InteractionResult.PASS;
            // The cast to ServerPlayer depends on the side check above. When m_6144_ is true the
            // door toggles; otherwise the held stack and hand go to glassContainmentUse.
            if (player.m_6144_()) {
                return be.toggleGlassContainmentDoor((ServerPlayer) player);
            }
            return be.glassContainmentUse((ServerPlayer) player, player.m_21120_(hand), hand);
        }

        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shellShape(state);
        }
        @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shellShape(state);
        }

        /**
         * Builds the shape as a union of slabs, adding one only for faces on the outside of the
         * 2x3x2 volume, so the inside stays hollow. Example: cell (1,2,0) gets the +X wall, the
         * ceiling and the -Z wall. Cell (0,1,1) gets only the -X and +Z walls, because the middle
         * layer has neither floor nor ceiling.
         */
        private static VoxelShape shellShape(BlockState state) {
            // Starts from the empty shape; a cell that matched no face would end with no shape at
            // all.
            VoxelShape shape = Shapes.m_83040_();
            int dx = state.m_61143_(DX);
            int dy = state.m_61143_(DY);
            int dz = state.m_61143_(DZ);
            // -X and +X side walls
            if (dx == 0) shape = Shapes.m_83110_(shape, Block.m_49796_(0, 0, 0, WALL, 16, 16));
            if (dx == 1) shape = Shapes.m_83110_(shape, Block.m_49796_(16 - WALL, 0, 0, 16, 16, 16));
            // floor and ceiling
            if (dy == 0) shape = Shapes.m_83110_(shape, Block.m_49796_(0, 0, 0, 16, WALL, 16));
            if (dy == 2) shape = Shapes.m_83110_(shape, Block.m_49796_(0, 16 - WALL, 0, 16, 16, 16));
            // -Z and +Z walls
            if (dz == 0) shape = Shapes.m_83110_(shape, Block.m_49796_(0, 0, 0, 16, 16, WALL));
            if (dz == 1) shape = Shapes.m_83110_(shape, Block.m_49796_(0, 0, 16 - WALL, 16, 16, 16));
            return shape;
        }

        @Override
        public boolean m_6104_(BlockState state, BlockState adjacentState, Direction side) {
            // Returns true whenever the neighbour is another shell cell, whatever the side; for
            // any other neighbour it defers to the parent.
            return adjacentState.m_60713_(GLASS_CONTAINMENT_CENTER.get()) || super.m_6104_(state, adjacentState, side);
        }

        @Override
        public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
            return true;
        }

        /**
         * Breaking any cell takes down the whole shell. The controller's contents are ejected
         * first, while its block entity still exists, and only then are the cells cleared.
         */
        @Override
        public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
            if (!level.f_46443_ && level instanceof ServerLevel server) {
                BlockPos origin = controllerPos(pos, state);
                // The entity is found from the broken cell's offsets, so breaking a part or the
                // controller ejects the same contents.
                if (server.m_7702_(origin) instanceof ExpansionBlockEntity be) {
                    be.ejectGlassContainment(server);
                }
                for (int dx = 0; dx <= 1; dx++) {
                    for (int dy = 0; dy <= 2; dy++) {
                        for (int dz = 0; dz <= 1; dz++) {
                            BlockPos part = origin.m_7918_(dx, dy, dz);
                            // Only cells still holding this block are cleared, so a foreign block
                            // sitting inside the volume is left alone.
                            if (server.m_8055_(part).m_60713_(GLASS_CONTAINMENT_CENTER.get())) {
                                // 35: update clients and neighbours without dropping items
                                server.m_7731_(part, Blocks.f_50016_.m_49966_(), 35);
                            }
                        }
                    }
                }
                // The shell item is dropped once, at the controller position, whichever cell was
                // broken. No drop happens when the player's m_150110_().f_35937_ flag is set.
                if (!player.m_150110_().f_35937_) {
                    Block.m_49840_(server, origin, new ItemStack(GLASS_CONTAINMENT_CENTER.get()));
                }
            }
            // The parent handler still runs on both sides, after the server-side cleanup.
            super.m_5707_(level, pos, state, player);
        }
    }

    /** Block entity of the machines and the glass containment. Holds one symbiote's data plus machine timers. */
    public static final class ExpansionBlockEntity extends BlockEntity {
        /**
         * 20 * 60 * 2 = 2400 ticks.
         */
        private static final long INJECTOR_TRANSFER_TICKS = 20 * 60 * 2;

        /**
         * An empty or blank id means nothing is contained (see isEmpty). A namespaced id marks an
         * addon species, which variant() cannot resolve by itself.
         */
        private String variantId = "";
        private int growth;
        private boolean reinforced;
        @Nullable private UUID refusedHostPlayerUuid;
        @Nullable private UUID symbioteIdentity;
        private CompoundTag vialBondHistory = new CompoundTag();
        private long vialRemovalWeakTicks;
        /**
         * Kept within 0.92 to 1.08 by every setter and by load.
         */
        private float vialGeneticVisualScale = 1.0F;
        private long progress;
        private boolean injectorLoaded;
        @Nullable private UUID containedMassUuid;
        @Nullable private UUID hybridSecondMassUuid;
        private String hybridSecondVariantId = "";
        private long hybridGrowthProgress;
        private int hybridNutrients;
        private int hybridStabilizers;
        /**
         * Clamped to 0–100 when loaded.
         */
        private int hybridStability;
        private long hybridSeed;
        private boolean sampleReady;
        private CompoundTag dnaPayload = new CompoundTag();
        private boolean dnaReady;
        private int labNutrients;
        private int labPower;
        private int labStabilizers;
        private boolean labPhenotypeNutrient;
        private boolean containmentDoorOpen;
        @Nullable private BlockPos transferTargetPos;
        private int transferLength;
        private int transferTicks;
        private static final long HYBRID_GROWTH_TICKS = 12000L;

        public ExpansionBlockEntity(BlockPos pos, BlockState state) { super(MACHINE_BE.get(), pos, state); }

        /**
         * Unknown ids, including addon ids, fall back to GUARDIAN, so this never returns null.
         * Code that needs the exact addon species must read it through storedAddonId.
         */
        public SymbioteVariant variant() { SymbioteVariant v = SymbioteVariant.byId(variantId); return v == null ? SymbioteVariant.GUARDIAN : v; }
        public boolean isEmpty() { return variantId == null || variantId.isBlank(); }

        @Nullable
        private ResourceLocation storedAddonId() {
            // Only namespaced ids are parsed into a ResourceLocation; built-in variant ids give
            // null.
            return AddonSymbioteRegistry.isNamespacedId(variantId) ? ResourceLocation.m_135820_(variantId) : null;
        }

        private VialData storedData() {
            // Builds the vial snapshot from the current fields. A null bond history is replaced
            // with a fresh tag, and the addon id rides along so addon species survive the
            // conversion to a vial or injector.
            return new VialData(variant(), growth, reinforced, refusedHostPlayerUuid, symbioteIdentity,
                    vialBondHistory == null ? new CompoundTag() : vialBondHistory.m_6426_(),
                    vialRemovalWeakTicks, vialGeneticVisualScale, storedAddonId());
        }

        private ItemStack storedVial() {
            return filledVial(storedData());
        }

        private ItemStack storedInjector() {
            return filledInjector(storedData());
        }

        private boolean applyStoredSpecies(SymbioteMassEntity mass) {
            return ExpansionContent.applySpecies(mass, storedData());
        }

        private String storedSpeciesName() {
            return storedData().speciesName();
        }

        private void setContained(VialData vial) {
            // Routes through the full overload first, which writes variant().id(). The species id
            // is then written over variantId afterwards, so an addon species keeps its namespaced
            // id even though its variant() is GUARDIAN. Reversing these two steps would lose the
            // addon id.
            setContained(vial.variant(), vial.growth(), vial.reinforced(), vial.refusedHost(), vial.symbioteIdentity(),
                    vial.bondHistory(), vial.removalWeakTicks(), vial.geneticVisualScale());
            this.variantId = vial.speciesId();
            // A second sync is needed because variantId changed after the inner overload had
            // already synced.
            sync();
        }

        /**
         * These overloads fill in defaults step by step: no refused host, no identity, an empty
         * bond history, 0 weak ticks and a scale of 1.0.
         */
        public void setContained(SymbioteVariant variant, int growth, boolean reinforced) { setContained(variant, growth, reinforced, null, null); }
        public void setContained(SymbioteVariant variant, int growth, boolean reinforced, @Nullable UUID refusedHost) { setContained(variant, growth, reinforced, refusedHost, null); }
        public void setContained(SymbioteVariant variant, int growth, boolean reinforced, @Nullable UUID refusedHost, @Nullable UUID identity) { setContained(variant, growth, reinforced, refusedHost, identity, new CompoundTag()); }
        public void setContained(SymbioteVariant variant, int growth, boolean reinforced, @Nullable UUID refusedHost, @Nullable UUID identity, @Nullable CompoundTag bondHistory) { setContained(variant, growth, reinforced, refusedHost, identity, bondHistory, 0L, 1.0F); }
        /**
         * Every new occupant resets progress and sampleReady, clamps growth and weak ticks to at
         * least 0 and the scale to 0.92–1.08, and ends with sync.
         */
        public void setContained(SymbioteVariant variant, int growth, boolean reinforced, @Nullable UUID refusedHost, @Nullable UUID identity, @Nullable CompoundTag bondHistory, long removalWeakTicks, float geneticVisualScale) { this.variantId = variant.id(); this.growth = Math.max(0, growth); this.reinforced = reinforced; this.refusedHostPlayerUuid = refusedHost; this.symbioteIdentity = identity; this.vialBondHistory = bondHistory == null ? new CompoundTag() : bondHistory.m_6426_(); this.vialRemovalWeakTicks = Math.max(0L, removalWeakTicks); this.vialGeneticVisualScale = Mth.m_14036_(geneticVisualScale, 0.92F, 1.08F); this.progress = 0; this.sampleReady = false; sync(); }

        /**
         * Always marks the entity changed. The block update with flag 3, reusing the same state as
         * both old and new, is sent only when f_58857_ is set, so a call before the entity joins a
         * level only marks it.
         */
        private void sync() { m_6596_(); if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3); }

        @Override
        protected void m_183515_(CompoundTag tag) {
            super.m_183515_(tag);
            // Optional values (the UUIDs, a non-empty bond history or DNA payload, positive weak
            // ticks and the transfer target) are written only when present. Load then restores its
            // default for each one that is absent.
            tag.m_128359_("Variant", variantId); tag.m_128405_("Growth", growth); tag.m_128379_("Reinforced", reinforced);
            if (refusedHostPlayerUuid != null) tag.m_128362_("RefusedHostPlayer", refusedHostPlayerUuid);
            if (symbioteIdentity != null) tag.m_128362_("SymbioteIdentity", symbioteIdentity);
            if (vialBondHistory != null && !vialBondHistory.m_128456_()) tag.m_128365_("VialBondHistory", vialBondHistory.m_6426_());
            if (vialRemovalWeakTicks > 0L) tag.m_128356_("VialRemovalWeakTicks", vialRemovalWeakTicks);
            tag.m_128350_("VialGeneticVisualScale", vialGeneticVisualScale);
            tag.m_128356_("Progress", progress); tag.m_128379_("InjectorLoaded", injectorLoaded);
            if (containedMassUuid != null) tag.m_128362_("ContainedMass", containedMassUuid);
            if (hybridSecondMassUuid != null) tag.m_128362_("HybridSecondMass", hybridSecondMassUuid);
            // A null second variant is saved as an empty string, so load never sees a missing
            // string here.
            tag.m_128359_("HybridSecondVariant", hybridSecondVariantId == null ? "" : hybridSecondVariantId);
            tag.m_128356_("HybridGrowthProgress", hybridGrowthProgress);
            tag.m_128405_("HybridNutrients", hybridNutrients);
            tag.m_128405_("HybridStabilizers", hybridStabilizers);
            tag.m_128405_("HybridStability", hybridStability);
            tag.m_128356_("HybridSeed", hybridSeed);
            tag.m_128379_("SampleReady", sampleReady);
            if (dnaPayload != null && !dnaPayload.m_128456_()) tag.m_128365_("DnaPayload", dnaPayload.m_6426_());
            tag.m_128379_("DnaReady", dnaReady);
            tag.m_128405_("LabNutrients", labNutrients);
            tag.m_128405_("LabPower", labPower);
            tag.m_128405_("LabStabilizers", labStabilizers);
            tag.m_128379_("LabPhenotypeNutrient", labPhenotypeNutrient);
            tag.m_128379_("ContainmentDoorOpen", containmentDoorOpen);
            // The position is packed into one long with m_121878_ and unpacked with m_122022_ on
            // load.
            if (transferTargetPos != null) tag.m_128356_("TransferTarget", transferTargetPos.m_121878_());
            tag.m_128405_("TransferLength", transferLength);
            tag.m_128405_("TransferTicks", transferTicks);
        }

        @Override
        public void m_142466_(CompoundTag tag) {
            super.m_142466_(tag);
            // An absent key reads back as the getter's default (an empty string, 0 or false), so
            // older or partial tags load as an empty, idle block. Counters are clamped to at least
            // 0 again here.
            variantId = tag.m_128461_("Variant"); growth = Math.max(0, tag.m_128451_("Growth")); reinforced = tag.m_128471_("Reinforced");
            refusedHostPlayerUuid = tag.m_128403_("RefusedHostPlayer") ? tag.m_128342_("RefusedHostPlayer") : null;
            symbioteIdentity = tag.m_128403_("SymbioteIdentity") ? tag.m_128342_("SymbioteIdentity") : null;
            // 10: compound tag type
            vialBondHistory = tag.m_128425_("VialBondHistory", 10) ? tag.m_128469_("VialBondHistory").m_6426_() : new CompoundTag();
            vialRemovalWeakTicks = Math.max(0L, tag.m_128454_("VialRemovalWeakTicks"));
            // When the key is missing the scale falls back to 1.0; when present it is clamped to
            // the same 0.92–1.08 range the setters use.
            vialGeneticVisualScale = tag.m_128441_("VialGeneticVisualScale") ? Mth.m_14036_(tag.m_128457_("VialGeneticVisualScale"), 0.92F, 1.08F) : 1.0F;
            progress = tag.m_128454_("Progress"); injectorLoaded = tag.m_128471_("InjectorLoaded");
            containedMassUuid = tag.m_128403_("ContainedMass") ? tag.m_128342_("ContainedMass") : null;
            hybridSecondMassUuid = tag.m_128403_("HybridSecondMass") ? tag.m_128342_("HybridSecondMass") : null;
            hybridSecondVariantId = tag.m_128461_("HybridSecondVariant");
            hybridGrowthProgress = Math.max(0L, tag.m_128454_("HybridGrowthProgress"));
            hybridNutrients = Math.max(0, tag.m_128451_("HybridNutrients"));
            hybridStabilizers = Math.max(0, tag.m_128451_("HybridStabilizers"));
            // Stability is clamped to 0–100 rather than only to non-negative like the other hybrid
            // counters.
            hybridStability = Mth.m_14045_(tag.m_128451_("HybridStability"), 0, 100);
            hybridSeed = tag.m_128454_("HybridSeed");
            sampleReady = tag.m_128471_("SampleReady");
            // The payload is taken only when the tag is a compound (type 10), as with the bond
            // history; otherwise a fresh tag is used, so dnaPayload is never null after load.
            dnaPayload = tag.m_128425_("DnaPayload", 10) ? tag.m_128469_("DnaPayload").m_6426_() : new CompoundTag();
            dnaReady = tag.m_128471_("DnaReady");
            labNutrients = Math.max(0, tag.m_128451_("LabNutrients"));
            labPower = Math.max(0, tag.m_128451_("LabPower"));
            labStabilizers = Math.max(0, tag.m_128451_("LabStabilizers"));
            labPhenotypeNutrient = tag.m_128471_("LabPhenotypeNutrient");
            containmentDoorOpen = tag.m_128471_("ContainmentDoorOpen");
            // The position is restored only when the key exists; otherwise it becomes null,
            // meaning no transfer target.
            transferTargetPos = tag.m_128441_("TransferTarget") ? BlockPos.m_122022_(tag.m_128454_("TransferTarget")) : null;
            transferLength = Math.max(0, tag.m_128451_("TransferLength"));
            transferTicks = Math.max(0, tag.m_128451_("TransferTicks"));
        }

    }
}
