// Stand-in for the host class net.minecraftforge.registries.ForgeRegistries: the game registries.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.fluids.FluidType;

public class ForgeRegistries {
    /** Every registry in the order the registry events fire: blocks, fluids, items, then the rest. */
    private static final List<IForgeRegistry<?>> ALL = new ArrayList<>();
    private static final Map<Object, IForgeRegistry<?>> BY_KEY = new LinkedHashMap<>();

    /**
     * Only these registries exist up front here, while Forge's ForgeRegistries declares many more,
     * such as potions and recipe serializers; any other key gets a new empty registry from forKey.
     */
    public static final IForgeRegistry<Block> BLOCKS = make("block");
    public static final IForgeRegistry<Fluid> FLUIDS = make("fluid");
    public static final IForgeRegistry<Item> ITEMS = make("item");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = make("mob_effect");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("sound_event");
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = make("enchantment");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make("entity_type");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = make("block_entity_type");
    public static final IForgeRegistry<Attribute> ATTRIBUTES = make("attribute");
    public static final IForgeRegistry<Feature<?>> FEATURES = make("worldgen/feature");
    public static final IForgeRegistry<WorldCarver<?>> WORLD_CARVERS = make("worldgen/carver");

    /**
     * Only the fluid type key is declared here, while Forge's Keys holds a key for each of its
     * registries.
     */
    public static class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = ResourceKey.m_135788_(new ResourceLocation("forge", "fluid_type"));
    }

    private static <V> IForgeRegistry<V> make(String path) {
        ResourceLocation name = new ResourceLocation("minecraft", path);
        IForgeRegistry<V> registry = new ForgeRegistry<>(name);
        ALL.add(registry);
        BY_KEY.put(ResourceKey.m_135788_(name), registry);
        return registry;
    }

    /** The registry behind a registry key (vanilla or Forge): one of the above, else made on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <V> IForgeRegistry<V> forKey(ResourceKey<? extends Registry<V>> key) {
        return (IForgeRegistry<V>) BY_KEY.computeIfAbsent(key, k -> {
            IForgeRegistry<V> registry = new ForgeRegistry<>(key.m_135782_());
            ALL.add(registry);
            return registry;
        });
    }

    /** Launcher side: fires one RegisterEvent per registry on the bus (the mod bus), blocks first. */
    public static void fireRegisterEvents(net.minecraftforge.eventbus.api.IEventBus bus) {
        List<IForgeRegistry<?>> order;
        synchronized (ForgeRegistries.class) { order = new ArrayList<>(ALL); }
        // Fluid types must exist before the fluids that name them.
        IForgeRegistry<?> fluidTypes = BY_KEY.get(Keys.FLUID_TYPES);
        if (fluidTypes != null) { order.remove(fluidTypes); order.add(order.indexOf(FLUIDS), fluidTypes); }
        for (IForgeRegistry<?> registry : order) bus.post(new RegisterEvent(registry));
    }
}
