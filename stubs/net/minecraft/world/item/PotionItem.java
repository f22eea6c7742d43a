// Stand-in for the host class net.minecraft.world.item.PotionItem: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;

public class PotionItem extends Item {
    public PotionItem(Properties properties) { super(properties); }

    /** Drinking applies the potion's effects, uses the potion up and gives back a glass bottle (creative keeps both). */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.f_46443_) for (MobEffectInstance effect : PotionUtils.m_43547_(stack)) entity.m_7292_(effect);
        if (entity instanceof Player player && player.m_7500_()) return stack;
        stack.m_41774_(1);
        if (stack.m_41619_()) return new ItemStack(Items.f_42590_);
        if (entity instanceof Player player) player.m_150109_().m_36054_(new ItemStack(Items.f_42590_));
        return stack;
    }
}
