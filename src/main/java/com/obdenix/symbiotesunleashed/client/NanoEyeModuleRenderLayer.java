/*
 * Adds an extra layer to every player skin renderer when the client sets up renderers, and draws
 * the eye attachment each frame only in a narrow state. The player must pass the
 * TransformationHostRenderOverride check and wear the hunter chestplate. Their controller stack
 * must carry the eye module and be neither active, deploying nor retracting. The reveal fraction
 * becomes a whole percent that picks the overlay stage. The head pose is applied around the draw
 * and then restored.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the Nano-Eye attachment on the player's head while the hunter controller is idle
 * and the eye is at least partly revealed.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NanoEyeModuleRenderLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private NanoEyeModuleRenderLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Every skin name the event offers gets its own layer instance; a skin with no renderer is
        // skipped instead of failing.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new NanoEyeModuleRenderLayer(renderer));
            }
        }
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // The cheap player checks run first, so the controller stack is only read for players who
        // can show the attachment at all.
        if (player == null || !TransformationHostRenderOverride.canRenderSymbioteLayer(player)
                || !SymbioteHunterContent.hasHunterChestplate(player)) {
            return;
        }
        ItemStack module = SymbioteHunterContent.getControllerStack(player);
        if (!SymbioteHunterContent.hasEyeModule(module)
                || SymbioteHunterContent.isStackActive(module)
                || SymbioteHunterContent.isStackDeploying(module)
                || SymbioteHunterContent.isStackRetracting(module)) {
            return;
        }

        // Passing the world time together with partialTick lets eyeReveal give a value between
        // ticks, so the reveal animates smoothly rather than in whole-tick steps.
        long gameTime = player.m_9236_().m_46467_();
        float reveal = SymbioteHunterContent.eyeReveal(module, gameTime, partialTick);
        // Reveal progress as a 0..100 stage for the overlay model.
        int percent = Mth.m_14045_(Math.round(reveal * 100.0F), 0, 100);
        // A tiny reveal such as 0.004 rounds to 0, so nothing is drawn until the stage reaches at
        // least 1.
        if (percent <= 0) {
            return;
        }

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // The snapshot changes the shared model. Restoring it in the finally block means later
        // layers see the original pose even if the draw throws.
        LivingArmorHeadPose.Snapshot pose =
                LivingArmorHeadPose.apply(model, player, partialTick);
        try {
            NanoSuitBlockbenchOverlayModel.renderEyeAttachment(
                    poseStack, buffer, packedLight, model, percent);
        } finally {
            pose.restore();
        }
    }
}
