// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.ExperienceOrb: only what the mod calls.
package net.minecraft.world.entity;

public class ExperienceOrb extends Entity {
}
