// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.gui.overlay.ForgeGui: only what the mod calls.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
