/*
 * Adds a layer to every player skin renderer that draws living armour for players whose variant
 * resolves to a registered addon species. The local player's variant comes from
 * SymbioteClientState and everyone else's from SymbioteRenderClientCache; each check also writes
 * the local player's armour flag into AddonTransformationClientCache. Each frame
 * TransformationModelHandoff turns the cached reveal value into a shell progress and alpha for two
 * staged mask passes over the vanilla model. It also gives a separate progress for the Blockbench
 * model, which is drawn after the masks.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.api.AddonLivingArmorVisualRegistry;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Living-armour layer for addon symbiote species.
 *
 * <p>Draws the species' staged pixel masks (stages 0 to 100) over the host
 * player model, then the species' Blockbench model as the transformation
 * progresses.</p>
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed",
        value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AddonLivingArmorRenderLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private AddonLivingArmorRenderLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Adding the layer to each skin renderer covers every player model type; a skin without a
        // renderer is skipped.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new AddonLivingArmorRenderLayer(renderer));
            }
        }
        AddonSymbioteClientLayers.registerAll(event);
    }

    /**
     * Returns null for a null player; otherwise whatever AddonSymbioteRegistry.find gives for the
     * resolved variant ID.
     */
    public static AddonSymbioteDefinition species(AbstractClientPlayer player) {
        if (player == null) return null;
        Minecraft mc = Minecraft.m_91087_();
        // The local player is matched by UUID, so its own synced state is used instead of the
        // per-player cache that serves other players.
        String id = mc.f_91074_ != null
                && mc.f_91074_.m_20148_().equals(player.m_20148_())
                ? SymbioteClientState.getVariantId()
                : SymbioteRenderClientCache.getVariantId(player.m_20148_());
        return AddonSymbioteRegistry.find(id);
    }

    /**
     * For the local player this writes the current armour flag into the cache before reading
     * visual presence back; remote players rely only on what the cache already holds for their
     * UUID.
     */
    public static boolean isAddonTransformation(AbstractClientPlayer player) {
        AddonSymbioteDefinition def = species(player);
        Minecraft mc = Minecraft.m_91087_();
        boolean local = mc.f_91074_ != null
                && mc.f_91074_.m_20148_().equals(player.m_20148_());
        if (def == null) {
            // Writing false here keeps a true from an earlier addon species from staying in the
            // cache once the local species is no longer an addon.
            if (local) AddonTransformationClientCache.setArmor(player.m_20148_(), false);
            return false;
        }
        if (local) {
            AddonTransformationClientCache.setArmor(
                    player.m_20148_(), SymbioteClientState.isLivingArmorActive());
        }
        return AddonTransformationClientCache
                .isArmorVisualPresent(player.m_20148_());
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                        AbstractClientPlayer player, float limbSwing,
                        float limbSwingAmount, float partialTick,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        AddonSymbioteDefinition def = species(player);
        // Any failed check returns before the head pose is touched or anything is drawn.
        if (def == null || !TransformationHostRenderOverride
                .canRenderSymbioteLayer(player)
                || !isAddonTransformation(player)) {
            return;
        }
        AddonTransformationClientCache.RenderState state =
                AddonTransformationClientCache.renderState(player.m_20148_());
        float shellProgress =
                TransformationModelHandoff.playerShellProgress(state.reveal());
        float shellAlpha =
                TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelProgress =
                TransformationModelHandoff.modelProgress(state.reveal());
        AddonLivingArmorVisualRegistry.Visuals visual =
                AddonLivingArmorVisualRegistry.find(def.id());
        // restore runs in finally, so the head changes made by apply never outlive the mask
        // passes, even if drawing throws.
        LivingArmorHeadPose.Snapshot head =
                LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            if (visual != null) {
                // Cover and overlay are scaled 1.006 and 1.012, so each shell sits just outside
                // the skin and outside the one before it.
                renderPixelMask(pose, buffers, light, visual.hostCoverStages(),
                        shellProgress, shellAlpha, 1.006F);
                renderPixelMask(pose, buffers, light, visual.hostOverlayStages(),
                        shellProgress, shellAlpha, 1.012F);
            }
        } finally {
            head.restore();
        }
        // The model is drawn after the head is restored and only once modelProgress passes a small
        // epsilon; a null visual passes null model stages.
        if (modelProgress > 0.0001F) {
            HybridBlockbenchModel.renderExternal(def.model(), def.texture(),
                    visual == null ? null : visual.modelStages(), def.animation(),
                    pose, buffers, light, player, partialTick, limbSwingAmount,
                    netHeadYaw, headPitch, modelProgress,
                    state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    /**
     * Picks one of 101 stage textures by rounding progress to a percent: progress 0.374 gives
     * round(37.4) = 37 and <folder>/stage_037.png in the folder's namespace, and the clamp keeps
     * progress above 1 at stage_100.
     */
    private void renderPixelMask(PoseStack pose, MultiBufferSource buffers,
                                 int light, ResourceLocation folder,
                                 float progress, float alpha, float scale) {
        if (folder == null || progress <= 0.0001F || alpha <= 0.0001F) return;
        int stage = Mth.m_14045_(Math.round(progress * 100.0F), 0, 100);
        ResourceLocation texture = new ResourceLocation(folder.m_135827_(),
                folder.m_135815_() + String.format("/stage_%03d.png", stage));
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        // The twelve part visibility flags are saved so the outer finally can put the shared model
        // back exactly as the renderer left it.
        boolean[] prior = {
            model.f_102808_.f_104207_, model.f_102809_.f_104207_,
            model.f_102810_.f_104207_, model.f_103378_.f_104207_,
            model.f_102811_.f_104207_, model.f_103375_.f_104207_,
            model.f_102812_.f_104207_, model.f_103374_.f_104207_,
            model.f_102813_.f_104207_, model.f_103377_.f_104207_,
            model.f_102814_.f_104207_, model.f_103376_.f_104207_
        };
        try {
            // Draw only the base cubes; the outer accessory layers stay hidden.
            model.f_102808_.f_104207_ = true;
            model.f_102810_.f_104207_ = true;
            model.f_102812_.f_104207_ = true;
            model.f_102811_.f_104207_ = true;
            model.f_102814_.f_104207_ = true;
            model.f_102813_.f_104207_ = true;
            model.f_102809_.f_104207_ = false;
            model.f_103378_.f_104207_ = false;
            model.f_103374_.f_104207_ = false;
            model.f_103375_.f_104207_ = false;
            model.f_103376_.f_104207_ = false;
            model.f_103377_.f_104207_ = false;
            // Push and pop bracket the scale so it cannot leak into later layers.
            pose.m_85836_();
            try {
                pose.m_85841_(scale, scale, scale);
                VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(texture));
                // The colour is white, so the shell alpha is the only tint applied to the mask
                // texture.
                model.m_7695_(pose, out, light,
                        OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
            } finally {
                pose.m_85849_();
            }
        } finally {
            model.f_102808_.f_104207_ = prior[0];
            model.f_102809_.f_104207_ = prior[1];
            model.f_102810_.f_104207_ = prior[2];
            model.f_103378_.f_104207_ = prior[3];
            model.f_102811_.f_104207_ = prior[4];
            model.f_103375_.f_104207_ = prior[5];
            model.f_102812_.f_104207_ = prior[6];
            model.f_103374_.f_104207_ = prior[7];
            model.f_102813_.f_104207_ = prior[8];
            model.f_103377_.f_104207_ = prior[9];
            model.f_102814_.f_104207_ = prior[10];
            model.f_103376_.f_104207_ = prior[11];
        }
    }
}
