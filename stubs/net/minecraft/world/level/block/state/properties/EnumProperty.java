// Stand-in for the host class net.minecraft.world.level.block.state.properties.EnumProperty: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;
    protected EnumProperty(String name, Class<T> type, List<T> values) { super(name, type); this.values = List.copyOf(values); }
    @SafeVarargs public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, type, values.length == 0 ? List.of(type.getEnumConstants()) : List.of(values));
    }
    @Override public Collection<T> getPossibleValues() { return values; }
    /**
     * Falls back to the lowercased constant name, while the host accepts only StringRepresentable
     * enums.
     */
    @Override public String valueName(T value) { return value instanceof net.minecraft.util.StringRepresentable s ? s.m_7912_() : value.name().toLowerCase(Locale.ROOT); }
}
