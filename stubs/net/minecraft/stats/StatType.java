// Stand-in for the host class net.minecraft.stats.StatType: only what the mod calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A family of statistics, one per counted thing. */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();
    public StatType(String name) { this.name = name; }
    public Stat<T> m_12902_(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v)); }
    @Override public String toString() { return name; }
}
