/*
 * Says whether a player shows the Agent transformation, for the render events that hide the
 * vanilla body and for the first-person and tendril renderers. Like the other living-armor
 * layers, the local player's own state (living armor on with variant agent) is pushed into
 * AgentTransformationClientCache on every call; other players rely on what the cache already holds. An invisible
 * player counts only while TransformationHostRenderOverride hides it temporarily.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

public final class AgentLivingArmorRenderLayer {
    private AgentLivingArmorRenderLayer() {
    }

    public static boolean isAgentTransformation(AbstractClientPlayer player) {
        if (player == null || (player.m_20145_() && !TransformationHostRenderOverride.isTemporarilyHidden(player))) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean target = SymbioteClientState.isLivingArmorActive()
                    && "agent".equals(SymbioteClientState.getVariantId());
            AgentTransformationClientCache.setArmor(player.m_20148_(), target);
        }
        // Stays true through the reverse transition until the reveal falls to 0.3%.
        return AgentTransformationClientCache.progress(player.m_20148_()) > 0.003F;
    }
}
