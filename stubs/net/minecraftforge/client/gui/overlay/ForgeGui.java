// Stand-in for the host class net.minecraftforge.client.gui.overlay.ForgeGui: the HUD that draws the overlays (draws nothing here).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;

public class ForgeGui {
    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Minecraft getMinecraft() { return minecraft; }
}
