// Stand-in for the host class net.minecraft.world.entity.TamableAnimal: only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** An animal a player can tame: owner, tame flag and sitting. */
public abstract class TamableAnimal extends Animal {
    @Nullable private UUID owner;
    private boolean tame, orderedToSit, inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Nullable public UUID m_21805_() { return owner; }
    public void m_21816_(@Nullable UUID owner) { this.owner = owner; }
    public boolean m_21824_() { return tame; }
    public void m_7105_(boolean tame) { this.tame = tame; }
    @Nullable public LivingEntity m_269323_() {
        if (owner == null || m_9236_() == null) return null;
        Player p = m_9236_().m_46003_(owner);
        return p;
    }
    /**
     * Matches any entity by UUID, while the game compares the entity to the loaded owner itself.
     */
    public boolean m_21830_(LivingEntity entity) { return entity != null && entity.m_20148_().equals(owner); }
    public boolean m_21827_() { return orderedToSit; }

    @Override public boolean m_7307_(Entity other) {
        if (m_21824_()) {
            LivingEntity o = m_269323_();
            if (other == o) return true;
            if (o != null) return o.m_7307_(other);
        }
        return super.m_7307_(other);
    }
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("Sitting", orderedToSit);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The game also sets the sitting pose here; this stub leaves it untouched.
        if (tag.m_128403_("Owner")) { owner = tag.m_128342_("Owner"); tame = true; }
        orderedToSit = tag.m_128471_("Sitting");
    }
}
