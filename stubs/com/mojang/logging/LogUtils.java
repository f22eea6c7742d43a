// Stand-in for the host (Minecraft/Forge) class com.mojang.logging.LogUtils: only what the mod calls.
package com.mojang.logging;

public class LogUtils {
}
