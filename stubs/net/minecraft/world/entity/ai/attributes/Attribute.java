// Stand-in for the host class net.minecraft.world.entity.ai.attributes.Attribute: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

/** A named number an entity carries (health, speed ...), with its default and allowed range. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue, min, max;
    private boolean syncable;

    public Attribute() { this("attribute.unnamed", 0.0D, -Double.MAX_VALUE, Double.MAX_VALUE); }
    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId; this.defaultValue = defaultValue; this.min = min; this.max = max;
    }
    public double m_22082_() { return defaultValue; }
    public double m_6740_(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); }
    @Override public String toString() { return descriptionId; }
}
