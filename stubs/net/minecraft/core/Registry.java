// Stand-in for the host class net.minecraft.core.Registry: only what the mod calls.
package net.minecraft.core;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

/** A registry of named values; the stand-in's registries are views of the Forge registries. */
public interface Registry<T> extends Iterable<T> {
    @Nullable ResourceLocation m_7981_(T value);
    @Nullable T m_6246_(@Nullable ResourceKey<T> key);

    /** The view of a Forge registry (stand-in's glue). */
    static <T> Registry<T> of(IForgeRegistry<T> backing) {
        return new Registry<T>() {
            @Override public ResourceLocation m_7981_(T value) { return backing.getKey(value); }
            @Override public T m_6246_(ResourceKey<T> key) { return key == null ? null : backing.getValue(key.m_135782_()); }
            @Override public java.util.Iterator<T> iterator() { return backing.iterator(); }
            @Override public String toString() { return "Registry[" + backing.getRegistryName() + "]"; }
        };
    }
}
