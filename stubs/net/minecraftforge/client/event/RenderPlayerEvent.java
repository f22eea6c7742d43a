// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.client.event.RenderPlayerEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.event.entity.player.PlayerEvent;
public abstract class RenderPlayerEvent extends PlayerEvent {
    public static class Post extends RenderPlayerEvent {
    }
    public static class Pre extends RenderPlayerEvent {
    }
}
