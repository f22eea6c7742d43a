// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.projectile.ProjectileUtil: only what the mod calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
