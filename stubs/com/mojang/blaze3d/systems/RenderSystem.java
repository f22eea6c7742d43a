// Stand-in for the host (Minecraft/Forge) class com.mojang.blaze3d.systems.RenderSystem: only what the mod calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** Render state switches; nothing is drawn, the state is only kept. */
public class RenderSystem {
    private static boolean blend, depthTest = true, depthMask = true, cull = true;
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] FOG_COLOR = {0.0F, 0.0F, 0.0F, 1.0F};
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static Supplier<ShaderInstance> shader;

    private RenderSystem() {}

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    /**
     * Does nothing and keeps no blend function, whereas the real call sets source-alpha,
     * one-minus-source-alpha blending.
     */
    public static void defaultBlendFunc() { }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void depthMask(boolean write) { depthMask = write; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }

    public static void setShaderFogColor(float r, float g, float b) { FOG_COLOR[0] = r; FOG_COLOR[1] = g; FOG_COLOR[2] = b; }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) SHADER_TEXTURES[unit] = texture;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier; }

}
