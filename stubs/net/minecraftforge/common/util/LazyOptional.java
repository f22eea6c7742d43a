// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.common.util.LazyOptional: only what the mod calls.
package net.minecraftforge.common.util;

public class LazyOptional<T> {
}
