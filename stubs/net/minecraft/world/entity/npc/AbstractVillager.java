// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.npc.AbstractVillager: only what the mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
public abstract class AbstractVillager extends AgeableMob {
}
