// Stand-in for the host class net.minecraft.world.item.enchantment.Enchantment: only what the mod calls.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EquipmentSlot;

public abstract class Enchantment {
    private static final List<Enchantment> ALL = new ArrayList<>();
    private final Rarity rarity;
    private final EnchantmentCategory category;
    private final EquipmentSlot[] slots;

    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.rarity = rarity; this.category = category; this.slots = slots;
        synchronized (ALL) { ALL.add(this); }
    }

    public int m_6183_(int level) { return 1 + level * 10; }
    public int m_6175_(int level) { return m_6183_(level) + 5; }
    public int m_6586_() { return 1; }
    protected boolean m_5975_(Enchantment other) { return this != other; }

    /** Stand-in: the id written into a stack's "Enchantments" list. */
    public String id() {
        String own = Enchantments.idOf(this);
        if (own != null) return own;
        // An enchantment made outside Enchantments gets an id from its construction order here,
        // whereas the game takes ids from the registry.
        synchronized (ALL) { return "enchantment_" + ALL.indexOf(this); }
    }

    public enum Rarity { COMMON, UNCOMMON, RARE, VERY_RARE }
}
