// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.player.PlayerEvent: only what the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraftforge.event.entity.living.LivingEvent;
public abstract class PlayerEvent extends LivingEvent {
    public static class BreakSpeed extends PlayerEvent {
    }
    public static class Clone extends PlayerEvent {
    }
    public static class HarvestCheck extends PlayerEvent {
    }
    public static class ItemCraftedEvent extends PlayerEvent {
    }
    public static class ItemPickupEvent extends PlayerEvent {
    }
    public static class NameFormat extends PlayerEvent {
    }
    public static class PlayerChangedDimensionEvent extends PlayerEvent {
    }
    public static class PlayerLoggedInEvent extends PlayerEvent {
    }
    public static class PlayerLoggedOutEvent extends PlayerEvent {
    }
    public static class PlayerRespawnEvent extends PlayerEvent {
    }
    public static class StartTracking extends PlayerEvent {
    }
}
