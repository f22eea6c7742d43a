// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.DimensionSpecialEffects: only what the mod calls.
package net.minecraft.client.renderer;

public abstract class DimensionSpecialEffects {
    public enum SkyType { ;
    }
}
