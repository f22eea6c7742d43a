/*
 * Draws a Nano Suit overlay, with its optional modules, on players who wear the hunter chestplate,
 * and gives other client code the suit's progress values. The layer is added once to each player
 * skin renderer. Every draw and every public query reads the same controller stack from
 * SymbioteHunterContent, gated by standaloneNanoAllowed. Deploying and retracting are turned into
 * percentages scaled by durability. The public static methods report how far the suit covers the
 * player, so other layers can hide armour slots or react when the suit is fully on.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Standalone Nano Suit controller renderer for non-symbiote hosts. */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SymbioteHunterTransformationLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private SymbioteHunterTransformationLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Every player skin renderer the event offers gets its own instance of this layer; a skin
        // name that returns a null renderer is skipped.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new SymbioteHunterTransformationLayer(renderer));
            }
        }
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn unless the player is present, the host override allows a symbiote
        // layer, a hunter chestplate is worn and the standalone suit is allowed for this player.
        if (player == null || !TransformationHostRenderOverride.canRenderSymbioteLayer(player)) return;
        if (!SymbioteHunterContent.hasHunterChestplate(player) || !standaloneNanoAllowed(player)) return;
        ItemStack controller = SymbioteHunterContent.getControllerStack(player);
        boolean deploying = SymbioteHunterContent.isStackDeploying(controller);
        boolean retracting = SymbioteHunterContent.isStackRetracting(controller);
        boolean active = SymbioteHunterContent.isStackActive(controller);
        // A controller that is not deploying, retracting or active draws nothing, including the
        // eye, dragonfly and jetpack modules below.
        if (!deploying && !retracting && !active) return;
        float durability = SymbioteHunterContent.durabilityRatio(controller);
        // A durability ratio at or below 0.0001 counts as a broken suit and nothing is drawn.
        if (durability <= 0.0001f) return;
        // The head pose applied here is undone in the finally block, so the model's head pose is
        // restored even when one of the draw calls throws.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(m_117386_(), player, partialTick);
        try {
            if (deploying || retracting) {
                // When both retracting and deploying are set, retracting wins, and retraction
                // counts down: a retraction progress of 0.25 gives 0.75.
                float rawProgress = retracting
                        ? (1f - Mth.m_14036_(SymbioteHunterContent.retractionProgress(player, partialTick), 0f, 1f))
                        : Mth.m_14036_(SymbioteHunterContent.deploymentProgress(player, partialTick), 0f, 1f);
                // The animation progress is scaled by durability; for example a progress of 0.6
                // with durability 0.5 gives round(30.0) = 30 percent.
                int transformPercent = Mth.m_14045_(Math.round(rawProgress * durability * 100f), 0, 100);
                if (transformPercent > 0) {
                    NanoSuitBlockbenchOverlayModel.renderTransform(
                            poseStack, buffers, packedLight, m_117386_(), transformPercent, player);
                }
            } else {
                // Once fully active, only durability picks the overlay; for example a durability
                // of 0.873 gives 87 percent of the damage overlay.
                int damagePercent = Mth.m_14045_(Math.round(durability * 100f), 0, 100);
                if (damagePercent > 0) {
                    NanoSuitBlockbenchOverlayModel.renderDamage(
                            poseStack, buffers, packedLight, m_117386_(), damagePercent, player);
                }
            }
            if (SymbioteHunterContent.hasEyeModule(controller)) {
                // The eye follows the suit's deploy or retract progress and stands at 1 when
                // active, so an active suit draws the eye at the durability percentage.
                float eyeProgress = (deploying || retracting)
                        ? (retracting
                        ? (1f - Mth.m_14036_(SymbioteHunterContent.retractionProgress(player, partialTick), 0f, 1f))
                        : Mth.m_14036_(SymbioteHunterContent.deploymentProgress(player, partialTick), 0f, 1f))
                        : 1f;
                int eyePercent = Mth.m_14045_(Math.round(eyeProgress * durability * 100f), 0, 100);
                // Unlike the suit overlay, the eye attachment is drawn even at 0 percent.
                NanoSuitBlockbenchOverlayModel.renderEyeAttachment(
                        poseStack, buffers, packedLight, m_117386_(), eyePercent);
            }
            // The blade is drawn only while active, never during deploying or retracting, whereas
            // the dragonfly below is drawn in all three states.
            if (active && SymbioteHunterContent.hasBladeModule(controller)) {
                NanoBladeModel.render(poseStack, buffers, packedLight, m_117386_(),
                        controller, player.m_9236_().m_46467_(), partialTick);
            }
            if (SymbioteHunterContent.hasDragonflyModule(controller)) {
                NanoDragonflyBlockbenchModel.render(poseStack, buffers, packedLight, m_117386_(),
                        controller, player.m_9236_().m_46467_(), partialTick);
            }
            // The jetpack stage comes from its own tags on the controller, not from the suit's
            // deploy state.
            int jetpackBuild = jetpackRevealStage(player, controller, partialTick);
            if (jetpackBuild > 0) {
                NanoSuitJetpackBlockbenchModel.renderBuild(
                        poseStack, buffers, packedLight, m_117386_(), jetpackBuild);
            }
        } finally {
            headPose.restore();
        }
    }

    /**
     * Returns a jetpack build percentage from 0 to 100 read from the controller's tags. An active
     * flag gives 100. A deploying or retracting flag gives a timed ramp, and anything else gives
     * 0.
     */
    private static int jetpackRevealStage(AbstractClientPlayer player, ItemStack controller, float partialTick) {
        // Any failed guard, including a controller without the jetpack module or without a tag,
        // returns 0 before the tag is read.
        if (player == null || controller == null || controller.m_41619_()
                || !SymbioteHunterContent.hasJetpackModule(controller) || !controller.m_41782_()) {
            return 0;
        }
        CompoundTag tag = controller.m_41783_();
        if (tag.m_128471_("NanoSuitJetpackActive")) {
            return 100;
        }
        long now = player.m_9236_().m_46467_();
        long start = tag.m_128454_("NanoSuitJetpackStart");
        // Time since NanoSuitJetpackStart plus the partial tick, never negative, so a start value
        // ahead of the world value counts as 0.
        float elapsed = Math.max(0f, now - start + partialTick);
        // The ramp spans 40 units: with elapsed 10, progress is 0.25, which gives 25 when
        // deploying and 75 when retracting.
        float progress = Mth.m_14036_(elapsed / 40f, 0f, 1f);
        // Deploying is checked before retracting, so if both flags are set the ramp counts up.
        if (tag.m_128471_("NanoSuitJetpackDeploying")) {
            return Mth.m_14045_(Math.round(progress * 100f), 0, 100);
        }
        if (tag.m_128471_("NanoSuitJetpackRetracting")) {
            return Mth.m_14045_(Math.round((1f - progress) * 100f), 0, 100);
        }
        return 0;
    }

    /**
     * The bonded stage is client-wide state, so only this client's own player can be refused;
     * every other player is always allowed.
     */
    private static boolean standaloneNanoAllowed(AbstractClientPlayer player) {
        if (player == null) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())
                && SymbioteClientState.getStage().isBonded()) {
            // The standalone suit is disabled for the local player while bonded.
            return false;
        }
        return true;
    }

    /**
     * Returns the suit's visible extent from 0 to 1, scaled by durability. For example, deploying
     * halfway with durability 0.8 gives 0.4, and active with durability 0.7 gives 0.7.
     */
    public static float nanoSuitRevealProgress(AbstractClientPlayer player, float partialTick) {
        if (player == null || !standaloneNanoAllowed(player) || !SymbioteHunterContent.hasHunterChestplate(player)) {
            return 0f;
        }
        ItemStack controller = SymbioteHunterContent.getControllerStack(player);
        float durability = Mth.m_14036_(SymbioteHunterContent.durabilityRatio(controller), 0f, 1f);
        if (durability <= 0.0001f) return 0f;
        if (SymbioteHunterContent.isStackDeploying(controller)) {
            return Mth.m_14036_(SymbioteHunterContent.deploymentProgress(player, partialTick), 0f, 1f) * durability;
        }
        if (SymbioteHunterContent.isStackRetracting(controller)) {
            return (1f - Mth.m_14036_(SymbioteHunterContent.retractionProgress(player, partialTick), 0f, 1f)) * durability;
        }
        return SymbioteHunterContent.isStackActive(controller) ? durability : 0f;
    }

    /**
     * Returns how far the Nano Suit covers the player's equipped armour, from 0 to 1, so the
     * client equipment layer can hide armour slots while the suit deploys, stays active, and
     * retracts. The equipment stack itself is not removed from the player's inventory.
     */
    public static float nanoEquippedArmorCoverProgress(AbstractClientPlayer player, float partialTick) {
        if (player == null || !standaloneNanoAllowed(player) || !SymbioteHunterContent.hasHunterChestplate(player)) {
            return 0f;
        }
        ItemStack controller = SymbioteHunterContent.getControllerStack(player);
        float durability = SymbioteHunterContent.durabilityRatio(controller);
        if (durability <= 0.0001f) return 0f;
        // Unlike nanoSuitRevealProgress, durability is not multiplied in here; it only zeroes the
        // result when it is at or below 0.0001.
        if (SymbioteHunterContent.isStackDeploying(controller)) {
            return Mth.m_14036_(SymbioteHunterContent.deploymentProgress(player, partialTick), 0f, 1f);
        }
        if (SymbioteHunterContent.isStackRetracting(controller)) {
            return 1f - Mth.m_14036_(SymbioteHunterContent.retractionProgress(player, partialTick), 0f, 1f);
        }
        return SymbioteHunterContent.isStackActive(controller) ? 1f : 0f;
    }

    /**
     * Slots hide in order as cover grows. At 0.5, legs and feet are hidden but chest and head are
     * not; the head hides last, at 0.95. During retraction they come back in reverse, head first.
     * Any other slot is never hidden.
     */
    public static boolean shouldHideEquippedArmorSlot(AbstractClientPlayer player,
                                                      EquipmentSlot slot,
                                                      float partialTick) {
        float cover = nanoEquippedArmorCoverProgress(player, partialTick);
        return switch (slot) {
            case HEAD -> cover >= 0.95f;
            case CHEST -> cover >= 0.80f;
            case LEGS, FEET -> cover >= 0.35f;
            default -> false;
        };
    }

    /**
     * True only when active with no transition under way and durability at least 0.995; a slightly
     * worn active suit does not count.
     */
    public static boolean isNanoSuitFullyActive(AbstractClientPlayer player) {
        if (player == null || !standaloneNanoAllowed(player) || !SymbioteHunterContent.hasHunterChestplate(player)) {
            return false;
        }
        ItemStack controller = SymbioteHunterContent.getControllerStack(player);
        return SymbioteHunterContent.isStackActive(controller)
                && !SymbioteHunterContent.isStackDeploying(controller)
                && !SymbioteHunterContent.isStackRetracting(controller)
                && SymbioteHunterContent.durabilityRatio(controller) >= 0.995f;
    }

    /**
     * Durability is not checked here, so this can return true while rendering draws nothing
     * because durability is at or below 0.0001.
     */
    public static boolean isNanoSuitVisualPresent(AbstractClientPlayer player) {
        if (player == null || !standaloneNanoAllowed(player) || !SymbioteHunterContent.hasHunterChestplate(player)) {
            return false;
        }
        ItemStack controller = SymbioteHunterContent.getControllerStack(player);
        return SymbioteHunterContent.isStackDeploying(controller)
                || SymbioteHunterContent.isStackRetracting(controller)
                || SymbioteHunterContent.isStackActive(controller);
    }

}
