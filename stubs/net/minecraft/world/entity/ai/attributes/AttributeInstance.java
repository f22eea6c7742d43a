// Stand-in for the host class net.minecraft.world.entity.ai.attributes.AttributeInstance: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;

/** One attribute on one entity: base value plus modifiers; value = (base + adds) * (1 + base mults) * each (1 + total mult). */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new HashSet<>();
    private double baseValue;
    private final Runnable onDirty;

    public AttributeInstance(Attribute attribute, Runnable onDirty) { this(attribute, attribute.m_22082_(), onDirty); }
    public AttributeInstance(Attribute attribute, double baseValue, Runnable onDirty) {
        this.attribute = attribute; this.onDirty = onDirty; this.baseValue = baseValue;
    }

    public double m_22115_() { return baseValue; }
    public void m_22100_(double value) { if (value != baseValue) { baseValue = value; changed(); } }
    public Set<AttributeModifier> m_22122_() { return Set.copyOf(modifiers.values()); }
    public Collection<AttributeModifier> m_22104_(AttributeModifier.Operation op) {
        return modifiers.values().stream().filter(m -> m.m_22217_() == op).toList();
    }
    @Nullable public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }

    public void m_22125_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        changed();
    }
    public void m_22118_(AttributeModifier modifier) { m_22125_(modifier); permanent.add(modifier.m_22209_()); }
    public void m_22130_(AttributeModifier modifier) { m_22120_(modifier.m_22209_()); }
    public void m_22120_(UUID id) { if (modifiers.remove(id) != null) { permanent.remove(id); changed(); } }

    /**
     * Recomputed on every call, whereas the game caches the value until a change marks it dirty.
     */
    public double m_22135_() {
        double value = baseValue;
        for (AttributeModifier m : m_22104_(AttributeModifier.Operation.ADDITION)) value += m.m_22218_();
        double result = value;
        for (AttributeModifier m : m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) result += value * m.m_22218_();
        for (AttributeModifier m : m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) result *= 1.0D + m.m_22218_();
        return attribute.m_6740_(result);
    }

    private void changed() { if (onDirty != null) onDirty.run(); }
    @Override public String toString() { return attribute + "=" + m_22135_(); }
}
