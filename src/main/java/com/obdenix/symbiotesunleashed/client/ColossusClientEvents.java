/*
 * Enlarges how one player is drawn while the client symbiote state reports the colossus variant
 * and a positive colossus state. pre makes pose stack calls sized by that state, and post makes
 * its one matching call under the same checks.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Vanilla model stays in control of animation; Colossus is simply scaled up. */
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class ColossusClientEvents {
    private ColossusClientEvents() {
    }

    /**
     * LOWEST priority means other handlers run first, so a cancel they make is seen by the check
     * below.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pre(RenderPlayerEvent.Pre e) {
        if (e.isCanceled()) {
            return;
        }
        if (!"colossus".equals(SymbioteClientState.getVariantId())
                || e.getEntity() != Minecraft.m_91087_().f_91074_) {
            return;
        }
        int st = SymbioteClientState.getColossusState();
        if (st <= 0) {
            return;
        }
        // State 2 gives 2.50, and any other positive state gives 1.75.
        float scale = st == 2 ? 2.50F : 1.75F;

        e.getPoseStack().m_85836_();
        e.getPoseStack().m_85841_(scale, scale, scale);
        // For scale 2.50 the middle argument is 0.4 - 1 = -0.6; for 1.75 it is about -0.43.
        e.getPoseStack().m_85837_(0.0, (1.0 / scale) - 1.0, 0.0);
    }

    @SubscribeEvent
    public static void post(RenderPlayerEvent.Post e) {
        // These checks repeat those in pre so the pose stack call below pairs with the ones made
        // there.
        if (!"colossus".equals(SymbioteClientState.getVariantId())
                || e.getEntity() != Minecraft.m_91087_().f_91074_) {
            return;
        }
        if (SymbioteClientState.getColossusState() > 0) {
            e.getPoseStack().m_85849_();
        }
    }
}
