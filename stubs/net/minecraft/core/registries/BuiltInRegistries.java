// Stand-in for the host class net.minecraft.core.registries.BuiltInRegistries: only what the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** Views of the game registries; entries are what the Forge registries hold. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}
    public static final Registry<Item> f_257033_ = Registry.of(ForgeRegistries.ITEMS);
    public static final Registry<Block> f_256975_ = Registry.of(ForgeRegistries.BLOCKS);
    public static final Registry<EntityType<?>> f_256780_ = Registry.of(ForgeRegistries.ENTITY_TYPES);
    public static final Registry<MobEffect> f_256974_ = Registry.of(ForgeRegistries.MOB_EFFECTS);

    /** The registry behind a registry key (stand-in's lookup for RegistryAccess). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <E> Registry<E> byKey(ResourceKey<? extends Registry<? extends E>> key) {
        if (key.equals(Registries.f_256747_)) return (Registry<E>) f_256975_;
        if (key.equals(Registries.f_256939_)) return (Registry<E>) f_256780_;
        return (Registry<E>) Registry.of(ForgeRegistries.forKey((ResourceKey) key));
    }
}
