// Stand-in for the host class net.minecraft.world.level.block.Block: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class Block extends BlockBehaviour implements ItemLike {
    private static final Map<BlockState, Integer> STATE_IDS = new ConcurrentHashMap<>();
    private static final Map<Integer, BlockState> STATES_BY_ID = new ConcurrentHashMap<>();
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void m_49959_(BlockState state) { defaultState = state; }
    public final BlockState m_49966_() { return defaultState; }
    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }
    @Override public Block asBlock() { return this; }

    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) { return Shapes.box(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D); }
    /** A number for each state, given out on first use. */
    public static int m_49956_(@Nullable BlockState state) {
        if (state == null) return 0;
        // Ids are handed out here on first use, starting at 1, so a state's number depends on the
        // order of calls, unlike the game, where ids are fixed when the blocks are registered and
        // air's default state is 0; a null state still gives 0.
        return STATE_IDS.computeIfAbsent(state, s -> { int id = STATE_IDS.size() + 1; STATES_BY_ID.put(id, s); return id; });
    }
    /**
     * An id that has not been given out yields null in this stub, while the game falls back to
     * air's default state.
     */
    @Nullable public static BlockState stateById(int id) { return STATES_BY_ID.get(id); }

    @Override public Item m_5456_() {
        if (item == null) {
            for (Item candidate : ForgeRegistries.ITEMS) if (candidate instanceof BlockItem bi && bi.m_40614_() == this) { item = candidate; break; }
        }
        return item == null ? Items.f_41852_ : item;
    }
    /** Without loot tables a block drops its own item, unless made with no loot. */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool) {
        Block block = state.m_60734_();
        if (block.properties.noLootTable() || state.m_60795_()) return List.of();
        Item item = block.m_5456_();
        return item == Items.f_41852_ ? List.of() : List.of(new ItemStack(item));
    }
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.f_46443_ || stack.m_41619_()) return;
        // The item is spawned at the exact centre of the cell, with no random offset and no
        // game-rule check on drops, unlike the game's own drop.
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, stack));
    }
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity be, @Nullable Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel server) for (ItemStack s : m_49874_(state, server, pos, be, entity, tool)) m_49840_(level, pos, s);
    }

    @Nullable public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {}
    /** Forge's hook for a player's break: warns the block, then clears its cell (the stand-in leaves air); false keeps the block. */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        m_5707_(level, pos, state, player);
        return level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) { dropResources(state, level, pos, blockEntity, player, tool); }
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {}
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    @Override public String toString() {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(this);
        return key == null ? getClass().getSimpleName() : key.toString();
    }
}
