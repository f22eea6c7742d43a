// Stand-in for the Curios API class top.theillusivec4.curios.api.CuriosApi: only what the mod calls.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;

/** Curio slots per player; a slot type comes into being when something is first equipped in it. */
public final class CuriosApi {
    private static final Map<LivingEntity, Inventory> INVENTORIES = new WeakHashMap<>();
    private static final Helper HELPER = new Helper();

    private CuriosApi() {}

    public static Helper getCuriosHelper() { return HELPER; }

    /** Single player: the launcher lets the client's player show the server player's slots, as the sync does. */
    public static UnaryOperator<LivingEntity> shownAs = e -> e;

    public static LazyOptional<Inventory> getCuriosInventory(LivingEntity entity) {
        if (shownAs.apply(entity) != entity) return getCuriosInventory(shownAs.apply(entity));
        if (!(entity instanceof Player)) return LazyOptional.empty();
        synchronized (INVENTORIES) {
            Inventory inv = INVENTORIES.computeIfAbsent(entity, e -> new Inventory());
            return LazyOptional.of(() -> inv);
        }
    }

    public static final class Helper {
        public Optional<SlotResult> findCurio(LivingEntity entity, String identifier, int index) {
            return getCuriosInventory(entity).resolve().flatMap(inv -> {
                StacksHandler h = inv.getCurios().get(identifier);
                if (h == null || index < 0 || index >= h.getStacks().getSlots()) return Optional.empty();
                ItemStack stack = h.getStacks().getStackInSlot(index);
                return stack.m_41619_() ? Optional.empty() : Optional.of(new SlotResult(identifier, index, stack));
            });
        }
    }

    public static final class Inventory {
        private final Map<String, StacksHandler> curios = new LinkedHashMap<>();

        public Map<String, StacksHandler> getCurios() { return curios; }

        public void setEquippedCurio(String identifier, int index, ItemStack stack) {
            StacksHandler h = curios.computeIfAbsent(identifier, k -> new StacksHandler());
            h.getStacks().ensure(index + 1);
            h.getStacks().setStackInSlot(index, stack);
        }
    }

    public static final class StacksHandler {
        private final Stacks stacks = new Stacks(), cosmetic = new Stacks();

        public Stacks getStacks() { return stacks; }
        public Stacks getCosmeticStacks() { return cosmetic; }
    }

    public static final class Stacks {
        private final List<ItemStack> slots = new ArrayList<>();

        void ensure(int n) { while (slots.size() < n) slots.add(ItemStack.f_41583_); }
        public int getSlots() { return slots.size(); }
        public ItemStack getStackInSlot(int i) { return i >= 0 && i < slots.size() ? slots.get(i) : ItemStack.f_41583_; }
        public void setStackInSlot(int i, ItemStack stack) { if (i >= 0 && i < slots.size()) slots.set(i, stack == null ? ItemStack.f_41583_ : stack); }
    }
}
