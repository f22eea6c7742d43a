// Stand-in for the host class net.minecraft.world.item.alchemy.PotionUtils: only what the mod calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public class PotionUtils {
    /** The effects a potion stack carries: its "CustomPotionEffects" list of {Id, Duration, Amplifier}. */
    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        List<MobEffectInstance> out = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return out;
        // Only custom effects are read here, whereas the game also adds the effects of the base
        // potion named under "Potion".
        ListTag list = tag.m_128437_("CustomPotionEffects", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            for (MobEffect effect : BuiltInRegistries.f_256974_) {
                ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
                if (id != null && id.toString().equals(e.m_128461_("Id"))) {
                    out.add(new MobEffectInstance(effect, e.m_128451_("Duration"), e.m_128451_("Amplifier")));
                    break;
                }
            }
        }
        return out;
    }
}
