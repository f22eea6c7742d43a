// Stand-in for the host (Minecraft/Forge) class com.mojang.blaze3d.platform.Window: only what the mod calls.
package com.mojang.blaze3d.platform;

/** The game window: a fixed 854x480 framebuffer at GUI scale 2 (nothing is opened). */
public class Window {
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    public int m_85445_() { return (int) Math.ceil(width / (double) guiScale); }

    public int m_85446_() { return (int) Math.ceil(height / (double) guiScale); }
}
