// Stand-in for the host class net.minecraft.world.entity.animal.horse.AbstractHorse: only what the mod calls.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
/** A horse-like animal that can be tamed. */
public abstract class AbstractHorse extends Animal {
    private boolean tamed;
    @Nullable private UUID owner;
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }
    public boolean m_30614_() { return tamed; }
    @Nullable public UUID m_21805_() { return owner; }
}
