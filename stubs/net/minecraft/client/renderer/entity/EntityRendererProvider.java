// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.entity.EntityRendererProvider: only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
public interface EntityRendererProvider<T extends Entity> {
    public static class Context {
    }
}
