// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.gui.components.EditBox: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A one-line text field: typed characters append while focused and editable, backspace deletes. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94144_(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }

    public String m_94155_() { return value; }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) value = value.substring(0, length);
    }

    public void m_94186_(boolean editable) { this.editable = editable; }

    public void m_257771_(Component hint) { this.hint = hint; }

    @Override public void m_5716_(double mouseX, double mouseY) { m_93692_(true); }

    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_() || !editable) return false;
        // Only backspace is handled here, always removing the last character, while the game's
        // EditBox edits at its cursor and also handles delete, arrow and clipboard keys.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            return true;
        }
        return false;
    }

    @Override public boolean m_5534_(char c, int modifiers) {
        if (!m_93696_() || !editable || c < ' ' || c == 127 || value.length() >= maxLength) return false;
        value += c;
        return true;
    }
}
