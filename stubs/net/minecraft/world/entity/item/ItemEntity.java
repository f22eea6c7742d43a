// Stand-in for the host class net.minecraft.world.entity.item.ItemEntity: only what the mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item stack lying in the world: pickup delay, age, and despawn after its lifespan. */
public class ItemEntity extends Entity {
    public int lifespan = 6000;
    private ItemStack item = ItemStack.f_41583_;
    private int age, pickupDelay;
    @Nullable private UUID thrower, target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_32045_(stack);
        m_146922_(m_217043_().m_188501_() * 360.0F);
        m_20334_(m_217043_().m_188500_() * 0.2D - 0.1D, 0.2D, m_217043_().m_188500_() * 0.2D - 0.1D);
    }

    public ItemStack m_32055_() { return item; }
    public void m_32045_(ItemStack stack) { item = stack; }
    public void m_32010_(int ticks) { pickupDelay = ticks; }
    public boolean m_32063_() { return pickupDelay > 0; }
    public int m_32059_() { return age; }
    /** The entity that dropped the item, while it is in this level. */
    @Nullable public Entity m_19749_() {
        return thrower != null && m_9236_() instanceof net.minecraft.server.level.ServerLevel server ? server.m_8791_(thrower) : null;
    }

    @Override
    public void m_8119_() {
        if (item.m_41619_()) { m_146870_(); return; }
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        if (!m_20096_() || m_20184_().m_165925_() > 1.0E-5D || m_20184_().f_82480_ > 0) {
            m_6478_(MoverType.SELF, m_20184_());
            double f = m_20096_() ? 0.588D : 0.98D;
            m_20256_(m_20184_().m_82542_(f, 0.98D, f));
        }
        if (age != -32768) age++;
        // Despawn here is unconditional at lifespan, unlike Forge, whose item-expire event can
        // extend it, and nearby stacks never merge in this stub.
        if (!m_9236_().f_46443_ && age >= lifespan) m_146870_();
    }

    @Override protected void m_8097_() {}
    /**
     * The item stack itself is neither saved nor loaded here, unlike Minecraft, which stores it
     * under Item.
     */
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age); tag.m_128405_("PickupDelay", pickupDelay); tag.m_128405_("Lifespan", lifespan);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
    }
    @Override protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age"); pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128441_("Lifespan")) lifespan = tag.m_128451_("Lifespan");
        if (tag.m_128403_("Thrower")) thrower = tag.m_128342_("Thrower");
    }
}
