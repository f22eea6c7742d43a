// Stand-in for the host record net.minecraftforge.client.gui.overlay.NamedGuiOverlay: a HUD layer with its id.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {
}
