// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.npc.Villager: only what the mod calls.
package net.minecraft.world.entity.npc;

public class Villager extends AbstractVillager {
}
