// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.OptionInstance: only what the mod calls.
package net.minecraft.client;

/** One game option's current value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) { this.value = initial; }

    public T m_231551_() { return value; }
}
