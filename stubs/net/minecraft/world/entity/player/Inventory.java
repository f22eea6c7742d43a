// Stand-in for the host class net.minecraft.world.entity.player.Inventory: only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's items: 36 main slots (0-8 the hotbar), 4 armor slots and the offhand, in that slot order. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);   // items
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);    // armor
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);    // offhand
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;                                                                           // selected
    public final Player f_35978_;                                                                  // player
    private int timesChanged;

    public Inventory(Player player) { this.f_35978_ = player; }

    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }
    private int slotWithRoomFor(ItemStack stack) {
        ItemStack sel = m_36056_();
        if (hasRoom(sel, stack)) return f_35977_;
        ItemStack off = f_35976_.get(0);
        if (hasRoom(off, stack)) return 40;
        for (int i = 0; i < f_35974_.size(); i++) if (hasRoom(f_35974_.get(i), stack)) return i;
        return -1;
    }
    private boolean hasRoom(ItemStack into, ItemStack stack) {
        return !into.m_41619_() && ItemStack.m_150942_(into, stack) && into.m_41741_() > 1 && into.m_41613_() < Math.min(into.m_41741_(), m_6893_());
    }

    /** Puts as much of the stack as fits (merging first); the stack shrinks by what went in. True if all went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41741_() <= 1) {
            int free = m_36062_();
            if (free < 0) return false;
            f_35974_.set(free, stack.m_41777_());
            stack.m_41764_(0);
            m_6596_();
            return true;
        }
        while (!stack.m_41619_()) {
            int slot = slotWithRoomFor(stack);
            if (slot < 0) slot = m_36062_();
            if (slot < 0) break;
            ItemStack into = m_8020_(slot);
            if (into.m_41619_()) {
                int n = Math.min(stack.m_41613_(), stack.m_41741_());
                ItemStack put = stack.m_41777_(); put.m_41764_(n);
                m_6836_(slot, put);
                stack.m_41774_(n);
            } else {
                int n = Math.min(stack.m_41613_(), Math.min(into.m_41741_(), m_6893_()) - into.m_41613_());
                into.m_41769_(n);
                stack.m_41774_(n);
            }
        }
        m_6596_();
        return stack.m_41619_();
    }

    /** Puts the stack back into the inventory; what does not fit is dropped at the player. */
    public void m_150079_(ItemStack stack) {
        m_36054_(stack);
        if (!stack.m_41619_()) f_35978_.m_36176_(stack.m_41777_(), false);
        stack.m_41764_(0);
    }


    /** Each stack's item ticks with its slot in its compartment; the selected hotbar slot says so. */
    void tick() {
        for (NonNullList<ItemStack> c : compartments) for (int i = 0; i < c.size(); i++) {
            ItemStack stack = c.get(i);
            if (!stack.m_41619_()) stack.m_41720_().m_6883_(stack, f_35978_.m_9236_(), f_35978_, i, c == f_35974_ && i == f_35977_);
        }
    }

    @Override public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }
    @Override public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> c : compartments) { if (slot < c.size()) return c.get(slot); slot -= c.size(); }
        return ItemStack.f_41583_;
    }
    @Override public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> c : compartments) { if (slot < c.size()) { c.set(slot, stack); return; } slot -= c.size(); }
    }
    @Override public void m_6596_() { timesChanged++; }
}
