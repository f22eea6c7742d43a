// Stand-in for the host class net.minecraft.world.inventory.AbstractContainerMenu: only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** An open container screen's server side: its slots, the carried stack and change tracking. */
public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();   // slots
    public final int f_38840_;                                             // containerId
    @Nullable private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) { this.menuType = menuType; this.f_38840_ = containerId; }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }
    public Slot m_38853_(int index) { return f_38839_.get(index); }
    public ItemStack m_142621_() { return carried; }
    public void m_142503_(ItemStack stack) { carried = stack; }
    public int m_182424_() { stateId = stateId + 1 & 32767; return stateId; }

    /** Notes which slots changed since the last call (the stand-in has no remote screen to tell). */
    public void m_38946_() {
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            ItemStack before = lastSlots.get(i);
            if (!(ItemStack.m_150942_(now, before) && now.m_41613_() == before.m_41613_())) { lastSlots.set(i, now.m_41777_()); m_182424_(); }
        }
    }
    public void m_6199_(Container container) { m_38946_(); }
    /** A click on a slot as the server applies it; plain PICKUP only: the carried stack merges into the slot's, or they swap; a stack the slot won't let go stays. */
    public void clicked(int slotId, ClickType type, Player player) {
        if (type != ClickType.PICKUP || slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        ItemStack in = slot.m_7993_();
        if (!in.m_41619_() && !slot.m_8010_(player)) return;
        if (!carried.m_41619_() && ItemStack.m_150942_(carried, in)) {
            int moved = Math.min(carried.m_41613_(), in.m_41741_() - in.m_41613_());
            in.m_41769_(moved);
            carried.m_41774_(moved);
            slot.m_6654_();
        } else {
            slot.m_5852_(carried);
            carried = in;
            if (!in.m_41619_()) slot.m_142406_(player, in);
        }
    }
    public abstract ItemStack m_7648_(Player player, int index);
    public abstract boolean m_6875_(Player player);
}
