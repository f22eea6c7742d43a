// Stand-in for the host class net.minecraft.world.item.ItemStack: only what the mod calls.
package net.minecraft.world.item;

import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A stack: item, count and an optional tag (which also holds damage, custom name and enchantments). */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike like) { this(like, 1); }
    public ItemStack(ItemLike like, int count) { this.item = like == null ? null : like.m_5456_(); this.count = count; }

    // ---- identity and count ----
    public boolean m_41619_() { return item == null || item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public boolean m_150930_(Item other) { return m_41720_() == other; }
    public boolean m_204117_(TagKey<Item> key) { return m_41720_().tags.contains(key); }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int n) { if (this != f_41583_) count = n; }
    public void m_41769_(int n) { m_41764_(count + n); }
    public void m_41774_(int n) { m_41764_(count - n); }
    public int m_41741_() { return m_41720_().maxStackSize; }
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }
    public ItemStack m_255036_(int n) { if (m_41619_()) return f_41583_; ItemStack c = m_41777_(); c.m_41764_(n); return c; }
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) return a.m_41619_() && b.m_41619_();
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }

    // ---- tag ----
    public boolean m_41782_() { return !m_41619_() && tag != null; }
    public CompoundTag m_41783_() { return tag; }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    public void m_41751_(CompoundTag t) { if (this != f_41583_) tag = t; }

    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", m_41720_().id());
        // The game saves Count as a byte; here it is written as an int.
        out.m_128405_("Count", m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }
    public static ItemStack m_41712_(CompoundTag in) {
        Item item = Item.byId(in.m_128461_("id"));
        ItemStack stack = new ItemStack(item, in.m_128451_("Count"));
        if (in.m_128425_("tag", 10)) stack.tag = in.m_128469_("tag").m_6426_();
        return stack.m_41619_() ? f_41583_ : stack;
    }

    // ---- damage ----
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }
    public int m_41776_() { return m_41720_().maxDamage; }
    /**
     * The game skips damage on the client side and for creative players, and lets Unbreaking
     * absorb some of it; this stub applies every point at once on any side.
     */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (m_41619_() || m_41776_() <= 0 || amount <= 0) return;
        int damage = m_41773_() + amount;
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        } else {
            m_41721_(damage);
        }
    }

    // ---- names and looks ----
    public Component m_41786_() {
        if (tag != null && tag.m_128425_("display", 10) && tag.m_128469_("display").m_128425_("Name", 8))
            return Component.m_237113_(tag.m_128469_("display").m_128461_("Name"));
        return m_41720_().m_7626_(this);
    }
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().m_128469_("display");
        // The game stores the name as a JSON text component and keeps its style; this stub stores
        // the plain string, which m_41786_ reads back as literal text.
        if (name == null) display.m_128473_("Name"); else display.m_128359_("Name", name.getString());
        tag.m_128365_("display", display);
        return this;
    }
    public Rarity m_41791_() { return m_41720_().rarity; }

    // ---- enchantments (kept in the tag as a list of {id, lvl}) ----
    public void m_41663_(Enchantment enchantment, int level) {
        CompoundTag e = new CompoundTag();
        e.m_128359_("id", enchantment.id());
        // The game writes the level as a short; here it is an int.
        e.m_128405_("lvl", level);
        ListTag list = m_41784_().m_128437_("Enchantments", 10);
        list.add(e);
        tag.m_128365_("Enchantments", list);
    }
    boolean isEnchanted() { return tag != null && !tag.m_128437_("Enchantments", 10).isEmpty(); }

    // ---- use ----
    public boolean m_41614_() { return m_41720_().food != null; }
    public FoodProperties getFoodProperties(LivingEntity entity) { return m_41720_().m_41473_(); }
    public InteractionResult m_41661_(UseOnContext context) { return m_41720_().m_6225_(context); }
    public ItemStack m_41671_(Level level, LivingEntity entity) { return m_41720_().m_5922_(this, level, entity); }
    /** Mines a block with this stack: the item answers (a tool wears) and, when it counts the use, the player's use stat rises. */
    public void m_41686_(Level level, BlockState state, BlockPos pos, Player player) { Item item = m_41720_(); if (item.m_6813_(this, level, state, pos, player)) player.m_36246_(Stats.f_12982_.m_12902_(item)); }
    public float m_41691_(BlockState state) { return m_41720_().destroySpeed(this, state); }
    public boolean m_41735_(BlockState state) { return m_41720_().correctToolFor(state); }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
