// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.player.Input: only what the mod calls.
package net.minecraft.client.player;

/** The local player's movement input for this tick. */
public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean f_108572_;
    public boolean f_108573_;
}
