/*
 * Says whether a player shows the Luxumbra transformation, for the render events that hide the
 * vanilla body and for the first-person and tendril renderers. Like the other living-armor
 * layers, the local player's own state (living armor on with variant luxumbra) is pushed into
 * LuxumbraTransformationClientCache on every call; other players rely on what the cache already holds. An invisible
 * player counts only while TransformationHostRenderOverride hides it temporarily.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

public final class LuxumbraLivingArmorRenderLayer {
    private LuxumbraLivingArmorRenderLayer() {
    }

    public static boolean isLuxumbraTransformation(AbstractClientPlayer player) {
        if (player == null || (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean target = SymbioteClientState.isLivingArmorActive()
                    && "luxumbra".equals(SymbioteClientState.getVariantId());
            LuxumbraTransformationClientCache.setArmor(player.m_20148_(), target);
        }
        // Stays true through the reverse transition until the reveal falls to 0.3%.
        return LuxumbraTransformationClientCache.isVisualPresent(player.m_20148_());
    }
}
