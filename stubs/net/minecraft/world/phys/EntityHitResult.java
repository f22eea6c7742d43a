// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.phys.EntityHitResult: only what the mod calls.
package net.minecraft.world.phys;

public class EntityHitResult extends HitResult {
}
