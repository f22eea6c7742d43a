// Stand-in for the host class net.minecraft.world.item.enchantment.Enchantments: only what the mod calls.
package net.minecraft.world.item.enchantment;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.entity.EquipmentSlot;

public class Enchantments {
    private static final Map<Enchantment, String> IDS = new IdentityHashMap<>();
    public static final Enchantment f_44981_ = reg("fire_aspect", EnchantmentCategory.WEAPON, EquipmentSlot.MAINHAND);
    public static final Enchantment f_44984_ = reg("efficiency", EnchantmentCategory.DIGGER, EquipmentSlot.MAINHAND);

    private static Enchantment reg(String name, EnchantmentCategory category, EquipmentSlot slot) {
        // Every enchantment here is COMMON with maximum level 1, whereas the game makes fire
        // aspect RARE with maximum 2, and efficiency maximum 5.
        Enchantment e = new Enchantment(Enchantment.Rarity.COMMON, category, new EquipmentSlot[]{slot}) {};
        IDS.put(e, "minecraft:" + name);
        return e;
    }

    static String idOf(Enchantment e) { return IDS.get(e); }
}
