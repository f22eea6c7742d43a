// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.entity.EntityRenderer: only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
public abstract class EntityRenderer<T extends Entity> {
}
