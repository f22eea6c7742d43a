// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.Entity: only what the mod calls.
package net.minecraft.world.entity;

public abstract class Entity {
    public enum RemovalReason { ;
    }
}
