// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.item.FallingBlockEntity: only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
public class FallingBlockEntity extends Entity {
}
