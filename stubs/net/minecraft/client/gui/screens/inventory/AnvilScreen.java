// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.gui.screens.inventory.AnvilScreen: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
public class AnvilScreen extends Screen {
}
