// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.boss.wither.WitherBoss: only what the mod calls.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.monster.Monster;
public class WitherBoss extends Monster {
}
