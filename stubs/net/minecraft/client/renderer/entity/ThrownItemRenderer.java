// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.entity.ThrownItemRenderer: only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T> {
}
