// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.player.AbstractClientPlayer: only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it; the stand-in has no skin downloads, so every player wears the default skin. */
public abstract class AbstractClientPlayer extends Player {
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

    public ResourceLocation m_108560_() { return DEFAULT_SKIN; }
}
