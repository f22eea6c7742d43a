// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.gui.screens.inventory.AnvilScreen: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AnvilMenu;

public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> {
    public AnvilScreen(AnvilMenu menu, Component title) { super(menu, title); }
}
