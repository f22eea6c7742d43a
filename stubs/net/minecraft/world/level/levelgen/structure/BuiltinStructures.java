// Stand-in for the host class net.minecraft.world.level.levelgen.structure.BuiltinStructures: only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Keys of the vanilla structures the mod names; each is registered as a plain Structure. */
public final class BuiltinStructures {
    private BuiltinStructures() {}
    public static final ResourceKey<Structure> f_209861_ = key("end_city");
    public static final ResourceKey<Structure> f_209864_ = key("village_plains");
    public static final ResourceKey<Structure> f_209865_ = key("village_desert");
    public static final ResourceKey<Structure> f_209866_ = key("village_savanna");
    public static final ResourceKey<Structure> f_209867_ = key("village_snowy");
    public static final ResourceKey<Structure> f_209868_ = key("village_taiga");
    public static final ResourceKey<Structure> f_226492_ = key("ancient_city");
    private static ResourceKey<Structure> key(String name) {
        ResourceKey<Structure> key = ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("minecraft", name));
        var registry = ForgeRegistries.forKey(Registries.f_256944_);
        // Unlike the host, where these are bare keys, making a key also registers a name-only
        // Structure when the registry lacks one.
        if (!registry.containsKey(key.m_135782_())) registry.register(key.m_135782_(), new Structure.Named(name));
        return key;
    }
}
