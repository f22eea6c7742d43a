// Stand-in for the host class net.minecraft.world.level.biome.Biome: only what the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/** A biome; the stand-in keeps its base temperature. */
public class Biome {
    private final float temperature;
    public Biome(float temperature) { this.temperature = temperature; }
    public float m_47554_() { return temperature; }

    /** The registered biome under that id (made with the temperature on first use), as a keyed holder. */
    public static synchronized Holder<Biome> holder(ResourceLocation id, float temperature) {
        IForgeRegistry<Biome> registry = ForgeRegistries.forKey(Registries.f_256952_);
        Biome biome = registry.getValue(id);
        if (biome == null) { biome = new Biome(temperature); registry.register(id, biome); }
        return Holder.of(ResourceKey.m_135785_(Registries.f_256952_, id), biome);
    }
}
