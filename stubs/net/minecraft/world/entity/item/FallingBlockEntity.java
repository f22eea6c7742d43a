// Stand-in for the host class net.minecraft.world.entity.item.FallingBlockEntity: only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A block falling as an entity; it places itself back when it lands. */
public class FallingBlockEntity extends Entity {
    public int f_31942_;                 // time
    public boolean f_31943_ = true;      // dropItem
    private BlockState blockState = Blocks.f_50322_.m_49966_();

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    /** Turns the block at pos into a falling entity there. */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(EntityType.f_20450_, level);
        e.blockState = state;
        e.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Air always replaces the block here, unlike Minecraft, which leaves the block's fluid
        // behind.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7967_(e);
        return e;
    }

    @Override
    public void m_8119_() {
        if (blockState.m_60795_()) { m_146870_(); return; }
        super.m_8119_();
        f_31942_++;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        m_6478_(MoverType.SELF, m_20184_());
        if (m_9236_().f_46443_) return;
        if (m_20096_()) {
            BlockPos at = m_20183_();
            // The block is placed only into air and otherwise vanishes, unlike Minecraft, where
            // f_31943_ can drop it as an item.
            if (m_9236_().m_8055_(at).m_60795_()) m_9236_().m_7731_(at, blockState, 3);
            m_146870_();
        } else if (f_31942_ > 600) {
            m_146870_();
        } else {
            m_20256_(m_20184_().m_82490_(0.98D));
        }
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("Time", f_31942_); tag.m_128379_("DropItem", f_31943_); }
    @Override protected void m_7378_(CompoundTag tag) { f_31942_ = tag.m_128451_("Time"); f_31943_ = tag.m_128471_("DropItem"); }
}
