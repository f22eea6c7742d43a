// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.phys.AABB: only what the mod calls.
package net.minecraft.world.phys;

public class AABB {
}
