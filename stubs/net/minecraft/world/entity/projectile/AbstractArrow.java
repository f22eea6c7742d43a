// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.projectile.AbstractArrow: only what the mod calls.
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow extends Projectile {
}
