/*
 * Listens on the Forge bus for living-entity pre-render events and enlarges only the sheep that
 * JamarkusSheepEvents identifies.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.JamarkusSheepEvents;

import net.minecraft.world.entity.animal.Sheep;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only: renders Jamarkus sheep three times larger.
 */
@SuppressWarnings("null")
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JamarkusSheepClientEvents {
    private JamarkusSheepClientEvents() {}

    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        // Any entity that is not a sheep returns at once, so most renders cost only the instanceof
        // check.
        if (!(event.getEntity() instanceof Sheep sheep)) return;
        if (!JamarkusSheepEvents.isJamarkus(sheep)) return;
        // The scale is applied to the event's pose stack before the entity is drawn, enlarging it
        // by 3 on every axis.
        event.getPoseStack().m_85841_(3.0F, 3.0F, 3.0F);
    }
}
