// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.decoration.ArmorStand: only what the mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;
public class ArmorStand extends LivingEntity {
}
