// Stand-in for the host class net.minecraft.world.entity.ai.attributes.AttributeSupplier: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/** The attributes a kind of entity has, with their base values. */
public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    AttributeSupplier(Map<Attribute, Double> values) { this.values = Map.copyOf(values); }

    public boolean m_22258_(Attribute attribute) { return values.containsKey(attribute); }
    public double m_22245_(Attribute attribute) {
        Double v = values.get(attribute);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return v;
    }
    public Map<Attribute, Double> values() { return values; }

    public static Builder m_22244_() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();
        public Builder() {}
        public Builder m_22266_(Attribute attribute) { values.put(attribute, attribute.m_22082_()); return this; }
        public Builder m_22268_(Attribute attribute, double value) { values.put(attribute, value); return this; }
        /**
         * The game freezes the builder on build and throws if it is changed afterwards; this stub
         * lets it be reused.
         */
        public AttributeSupplier m_22265_() { return new AttributeSupplier(values); }
    }
}
