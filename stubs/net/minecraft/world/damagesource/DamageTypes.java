// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.damagesource.DamageTypes: only what the mod calls.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
