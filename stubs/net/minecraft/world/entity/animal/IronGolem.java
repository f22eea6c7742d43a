// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.animal.IronGolem: only what the mod calls.
package net.minecraft.world.entity.animal;

public class IronGolem extends AbstractGolem {
}
