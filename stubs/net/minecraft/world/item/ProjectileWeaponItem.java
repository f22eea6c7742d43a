// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.ProjectileWeaponItem: only what the mod calls.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
}
