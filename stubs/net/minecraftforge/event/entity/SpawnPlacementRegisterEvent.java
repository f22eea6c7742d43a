// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.SpawnPlacementRegisterEvent: only what the mod calls.
package net.minecraftforge.event.entity;

import net.minecraftforge.eventbus.api.Event;
public class SpawnPlacementRegisterEvent extends Event {
    public enum Operation { ;
    }
}
