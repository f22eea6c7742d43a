// Stand-in for the host class net.minecraftforge.registries.RegistryObject: a handle filled when its registry event runs.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final IForgeRegistry<? super T> lookup;
    private T value;

    RegistryObject(ResourceLocation id) { this(id, null); }

    private RegistryObject(ResourceLocation id, IForgeRegistry<? super T> lookup) { this.id = id; this.lookup = lookup; }

    /** A handle that reads the entry from the registry when asked. */
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation id, IForgeRegistry<T> registry) {
        return new RegistryObject<>(id, registry);
    }

    void fill(T v) { value = v; }

    public ResourceLocation getId() { return id; }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (value == null && lookup != null) value = (T) lookup.getValue(id);
        if (value == null) throw new NullPointerException("Registry object not present: " + id);
        return value;
    }
}
