// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.gui.screens.Screen: only what the mod calls.
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
