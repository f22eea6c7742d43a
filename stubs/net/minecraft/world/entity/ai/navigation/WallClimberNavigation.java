// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.ai.navigation.WallClimberNavigation: only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

public class WallClimberNavigation extends PathNavigation {
}
