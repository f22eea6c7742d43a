/*
 * While the local player passes the check against ModEffects.IVY_VIRUS and an options flag is
 * unset, draws a row of heart characters in one fixed color over the vanilla health overlay, one
 * per two units of the player's m_21223_ value, rounded up and capped at 10.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class IvyVirusHud {
    private IvyVirusHud() {}

    @SubscribeEvent
    @SuppressWarnings("null")
    public static void render(RenderGuiOverlayEvent.Post event) {
        // Runs only after the vanilla player health overlay, so these hearts are drawn on top of
        // it.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.PLAYER_HEALTH.id())) return;
        Minecraft mc = Minecraft.m_91087_();
        Player p = mc.f_91074_;
        if (p == null || !p.m_21023_(ModEffects.IVY_VIRUS.get()) || mc.f_91066_.f_92062_) return;
        // Example: a value of 7 gives ceil(3.5) = 4 hearts; the clamp keeps the count between 0
        // and 10.
        int hearts = Math.max(0, Math.min(10, (int)Math.ceil(p.m_21223_() / 2.0f)));
        // Starts 91 px left of screen center and 39 px above the bottom; each heart is placed 8 px
        // right of the one before.
        int left = event.getWindow().m_85445_() / 2 - 91;
        int y = event.getWindow().m_85446_() - 39;
        for (int i = 0; i < hearts; i++) event.getGuiGraphics().m_280056_(mc.f_91062_, "\u2665", left + i * 8, y, 0xFF145E2A, false);
    }
}
