/*
 * Adds a per-player render layer that draws the Nyctus living armor in three passes: a host cover
 * texture, a player overlay texture and a Blockbench model. On each call, m_6494_ first asks
 * isNyctusTransformation, which for the local player also writes the current SymbioteClientState
 * into NyctusTransformationClientCache. It then reads that cache's reveal and forced animation.
 * The reveal goes through TransformationModelHandoff to get separate values for the texture
 * passes, their alpha and the model. Both texture passes force the twelve host model parts visible
 * and afterwards put each part's captured flag back, so later layers see the model as it was.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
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

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NyctusLivingArmorRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Indexed by stage number 0 to 100, hence 101 slots; both arrays are filled once here, so no
     * paths are formatted while rendering.
     */
    private static final ResourceLocation[] HOST_COVER_STAGES = new ResourceLocation[101];

    private static final ResourceLocation[] PLAYER_OVERLAY_STAGES = new ResourceLocation[101];
    static {
        // The %03d pattern zero-pads the stage, so stage 7 becomes stage_007.png in each folder.
        for (int i = 0; i <= 100; i++) {
            HOST_COVER_STAGES[i] = new ResourceLocation(
                    "symbiotesunleashed",
                    String.format("textures/entity/predator_host_cover_transform/stage_%03d.png", i)
            );
            PLAYER_OVERLAY_STAGES[i] = new ResourceLocation(
                    "symbiotesunleashed",
                    String.format("textures/entity/predator_player_overlay_transform/stage_%03d.png", i)
            );
        }
    }

    private NyctusLivingArmorRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Each player renderer that the event reports for a skin name gets its own instance of this
     * layer; a skin name with no renderer is skipped.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (String skinName : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skinName);
            if (renderer != null) {
                renderer.m_115326_(new NyctusLivingArmorRenderLayer(renderer));
            }
        }
    }

    /**
     * Returns the cache's visual-present flag, so the layer keeps drawing while the armor is still
     * shrinking after being switched off.
     */
    public static boolean isNyctusTransformation(AbstractClientPlayer player) {
        if (player == null) {
            return false;
        }
        // A player for whom m_20145_ is true is rejected unless TransformationHostRenderOverride
        // marks it as only temporarily hidden.
        if (player.m_20145_()
                && !TransformationHostRenderOverride.isTemporarilyHidden(player)) {
            return false;
        }

        boolean armor = NyctusTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        Minecraft minecraft = Minecraft.m_91087_();
        // For the local player the cache is driven from SymbioteClientState on every call and then
        // read again; the flag is true only with living armor active and variant id nyctus. Any
        // other player is judged only by what was last written to the cache.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            boolean local = SymbioteClientState.isLivingArmorActive()
                    && "nyctus".equals(SymbioteClientState.getVariantId());
            NyctusTransformationClientCache.setArmor(player.m_20148_(), local);
            armor = NyctusTransformationClientCache.isArmorVisualPresent(player.m_20148_());
        }
        return armor;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Both gates must pass before anything is drawn. One cached reveal value then feeds three
        // TransformationModelHandoff curves: shell progress and alpha for the two textures, and
        // progress for the Blockbench model.
        if (!TransformationHostRenderOverride.canRenderSymbioteLayer(player)) {
            return;
        }
        if (!isNyctusTransformation(player)) {
            return;
        }

        NyctusTransformationClientCache.RenderState state = NyctusTransformationClientCache.renderState(player.m_20148_());
        float hostCoverReveal = TransformationModelHandoff.playerShellProgress(state.reveal());
        float alpha = TransformationModelHandoff.playerShellAlpha(state.reveal());
        float modelReveal = TransformationModelHandoff.modelProgress(state.reveal());

        // The head pose snapshot covers only the two texture passes; restore() sits in finally, so
        // it still runs if either draw throws.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(this.m_117386_(), player, partialTick);
        try {
            renderHostCover(poseStack, buffers, packedLight, hostCoverReveal, alpha);
            renderNyctusPlayerOverlay(poseStack, buffers, packedLight, hostCoverReveal, alpha);
        } finally {
            headPose.restore();
        }

        // The model pass is skipped while its progress is effectively zero. It gets the cache's
        // forced animation name and time, so the clip stays in step with the reveal.
        if (modelReveal > 0.0001F) {
            NyctusBlockbenchModel.render(poseStack, buffers, packedLight, player, partialTick,
                    limbSwingAmount, netHeadYaw, headPitch, modelReveal, state.forcedAnimation(), state.forcedAnimationTime());
        }
    }

    /**
     * Picks stage round(reveal × 100): for example, reveal 0.437 gives 44 and stage_044.png.
     * Reveal and alpha are clamped to 0..1 first, and if either is at or below 0.0001 nothing is
     * drawn.
     */
    private void renderNyctusPlayerOverlay(PoseStack poseStack, MultiBufferSource buffers, int packedLight, float reveal, float alpha) {
        reveal = Mth.m_14036_(reveal, 0.0F, 1.0F);
        alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);
        if (reveal <= 0.0001F || alpha <= 0.0001F) {
            return;
        }
        int revealStage = Mth.m_14045_(Math.round(reveal * 100.0F), 0, 100);
        ResourceLocation texture = PLAYER_OVERLAY_STAGES[revealStage];
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        // The current part flags are captured, then every part is forced visible so the texture
        // covers parts that were hidden. restore() puts the captured flags back after the draw.
        HostModelVisibility hidden = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        poseStack.m_85841_(1.012F, 1.012F, 1.012F);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(texture));
        model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, alpha);
        poseStack.m_85849_();
        hidden.restore(model);
    }

    /**
     * Works like the overlay pass, but the stage runs two steps ahead of the reveal: reveal 0.50
     * becomes 0.52 and stage_052.png, while 0.99 is capped at 1.0 and stage_100.png.
     */
    private void renderHostCover(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                                 float reveal, float alpha) {
        reveal = Mth.m_14036_(reveal, 0.0F, 1.0F);
        alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);
        if (reveal <= 0.0001F || alpha <= 0.0001F) {
            return;
        }
        float visibleAhead = Math.min(1.0F, reveal + 0.02F);
        int revealStage = Mth.m_14045_(Math.round(visibleAhead * 100.0F), 0, 100);
        ResourceLocation texture = HOST_COVER_STAGES[revealStage];
        PlayerModel<AbstractClientPlayer> model = this.m_117386_();
        HostModelVisibility hidden = HostModelVisibility.capture(model);
        setHostModelVisible(model, true);
        poseStack.m_85836_();
        poseStack.m_85841_(1.006F, 1.006F, 1.006F);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(texture));
        model.m_7695_(poseStack, consumer, packedLight, OverlayTexture.f_118083_,
                1.0F, 1.0F, 1.0F, alpha);
        poseStack.m_85849_();
        hidden.restore(model);
    }

    /**
     * Writes the single flag f_104207_ on the same twelve parts that HostModelVisibility captures,
     * in the same order as its components.
     */
    private static void setHostModelVisible(PlayerModel<?> model, boolean visible) {
        model.f_102808_.f_104207_ = visible;
        model.f_102809_.f_104207_ = visible;
        model.f_102810_.f_104207_ = visible;
        model.f_103378_.f_104207_ = visible;
        model.f_102811_.f_104207_ = visible;
        model.f_103375_.f_104207_ = visible;
        model.f_102812_.f_104207_ = visible;
        model.f_103374_.f_104207_ = visible;
        model.f_102813_.f_104207_ = visible;
        model.f_103377_.f_104207_ = visible;
        model.f_102814_.f_104207_ = visible;
        model.f_103376_.f_104207_ = visible;
    }

    /**
     * Snapshot of the twelve part flags. capture must be taken before setHostModelVisible changes
     * them and restore must follow the draw, or parts hidden elsewhere stay shown for later
     * layers.
     */
    private record HostModelVisibility(boolean head, boolean hat, boolean body, boolean jacket,
                                       boolean rightArm, boolean rightSleeve, boolean leftArm, boolean leftSleeve,
                                       boolean rightLeg, boolean rightPants, boolean leftLeg, boolean leftPants) {
        static HostModelVisibility capture(PlayerModel<?> model) {
            return new HostModelVisibility(
                    model.f_102808_.f_104207_,
                    model.f_102809_.f_104207_,
                    model.f_102810_.f_104207_,
                    model.f_103378_.f_104207_,
                    model.f_102811_.f_104207_,
                    model.f_103375_.f_104207_,
                    model.f_102812_.f_104207_,
                    model.f_103374_.f_104207_,
                    model.f_102813_.f_104207_,
                    model.f_103377_.f_104207_,
                    model.f_102814_.f_104207_,
                    model.f_103376_.f_104207_
            );
        }

        void restore(PlayerModel<?> model) {
            model.f_102808_.f_104207_ = this.head;
            model.f_102809_.f_104207_ = this.hat;
            model.f_102810_.f_104207_ = this.body;
            model.f_103378_.f_104207_ = this.jacket;
            model.f_102811_.f_104207_ = this.rightArm;
            model.f_103375_.f_104207_ = this.rightSleeve;
            model.f_102812_.f_104207_ = this.leftArm;
            model.f_103374_.f_104207_ = this.leftSleeve;
            model.f_102813_.f_104207_ = this.rightLeg;
            model.f_103377_.f_104207_ = this.rightPants;
            model.f_102814_.f_104207_ = this.leftLeg;
            model.f_103376_.f_104207_ = this.leftPants;
        }
    }
}
