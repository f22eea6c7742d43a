// Stand-in for the host class net.minecraft.world.entity.animal.Animal: only what the mod calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A breedable creature: love mode and its food. */
public abstract class Animal extends AgeableMob {
    private int inLove;
    @Nullable private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    /**
     * Nothing counts as breeding food in this stub, unlike Minecraft, where wheat does by default.
     */
    public boolean m_6898_(ItemStack stack) { return false; }
    public void m_27595_(@Nullable Player player) { inLove = 600; loveCause = player == null ? null : player.m_20148_(); }
    public boolean m_27593_() { return inLove > 0; }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_146764_() != 0) inLove = 0;
        if (inLove > 0) inLove--;
    }
}
