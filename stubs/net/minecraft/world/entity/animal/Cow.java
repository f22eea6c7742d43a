// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.animal.Cow: only what the mod calls.
package net.minecraft.world.entity.animal;

public class Cow extends Animal {
}
