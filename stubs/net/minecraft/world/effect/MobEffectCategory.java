// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.effect.MobEffectCategory: only what the mod calls.
package net.minecraft.world.effect;

public enum MobEffectCategory { ;
}
