// Stand-in for the host class net.minecraft.world.level.block.state.BlockBehaviour: only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What a block does: its settings and the overridable callbacks with plain defaults. */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.removeBlockEntity(pos);
    }
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean isMoving) {}
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { m_213897_(state, level, pos, random); }
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return properties.hasCollision ? m_5940_(state, level, pos, context) : Shapes.m_83040_(); }
    public boolean m_6104_(BlockState state, BlockState adjacentState, Direction side) { return false; }
    /**
     * Sky light passes whenever the block cannot occlude in this stub, unlike Minecraft, which
     * lets it through only when the shape is not a full block and the state holds no fluid.
     */
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return !properties.canOcclude; }
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    @Nullable public MenuProvider menuProvider(BlockState state, Level level, BlockPos pos) { return null; }
    public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) { return true; }
    public FluidState fluidState(BlockState state) { return Fluids.EMPTY_STATE; }

    public abstract Block asBlock();

    /** The settings a block is made with. */
    public static class Properties {
        boolean hasCollision = true, canOcclude = true, randomTicks, requiresTool, replaceable, noLoot, air;
        public boolean noLootTable() { return noLoot; }
        float destroyTime, explosionResistance;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        SoundType soundType = SoundType.STONE;

        public static Properties m_284310_() { return new Properties(); }
        public static Properties m_60926_(BlockBehaviour block) {
            Properties o = block.properties, p = new Properties();
            p.hasCollision = o.hasCollision; p.canOcclude = o.canOcclude; p.randomTicks = o.randomTicks; p.requiresTool = o.requiresTool;
            p.replaceable = o.replaceable; p.noLoot = o.noLoot; p.air = o.air; p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance; p.lightEmission = o.lightEmission; p.soundType = o.soundType;
            return p;
        }
        public Properties m_60910_() { hasCollision = false; canOcclude = false; return this; }
        public Properties m_60955_() { canOcclude = false; return this; }
        public Properties m_60913_(float destroy, float resistance) { destroyTime = destroy; explosionResistance = Math.max(0.0F, resistance); return this; }
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }
        public Properties m_60966_() { return m_60978_(0.0F); }
        public Properties m_60953_(ToIntFunction<BlockState> light) { lightEmission = light; return this; }
        public Properties m_60918_(SoundType sound) { soundType = sound; return this; }
        public Properties m_60977_() { randomTicks = true; return this; }
        public Properties m_60999_() { requiresTool = true; return this; }
        public Properties m_222994_() { noLoot = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        /**
         * Here air also makes the block replaceable, non-colliding and non-occluding, unlike
         * Minecraft, where air() only sets the air flag and those settings are chosen separately.
         */
        public Properties air() { air = true; replaceable = true; hasCollision = false; canOcclude = false; return this; }
    }

    /** One state of a block: the block and a value for each of its properties. */
    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = Map.copyOf(values); }
        protected abstract BlockState asState();
        public Map<Property<?>, Comparable<?>> getValues() { return values; }

        public Block m_60734_() { return owner; }
        public boolean m_60713_(Block block) { return owner == block; }
        public boolean m_204336_(TagKey<Block> tag) { return tag.contains(owner); }
        public boolean m_60795_() { return owner.properties.air; }
        public boolean m_247087_() { return owner.properties.replaceable; }
        public boolean m_60834_() { return owner.properties.requiresTool; }
        public boolean m_60815_() { return owner.properties.canOcclude; }
        public boolean m_155947_() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
        public int lightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }
        public boolean isRandomlyTicking() { return owner.properties.randomTicks; }
        public float m_60800_(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }
        public float m_60625_(Player player, BlockGetter level, BlockPos pos) {
            float hardness = m_60800_(level, pos);
            if (hardness < 0.0F) return 0.0F;
            // The player's tool is ignored here, unlike Minecraft, which divides the player's
            // mining speed by hardness and then by 30 when the player can harvest the block or 100
            // otherwise; in this stub hardness 1.5 without requiresTool gives 1 / 1.5 / 30, about
            // 0.022 per tick, and hardness 0 gives exactly 1.
            return hardness == 0.0F ? 1.0F : 1.0F / hardness / (m_60834_() ? 100.0F : 30.0F);
        }
        public FluidState m_60819_() { return owner.fluidState(asState()); }
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return owner.m_5939_(asState(), level, pos, CollisionContext.empty()); }
        public VoxelShape shape(BlockGetter level, BlockPos pos) { return owner.m_5940_(asState(), level, pos, CollisionContext.empty()); }
        public boolean m_60710_(BlockGetter level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }
        @Nullable public MenuProvider m_60750_(Level level, BlockPos pos) { return owner.menuProvider(asState(), level, pos); }
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return m_60812_(level, pos).coversFace(face); }
        public boolean m_60838_(BlockGetter level, BlockPos pos) { return m_60812_(level, pos).isFullBlock(); }
        public boolean m_60804_(BlockGetter level, BlockPos pos) { return m_60815_() && m_60838_(level, pos); }

        public boolean m_61138_(Property<?> property) { return values.containsKey(property); }
        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T m_61143_(Property<T> property) {
            Comparable<?> v = values.get(property);
            if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            return (T) v;
        }
        public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
            if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
            return owner.m_49965_().with(asState(), property, value);
        }
        @Override public String toString() {
            StringBuilder b = new StringBuilder("Block{" + owner + "}");
            if (!values.isEmpty()) { b.append('['); values.forEach((p, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(p.getName()).append('=').append(v)); b.append(']'); }
            return b.toString();
        }
    }
}
