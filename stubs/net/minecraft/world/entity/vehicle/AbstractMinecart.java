// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.vehicle.AbstractMinecart: only what the mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
public abstract class AbstractMinecart extends Entity {
}
