// Stand-in for the host (Minecraft/Forge) class com.mojang.blaze3d.platform.InputConstants: only what the mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { ;
    }
}
