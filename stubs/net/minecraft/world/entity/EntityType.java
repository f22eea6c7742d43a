// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.EntityType: only what the mod calls.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
    public static class Builder<T extends Entity> {
    }
}
