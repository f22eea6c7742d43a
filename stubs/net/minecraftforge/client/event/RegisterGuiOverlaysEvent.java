// Stand-in for the host class net.minecraftforge.client.event.RegisterGuiOverlaysEvent: places mod HUD layers among the vanilla ones.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final String namespace;
    private final List<NamedGuiOverlay> ordered;

    /** ordered holds the layers bottom to top (vanilla ones first); new ids take the registering mod's namespace. */
    public RegisterGuiOverlaysEvent(String namespace, List<NamedGuiOverlay> ordered) {
        this.namespace = namespace; this.ordered = ordered;
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(namespace, id);
        for (NamedGuiOverlay o : ordered) {
            if (o.id().equals(key)) throw new IllegalStateException("Overlay " + key + " registered twice");
        }
        int at = ordered.size();
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).id().equals(other)) at = i + 1;
        }
        ordered.add(at, new NamedGuiOverlay(key, overlay));
    }
}
