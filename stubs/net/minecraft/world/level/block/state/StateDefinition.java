// Stand-in for the host class net.minecraft.world.level.block.state.StateDefinition: only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import javax.annotation.Nullable;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties of an owner (a block) and every state made from them; states are shared, so equal states are the same object. */
public class StateDefinition<O, S extends BlockBehaviour.BlockStateBase> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner; this.properties = properties; this.factory = factory;
    }
    @Nullable public Property<?> m_61081_(String name) { return properties.get(name); }
    public List<Property<?>> getProperties() { return new ArrayList<>(properties.values()); }
    /** The state with each property at its first value. */
    public S m_61090_() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) values.put(p, p.getPossibleValues().iterator().next());
        return intern(values);
    }
    /**
     * States are made and cached on first request here, while the host builds every combination
     * when the definition is created.
     */
    public synchronized S intern(Map<Property<?>, Comparable<?>> values) { return states.computeIfAbsent(Map.copyOf(values), v -> factory.apply(owner, v)); }
    @SuppressWarnings("unchecked")
    <T extends Comparable<T>> BlockState with(BlockBehaviour.BlockStateBase state, Property<T> property, T value) {
        Map<Property<?>, Comparable<?>> values = new HashMap<>(state.getValues());
        values.put(property, value);
        return (BlockState) intern(values);
    }

    public static class Builder<O, S extends BlockBehaviour.BlockStateBase> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();
        public Builder(O owner) { this.owner = owner; }
        public Builder<O, S> m_61104_(Property<?>... props) {
            for (Property<?> p : props) {
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has duplicate property " + p.getName());
                properties.put(p.getName(), p);
            }
            return this;
        }
        /**
         * Map.copyOf leaves property order unspecified, whereas the host sorts properties by name;
         * the host's checks on property names and on properties with one value are skipped.
         */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) { return new StateDefinition<>(owner, Map.copyOf(properties), factory); }
    }
}
