// Stand-in for the Curios API class top.theillusivec4.curios.api.CuriosApi: only what the mod calls.
package top.theillusivec4.curios.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

/** Curio slots per entity: the slot types (data/<ns>/curios/slots) that data/<ns>/curios/entities gives its entity type. */
public final class CuriosApi {
    private static final Map<LivingEntity, Inventory> INVENTORIES = new WeakHashMap<>();
    private static final Helper HELPER = new Helper();
    private static Map<String, Map<String, Integer>> slotsByEntityType;

    private CuriosApi() {}

    public static Helper getCuriosHelper() { return HELPER; }

    /** Single player: the launcher lets the client's player show the server player's slots, as the sync does. */
    public static UnaryOperator<LivingEntity> shownAs = e -> e;

    public static LazyOptional<Inventory> getCuriosInventory(LivingEntity entity) {
        if (shownAs.apply(entity) != entity) return getCuriosInventory(shownAs.apply(entity));
        if (slotsFor(entity).isEmpty()) return LazyOptional.empty();
        synchronized (INVENTORIES) {
            Inventory inv = INVENTORIES.computeIfAbsent(entity, e -> new Inventory(slotsFor(entity)));
            return LazyOptional.of(() -> inv);
        }
    }

    /** The slot types and sizes the shipped Curios data gives this entity's type (read once from the class path). */
    private static synchronized Map<String, Integer> slotsFor(LivingEntity entity) {
        // Loads the slot and entity data once, from the data folder beside pack.mcmeta on the
        // class path, and keeps it for good, whereas Curios reads this data through datapack
        // loading, so datapacks and reloads change nothing in this stub.
        if (slotsByEntityType == null) {
            Map<String, Integer> sizes = new HashMap<>();
            List<JsonObject> entities = new ArrayList<>();
            try (Stream<Path> files = Files.walk(Path.of(CuriosApi.class.getClassLoader().getResource("pack.mcmeta").toURI()).resolveSibling("data"))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    int n = f.getNameCount();
                    if (n < 4 || !f.getName(n - 3).toString().equals("curios") || !f.toString().endsWith(".json")) continue;
                    JsonObject json = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                    String kind = f.getName(n - 2).toString(), name = f.getFileName().toString().replace(".json", "");
                    if (kind.equals("slots")) sizes.put(name, json.has("size") ? json.get("size").getAsInt() : 1);
                    if (kind.equals("entities")) entities.add(json);
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the shipped Curios data", e);
            }
            slotsByEntityType = new HashMap<>();
            for (JsonObject json : entities) {
                for (JsonElement type : json.getAsJsonArray("entities")) {
                    for (JsonElement slot : json.getAsJsonArray("slots")) {
                        if (sizes.containsKey(slot.getAsString())) slotsByEntityType.computeIfAbsent(type.getAsString(), k -> new LinkedHashMap<>()).put(slot.getAsString(), sizes.get(slot.getAsString()));
                    }
                }
            }
        }
        return slotsByEntityType.getOrDefault(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_())), Map.of());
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

        Inventory(Map<String, Integer> slots) {
            slots.forEach((id, size) -> curios.computeIfAbsent(id, k -> new StacksHandler()).getStacks().ensure(size));
        }

        public Map<String, StacksHandler> getCurios() { return curios; }

        /** Only into a slot the entity has; anything else is ignored. */
        public void setEquippedCurio(String identifier, int index, ItemStack stack) {
            StacksHandler h = curios.get(identifier);
            if (h != null) h.getStacks().setStackInSlot(index, stack);
        }
    }

    public static final class StacksHandler {
        /**
         * Cosmetic stacks are never sized in this stub, so they always have zero slots, whereas
         * Curios gives each slot type cosmetic stacks as many as its main stacks.
         */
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
