/*
 * Assigns RenderType.m_110466_() to the two Biohazard water fluids and four ExpansionContent
 * blocks during client setup.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.BiohazardWaterContent;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BiohazardWaterClient {
    private BiohazardWaterClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers these registrations to the main thread after the parallel mod setup.
        event.enqueueWork(() -> {
            // The casts choose the Fluid or Block overload of setRenderLayer. The source and
            // flowing fluids each need their own entry.
            ItemBlockRenderTypes.setRenderLayer((Fluid) BiohazardWaterContent.GREEN_WATER.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer((Fluid) BiohazardWaterContent.FLOWING_GREEN_WATER.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer((Block) ExpansionContent.GLASS_CONTAINMENT_CENTER.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer((Block) ExpansionContent.GLASS_TRANSFER_TUNNEL.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer((Block) ExpansionContent.INCUBATION_TANK.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer((Block) ExpansionContent.DNA_SEQUENCER.get(), RenderType.m_110466_());
        });
    }
}
