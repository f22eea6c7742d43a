// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.gui.overlay.VanillaGuiOverlay: only what the mod calls.
package net.minecraftforge.client.gui.overlay;

public enum VanillaGuiOverlay { ;
}
