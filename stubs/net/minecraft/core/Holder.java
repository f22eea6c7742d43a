// Stand-in for the host class net.minecraft.core.Holder: only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;

/** A value together with the key it is registered under (if any). */
public interface Holder<T> {
    T m_203334_();
    Optional<ResourceKey<T>> m_203543_();
    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(key::equals).orElse(false); }

    /** A holder for a value, keyed or not (stand-in's factory). */
    static <T> Holder<T> of(@Nullable ResourceKey<T> key, T value) {
        return new Holder<T>() {
            @Override public T m_203334_() { return value; }
            @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.ofNullable(key); }
            @Override public boolean equals(Object o) { return o instanceof Holder<?> h && java.util.Objects.equals(h.m_203543_(), m_203543_()) && h.m_203334_() == value; }
            @Override public int hashCode() { return System.identityHashCode(value); }
            @Override public String toString() { return "Holder{" + (key == null ? "" : key.m_135782_() + "=") + value + "}"; }
        };
    }
}
