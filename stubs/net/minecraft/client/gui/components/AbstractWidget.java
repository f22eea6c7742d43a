// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.gui.components.AbstractWidget: only what the mod calls.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {
}
