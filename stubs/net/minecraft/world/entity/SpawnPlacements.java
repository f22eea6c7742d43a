// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.SpawnPlacements: only what the mod calls.
package net.minecraft.world.entity;

public class SpawnPlacements {
    public enum Type { ;
    }
}
