// Stand-in for the host class net.minecraft.tags.TagKey: only what the mod calls.
package net.minecraft.tags;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A named tag of a registry; the stand-in keeps each tag's members here (values or their keys, filled by bind). */
public final class TagKey<T> {
    /**
     * The game's TagKey keeps no members and lacks bind, contains and members.
     */
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();
    public final ResourceKey<? extends Registry<T>> registry;
    public final ResourceLocation location;
    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { this.registry = registry; this.location = location; }
    /**
     * A new key each call, where the game interns keys.
     */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { return new TagKey<>(registry, location); }
    public TagKey<T> bind(Object... values) { Set<Object> s = MEMBERS.computeIfAbsent(this, k -> ConcurrentHashMap.newKeySet()); Collections.addAll(s, values); return this; }
    public boolean contains(Object value) { Set<Object> s = MEMBERS.get(this); return s != null && s.contains(value); }
    public Set<Object> members() { Set<Object> s = MEMBERS.get(this); return s == null ? Set.of() : new HashSet<>(s); }
    @Override public boolean equals(Object o) { return o instanceof TagKey<?> t && t.registry.equals(registry) && t.location.equals(location); }
    @Override public int hashCode() { return Objects.hash(registry, location); }
    @Override public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
