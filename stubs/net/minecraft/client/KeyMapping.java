// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.KeyMapping: only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

/** A named key binding with pressed state and a count of clicks not yet consumed. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, KeyMapping> BY_KEY = new HashMap<>();

    private final String name;
    private final String category;
    private final KeyConflictContext context;
    private KeyModifier modifier;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.context = context;
        this.key = type.m_84895_(code);
        this.category = category;
        ALL.put(name, this);
        BY_KEY.put(key, this);
    }

    /** Pressing counts one click; releasing only clears the down state. */
    public void m_7249_(boolean pressed) {
        // Here pressing counts a click, while vanilla's setDown only sets the down flag and clicks
        // are counted by the static click method.
        if (pressed && !down) clickCount++;
        down = pressed;
    }

    public boolean m_90857_() { return down; }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90832_(int keysym, int scancode) {
        if (key.equals(InputConstants.f_84822_)) return false;
        return key.m_84868_() == InputConstants.Type.KEYSYM ? key.m_84873_() == keysym
                : key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scancode;
    }

    public boolean m_90830_(int button) { return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button; }

    public String m_90860_() { return name; }

    public String m_90858_() { return category; }

    public InputConstants.Key getKey() { return key; }

    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        // Forge also moves the mapping in its key lookup here, but this stub leaves BY_KEY stale
        // until m_90854_ runs.
        this.modifier = modifier;
        this.key = key;
    }

    /** Rebuilds the key-to-mapping lookup after bindings changed. */
    public static void m_90854_() {
        BY_KEY.clear();
        for (KeyMapping mapping : ALL.values()) BY_KEY.put(mapping.key, mapping);
    }
}
