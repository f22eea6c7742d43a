// Stand-in for the host class net.minecraft.world.level.block.state.properties.Property: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/** A named block-state property with a fixed set of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    protected Property(String name, Class<T> type) { this.name = name; this.type = type; }
    public String getName() { return name; }
    public Class<T> getValueClass() { return type; }
    public abstract Collection<T> getPossibleValues();
    /** The serialized name of a value. */
    public abstract String valueName(T value);
    public Optional<T> m_6215_(String text) { for (T v : getPossibleValues()) if (valueName(v).equals(text)) return Optional.of(v); return Optional.empty(); }
    @Override public String toString() { return "Property{" + name + "=" + getPossibleValues() + "}"; }
}
