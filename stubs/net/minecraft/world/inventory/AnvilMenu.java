// Stand-in for the host class net.minecraft.world.inventory.AnvilMenu: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;

/** The anvil screen: two inputs and a result slot, then the player's inventory slots. */
public class AnvilMenu extends AbstractContainerMenu {
    private final SimpleContainer inputs = new SimpleContainer(2) {
        @Override public void m_6596_() { super.m_6596_(); m_6199_(this); }
    };
    private final SimpleContainer result = new SimpleContainer(1);
    private final Player player;
    private int cost, materialCost;   // what the last AnvilUpdateEvent asked: XP levels, right-input items

    public AnvilMenu(int containerId, Inventory inventory) {
        super(null, containerId);
        this.player = inventory.f_35978_;
        m_38897_(new Slot(inputs, 0, 27, 47));
        m_38897_(new Slot(inputs, 1, 76, 47));
        m_38897_(new Slot(result, 0, 134, 47) {
            /** Only a creative player or one with the cost in levels takes the result, and only at a cost above 0. */
            @Override public boolean m_8010_(Player taker) { return (taker.m_150110_().f_35937_ || taker.f_36078_ >= cost) && cost > 0; }
            /** Taking the result pays the cost in levels, empties the left input and takes the material from the right. */
            @Override public void m_142406_(Player taker, ItemStack stack) {
                if (!taker.m_150110_().f_35937_) taker.m_6749_(-cost);
                ItemStack right = inputs.m_8020_(1);
                if (materialCost > 0 && right.m_41613_() > materialCost) right.m_41774_(materialCost); else right = ItemStack.f_41583_;
                inputs.m_6836_(0, ItemStack.f_41583_);
                inputs.m_6836_(1, right);
            }
        });
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c, 8 + c * 18, 142));
    }

    /** An input changed: the result is asked for again; AnvilUpdateEvent listeners may set it, a cancel leaves none. */
    @Override public void m_6199_(Container container) {
        ItemStack left = inputs.m_8020_(0), right = inputs.m_8020_(1);
        AnvilUpdateEvent event = new AnvilUpdateEvent(left, right, "", 0, player);
        boolean none = left.m_41619_() || right.m_41619_() || MinecraftForge.EVENT_BUS.post(event);
        result.m_6836_(0, none ? ItemStack.f_41583_ : event.getOutput());
        cost = none ? 0 : event.getCost();
        materialCost = none ? 0 : event.getMaterialCost();
        super.m_6199_(container);
    }

    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
    @Override public boolean m_6875_(Player player) { return player == this.player && player.m_6084_(); }
}
