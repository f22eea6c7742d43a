// Stand-in for the host (Minecraft/Forge) class com.mojang.blaze3d.platform.NativeImage: only what the mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
