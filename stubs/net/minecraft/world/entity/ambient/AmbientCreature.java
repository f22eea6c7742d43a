// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.ambient.AmbientCreature: only what the mod calls.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.Mob;
public abstract class AmbientCreature extends Mob {
}
