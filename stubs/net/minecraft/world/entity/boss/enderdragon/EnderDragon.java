// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.boss.enderdragon.EnderDragon: only what the mod calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Mob;
public class EnderDragon extends Mob {
}
