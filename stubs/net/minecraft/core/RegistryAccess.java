// Stand-in for the host class net.minecraft.core.RegistryAccess: only what the mod calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Every registry by its key (the stand-in has one shared set). */
public class RegistryAccess {
    public static final RegistryAccess INSTANCE = new RegistryAccess();
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { return BuiltInRegistries.byKey(key); }
    public <E> Registry<E> m_255025_(ResourceKey<? extends Registry<? extends E>> key) { return BuiltInRegistries.byKey(key); }
}
