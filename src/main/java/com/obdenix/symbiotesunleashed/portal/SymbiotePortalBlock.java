/*
 * Defines the invisible, shapeless portal block, whose state holds an axis and a master flag; only
 * master states create a SymbiotePortalBlockEntity. On the server, living entities inside a cell
 * are passed to SymbiotePortalEvents.touchPortal. A neighbour change in the plane that leaves a
 * cell beside something that is neither portal nor frame makes SymbiotePortalShape collapse the
 * whole cluster. m_214162_ emits coloured dust, other particles and a rare sound from a thin slab
 * along the plane.
 */
package com.obdenix.symbiotesunleashed.portal;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * A lightweight entity-backed portal slab.
 *
 * <p>The block is render-invisible and has an empty shape.  Only the single
 * master block in the plane owns a block entity.</p>
 */
public final class SymbiotePortalBlock extends BaseEntityBlock {
    /**
     * Axis the plane runs along; with X the plane is thin in z, which is why the particle code
     * narrows z for that axis.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;
    /**
     * True on the one cell that holds the block entity for the whole portal.
     */
    public static final BooleanProperty MASTER = BooleanProperty.m_61465_("master");

    public SymbiotePortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state is axis X and not master.
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(AXIS, Direction.Axis.X)
            .m_61124_(MASTER, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AXIS, MASTER);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Non-master cells have no block entity.
        return state.m_61143_(MASTER) ? new SymbiotePortalBlockEntity(pos, state) : null;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Runs only when f_46443_ is false, where the level is cast to ServerLevel; only
        // LivingEntity instances are passed on.
        if (!level.f_46443_ && entity instanceof LivingEntity living) {
            SymbiotePortalEvents.touchPortal((ServerLevel) level, pos, living);
        }
        super.m_7892_(state, level, pos, entity);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                        BlockPos neighborPos, boolean isMoving) {
        super.m_6861_(state, level, pos, neighborBlock, neighborPos, isMoving);
        // Skipped while SymbiotePortalShape reports a collapse in progress, so cells removed
        // during one collapse do not start another.
        if (level.f_46443_ || SymbiotePortalShape.isCollapsing()) {
            return;
        }
        Direction.Axis axis = state.m_61143_(AXIS);
        int dx = neighborPos.m_123341_() - pos.m_123341_();
        int dy = neighborPos.m_123342_() - pos.m_123342_();
        int dz = neighborPos.m_123343_() - pos.m_123343_();
        // Counts any vertical neighbour, or a horizontal one along the plane's axis; with axis X,
        // a neighbour at dz = 1 lies off the plane's face and is ignored.
        boolean inPlane = dy != 0 || (axis == Direction.Axis.X ? dx != 0 : dz != 0);
        // Only face neighbours at distance 1 count; diagonal positions are skipped.
        boolean orthogonalStep = Math.abs(dx) + Math.abs(dy) + Math.abs(dz) == 1;
        if (!inPlane || !orthogonalStep) {
            return;
        }

        BlockState neighborState = level.m_8055_(neighborPos);
        // A neighbour that is still portal or frame keeps the cluster; anything else collapses it.
        if (SymbiotePortalShape.isPortal(neighborState) || SymbiotePortalShape.isFrame(neighborState)) {
            return;
        }
        SymbiotePortalShape.collapseCluster((ServerLevel) level, pos);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Each coordinate is random within the block, except the one across the plane, which is
        // narrowed to 0.48–0.52 so particles stay on the plane.
        Direction.Axis axis = state.m_61143_(AXIS);
        double x = pos.m_123341_() + random.m_188500_();
        double y = pos.m_123342_() + random.m_188500_();
        double z = pos.m_123343_() + random.m_188500_();
        if (axis == Direction.Axis.X) {
            z = pos.m_123343_() + 0.48D + random.m_188500_() * 0.04D;
        } else {
            x = pos.m_123341_() + 0.48D + random.m_188500_() * 0.04D;
        }

        // Crimson or purple dust drifting up from the plane, plus occasional
        // extra particles and a rare ambient sound.
        if (random.m_188501_() < 0.22F) {
            // Even odds between the crimson and purple colours.
            boolean crimson = random.m_188499_();
            Vector3f color = crimson
                ? new Vector3f(0.58F, 0.015F, 0.035F)
                : new Vector3f(0.23F, 0.025F, 0.42F);
            // Dust scale runs from 0.75 to 1.4; vertical speed runs from 0.006 to 0.028, always
            // upward, with small sideways drift.
            level.m_7106_(new DustParticleOptions(color, 0.75F + random.m_188501_() * 0.65F), x, y, z,
                (random.m_188500_() - 0.5D) * 0.025D,
                0.006D + random.m_188500_() * 0.022D,
                (random.m_188500_() - 0.5D) * 0.025D);
        }
        // 4.5% chance per call; this particle starts moving down at 0.012 to 0.037.
        if (random.m_188501_() < 0.045F) {
            level.m_7106_(ParticleTypes.f_123765_, x, y, z,
                (random.m_188500_() - 0.5D) * 0.012D,
                -0.012D - random.m_188500_() * 0.025D,
                (random.m_188500_() - 0.5D) * 0.012D);
        }
        // 3.5% chance per call, with a random velocity in every direction.
        if (random.m_188501_() < 0.035F) {
            level.m_7106_(ParticleTypes.f_123789_, x, y, z,
                (random.m_188500_() - 0.5D) * 0.05D,
                (random.m_188500_() - 0.5D) * 0.03D,
                (random.m_188500_() - 0.5D) * 0.05D);
        }
        // 1 in 550 chance per call, played at volume 0.35 and pitch 0.45 to 0.65.
        if (random.m_188503_(550) == 0) {
            level.m_7785_(x, y, z, SoundEvents.f_215734_, SoundSource.BLOCKS,
                0.35F, 0.45F + random.m_188501_() * 0.2F, false);
        }
    }
}
