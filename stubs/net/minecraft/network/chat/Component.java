// Stand-in for the host class net.minecraft.network.chat.Component: only what the mod calls.
package net.minecraft.network.chat;

/** Chat text: literal text or a translation key (looked up in the en_us lang files on the classpath). */
public interface Component {
    /** The plain text. */
    String getString();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text == null ? "null" : text, false); }
    static MutableComponent m_237115_(String key) { return new MutableComponent(key, true); }
}
