// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.player.LocalPlayer: only what the mod calls.
package net.minecraft.client.player;

/** The player this client controls. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input();
}
