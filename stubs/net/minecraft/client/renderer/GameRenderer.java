// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.GameRenderer: only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** Owns the main camera (kept on the local player) and the active post effect id. */
public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private ResourceLocation postEffect;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public static ShaderInstance m_172811_() { return POSITION_COLOR; }

    public static ShaderInstance m_172817_() { return POSITION_TEX; }

    public Camera m_109153_() {
        if (minecraft.f_91074_ != null) mainCamera.setup(minecraft.f_91074_, minecraft.m_91296_());
        return mainCamera;
    }

    public void m_109128_(ResourceLocation effect) { postEffect = effect; }

    public void m_109086_() { postEffect = null; }
}
