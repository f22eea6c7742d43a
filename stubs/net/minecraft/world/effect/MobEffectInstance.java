// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.effect.MobEffectInstance: only what the mod calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
