/*
 * Records the regular and reinforced vial item suppliers and their textures for each addon
 * species, in registration order. Registration is open until lock. lock first checks that every
 * entry names a species in AddonSymbioteRegistry and throws otherwise. Every method that touches
 * the map is synchronized.
 */
package com.obdenix.symbiotesunleashed.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AddonSymbioteVialRegistry {
    private AddonSymbioteVialRegistry() {}

    public record Vials(
        ResourceLocation speciesId,
        Supplier<? extends Item> regular,
        Supplier<? extends Item> reinforced,
        ResourceLocation regularTexture,
        ResourceLocation reinforcedTexture
    ) {
        /**
         * Every component is required; a null throws NullPointerException naming the missing part.
         */
        public Vials {
            Objects.requireNonNull(speciesId, "speciesId");
            Objects.requireNonNull(regular, "regular item supplier");
            Objects.requireNonNull(reinforced, "reinforced item supplier");
            Objects.requireNonNull(regularTexture, "regular item texture");
            Objects.requireNonNull(reinforcedTexture, "reinforced item texture");
        }
    }

    private static final Map<ResourceLocation, Vials> VIALS = new LinkedHashMap<>();
    /**
     * Set only by lock and never reset here, so any register after a successful lock throws.
     */
    private static boolean locked;

    public static synchronized void register(Vials vials) {
        if (locked) throw new IllegalStateException(
            "Register addon vials in @Mod constructor"
        );
        if (VIALS.putIfAbsent(vials.speciesId(), vials) != null)
            throw new IllegalArgumentException(
                "Duplicate addon vials: " + vials.speciesId()
            );
    }

    /**
     * If any entry fails the check, the registry stays unlocked, because the flag is set only
     * after every entry passes.
     */
    public static synchronized void lock() {
        for (Vials v : VIALS.values())
            if (AddonSymbioteRegistry.find(v.speciesId()) == null)
                throw new IllegalStateException(
                    "Vials have no matching addon species: "
                        + v.speciesId()
                );
        locked = true;
    }

    public static synchronized List<Vials> all() {
        return List.copyOf(VIALS.values());
    }

    public static synchronized Vials find(ResourceLocation id) {
        return VIALS.get(id);
    }

    public static ItemStack stack(ResourceLocation id, boolean reinforced) {
        Vials v = find(id);
        if (v == null) return ItemStack.f_41583_;
        // Suppliers are called on each request rather than at registration; an unknown ID or a
        // null item gives ItemStack.f_41583_.
        Item item = (reinforced ? v.reinforced() : v.regular()).get();
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }
}
