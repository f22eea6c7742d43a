// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.event.entity.ProjectileImpactEvent: only what the mod calls.
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent extends EntityEvent {
}
