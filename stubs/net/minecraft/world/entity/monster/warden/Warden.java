// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.monster.warden.Warden: only what the mod calls.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.monster.Monster;
public class Warden extends Monster {
}
