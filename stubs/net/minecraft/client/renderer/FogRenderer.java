// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.FogRenderer: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

/** Holds the level fog colour and hands it to the render state. */
public class FogRenderer {
    private static float fogRed, fogGreen, fogBlue;

    private FogRenderer() {}

    public static void m_109017_() { RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue); }
}
