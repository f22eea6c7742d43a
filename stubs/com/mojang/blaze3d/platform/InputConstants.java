// Stand-in for the host (Minecraft/Forge) class com.mojang.blaze3d.platform.InputConstants: only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.Objects;

public class InputConstants {
    public static final Key f_84822_ = new Key(Type.KEYSYM, -1);

    private InputConstants() {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key m_84895_(int value) { return value == -1 && this == KEYSYM ? f_84822_ : new Key(this, value); }
    }

    /** One key or mouse button: its kind and GLFW code (-1 when unbound). */
    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) { this.type = type; this.value = value; }

        public Type m_84868_() { return type; }

        public int m_84873_() { return value; }

        @Override public boolean equals(Object o) { return o instanceof Key k && k.type == type && k.value == value; }

        @Override public int hashCode() { return Objects.hash(type, value); }

        @Override public String toString() { return type + ":" + value; }
    }
}
