/*
 * Adjusts the pose stack around rendering of any player wearing the orryx living armor. `pre`
 * calls `m_85836_`, then `m_85841_` with 0.94 on all three axes, then `m_85837_` with 0.06 on the
 * second axis. `post` calls `m_85849_` under the same `active` check.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class OrryxClientEvents {
    private OrryxClientEvents() {}

    /**
     * The local player is judged from its own `SymbioteClientState`, and every other player from
     * `SymbioteRenderClientCache` by UUID; both must report living armor active with variant
     * "orryx".
     */
    private static boolean active(Player p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(p.m_20148_())) {
            return SymbioteClientState.isLivingArmorActive() && "orryx".equals(SymbioteClientState.getVariantId());
        }
        return SymbioteRenderClientCache.isLivingArmorActive(p.m_20148_())
                && "orryx".equals(SymbioteRenderClientCache.getVariantId(p.m_20148_()));
    }

    /**
     * LOWEST priority runs this after the other handlers, so a cancellation by any of them is
     * already visible in `isCanceled`.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pre(RenderPlayerEvent.Pre e) {
        if (e.isCanceled()) return;
        if (!active(e.getEntity())) return;

        e.getPoseStack().m_85836_();
        e.getPoseStack().m_85841_(0.94f, 0.94f, 0.94f);
        e.getPoseStack().m_85837_(0.0, 0.06, 0.0);
    }

    @SubscribeEvent
    public static void post(RenderPlayerEvent.Post e) {
        if (!active(e.getEntity())) return;
        e.getPoseStack().m_85849_();
    }
}
