// Stand-in for the host class net.minecraft.world.MenuProvider: only what the mod calls.
package net.minecraft.world;

public interface MenuProvider {
}
