// Stand-in for the host class net.minecraft.stats.Stat: only what the mod calls.
package net.minecraft.stats;

/** One statistic: a type and the thing it counts (e.g. uses of an item). */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;
    Stat(StatType<T> type, T value) { this.type = type; this.value = value; }
    @Override public boolean equals(Object o) { return o instanceof Stat<?> s && s.type == type && s.value.equals(value); }
    @Override public int hashCode() { return 31 * type.hashCode() + value.hashCode(); }
    @Override public String toString() { return type + ":" + value; }
}
