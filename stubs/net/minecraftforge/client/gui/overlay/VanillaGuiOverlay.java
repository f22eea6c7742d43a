// Stand-in for the host enum net.minecraftforge.client.gui.overlay.VanillaGuiOverlay: the vanilla HUD layers, bottom to top.
package net.minecraftforge.client.gui.overlay;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    VIGNETTE, PORTAL, HOTBAR, PLAYER_HEALTH;

    private final ResourceLocation id = new ResourceLocation("minecraft", name().toLowerCase(Locale.ROOT));
    // The vanilla layers draw nothing in the stand-in.
    private final NamedGuiOverlay type = new NamedGuiOverlay(id, (gui, graphics, partialTick, width, height) -> { });

    public ResourceLocation id() { return id; }

    public NamedGuiOverlay type() { return type; }
}
