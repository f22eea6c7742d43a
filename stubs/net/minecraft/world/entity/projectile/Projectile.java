// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.projectile.Projectile: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
public abstract class Projectile extends Entity {
}
