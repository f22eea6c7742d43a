/*
 * Draws a living-armor, all-black or nano-suit overlay over the local player's first-person arm.
 * The Forge arm event and the PunchyArms hook both pick a texture with textureFor and pass it to
 * draw. draw temporarily changes the shared player model's arm and sleeve parts and always
 * restores them in a finally block. textureFor ranks the cases in a fixed order: all-black first,
 * then living armor (variant, addon or strain), then the nano suit by reveal progress; null means
 * no overlay. controlTextureFor and controlTextureForVariant reuse the same lookup but always
 * produce some texture.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces the local player's first-person arm with a living-armor or nano-suit
 * overlay texture drawn over the native arm and sleeve parts.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class UniversalLivingArmorFirstPersonArms {
    /**
     * Common path prefix under the symbiotesunleashed namespace, shared by builtIn and
     * NANO_STAGES.
     */
    private static final String TEXTURE_ROOT = "textures/entity/first_person_overlays/";
    /**
     * Variant ids that have their own overlay file. Any other id falls back to the strain's
     * texture in textureFor, or to guardian in controlTextureForVariant.
     */
    private static final Set<String> NATIVE_TEXTURES = Set.of(
            "agent", "all_black", "anomaly", "biohazard", "colossus", "cyan_apex", "cyanide", "desicorian", "eclipse",
            "golden_knight", "guardian", "hybrid", "juggernaut", "maeve", "maul", "mirra", "negative", "netherrack",
            "nexus", "noctyra", "nyctus", "orryx", "plasma", "praetyr", "predator", "ravok", "rayquaza", "reaper",
            "rook", "rose", "royal", "tenacity", "thalasel", "vaelthorn", "vespera", "vexren", "veyl", "vharaxis",
            "virelle", "viridian", "voidborn");
    /**
     * One entry per percent of nano reveal, indices 0 to 100. Entry 0 is built, but textureFor
     * never returns it because stage 0 maps to null.
     */
    private static final ResourceLocation[] NANO_STAGES = new ResourceLocation[101];
    static {
        // With %03d, i = 7 gives nano_stage_007.png.
        for (int i = 0; i <= 100; i++) NANO_STAGES[i] = new ResourceLocation("symbiotesunleashed",
                TEXTURE_ROOT + String.format("nano_stage_%03d.png", i));
    }

    private UniversalLivingArmorFirstPersonArms() {}

    /**
     * Cancels the vanilla arm render and draws the overlay arm instead when the
     * local player has an armor texture to show.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        // Other players keep their vanilla arms.
        if (!isLocalPlayer(player)) return;
        ResourceLocation armorTexture = textureFor(player);
        // Returning before the cancel leaves the vanilla arm to render as usual.
        if (armorTexture == null) return;
        Object renderer = Minecraft.m_91087_().m_91290_().m_114382_(player);
        // Checked before setCanceled, so a renderer of another type never leaves the arm blank.
        if (!(renderer instanceof PlayerRenderer playerRenderer)) return;
        event.setCanceled(true);
        boolean nano = isNanoVisual(player);
        // afterOriginal is false, so draw resets the arm rotation itself and draws the skin layer
        // where the nano or all-black paths need one.
        draw(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), player,
                playerRenderer.m_7200_(), event.getArm(), armorTexture, nano, false);
    }

    /**
     * Draws the overlay on top of an arm that PunchyArms has already rendered,
     * keeping the arm's current pose.
     */
    public static void renderAfterPunchyArm(PoseStack pose, MultiBufferSource buffers, int packedLight,
            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, HumanoidArm armSide) {
        // No event is cancelled here, and afterOriginal is true, so the pose that PunchyArms
        // already set is kept and the skin arm is not drawn a second time.
        if (!isLocalPlayer(player)) return;
        ResourceLocation armorTexture = textureFor(player);
        if (armorTexture == null) return;
        draw(pose, buffers, packedLight, player, model, armSide, armorTexture, isNanoVisual(player), true);
    }

    private static boolean isLocalPlayer(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        // Compares the m_20148_ values rather than object identity, so a different instance for
        // the same player still matches. A null player, or a null f_91074_, gives false.
        return player != null && mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_());
    }

    private static boolean isNanoVisual(AbstractClientPlayer player) {
        // The nano look is ignored while living armor is active, so the armor takes precedence
        // when both are present.
        return !SymbioteClientState.isLivingArmorActive() && SymbioteHunterTransformationLayer.isNanoSuitVisualPresent(player);
    }

    private static ResourceLocation textureFor(AbstractClientPlayer player) {
        // All-black is checked before living armor and wins over it, except while full hiding is
        // on.
        if (AllBlackClientCache.isAllBlack(player.m_20148_())
                && AllBlackClientCache.isArmorVisualPresent(player.m_20148_())
                && !SymbioteClientState.isFullHiding()) return builtIn("all_black");
        if (SymbioteClientState.isLivingArmorActive()) {
            // Full hiding yields null, which leaves the vanilla arm in place.
            if (SymbioteClientState.isFullHiding()) return null;
            String variant = SymbioteClientState.getVariantId();
            if (variant == null || variant.isBlank()) return null;
            // These four variants get no arm overlay even though they appear in NATIVE_TEXTURES.
            // controlTextureFor still resolves them through controlTextureForVariant.
            if ("agent".equals(variant) || "vaelthorn".equals(variant) || "ravok".equals(variant)
                    || "negative".equals(variant)) return null;
            // An addon's registered overlay takes priority over every built-in mapping.
            ResourceLocation registered = AddonFirstPersonOverlayRegistry.get(variant);
            if (registered != null) return registered;
            // A namespaced id borrows its parent strain's texture. An id with no matching addon
            // gives null rather than a guess.
            if (AddonSymbioteRegistry.isNamespacedId(variant)) {
                AddonSymbioteDefinition addon = AddonSymbioteRegistry.find(variant);
                return addon == null ? null : builtIn(addon.parentStrain().m_7912_());
            }
            // Aliases that share another variant's texture file.
            String textureId = switch (variant) {
                case "faesaral" -> "cyan_apex";
                case "hyperion" -> "rayquaza";
                case "blight" -> "rook";
                default -> variant;
            };
            // An unknown id such as "foo" falls back to the id from the current strain's m_7912_.
            // That id is not itself checked against the set.
            if (!NATIVE_TEXTURES.contains(textureId)) textureId = SymbioteClientState.getStrain().m_7912_();
            return builtIn(textureId);
        }
        if (isNanoVisual(player)) {
            float reveal = SymbioteHunterTransformationLayer.nanoSuitRevealProgress(player, Minecraft.m_91087_().m_91296_());
            // For example, reveal 0.374 rounds to 37 and selects nano_stage_037. Reveal 0.004
            // rounds to 0 and gives no overlay. The clamp keeps out-of-range progress such as 1.2
            // at stage 100.
            int stage = Mth.m_14045_(Math.round(reveal * 100.0F), 0, 100);
            return stage == 0 ? null : NANO_STAGES[stage];
        }
        return null;
    }

    /**
     * Texture for the local player's active living armor, falling back to the
     * variant's texture when no arm overlay applies; null when the armor is
     * inactive or fully hidden.
     */
    public static ResourceLocation controlTextureFor(AbstractClientPlayer player) {
        if (player == null || !SymbioteClientState.isLivingArmorActive() || SymbioteClientState.isFullHiding()) {
            return null;
        }
        ResourceLocation normal = textureFor(player);
        // Covers the cases where textureFor returns null while armor is active. For example,
        // "ravok" falls through to controlTextureForVariant("ravok"), which returns ravok.png
        // because ravok is in the set.
        return normal != null ? normal : controlTextureForVariant(SymbioteClientState.getVariantId());
    }

    public static ResourceLocation controlTextureForVariant(String variantId) {
        // Unlike textureFor, a missing variant still yields a texture here, namely guardian.
        if (variantId == null || variantId.isBlank()) return builtIn("guardian");
        ResourceLocation registered = AddonFirstPersonOverlayRegistry.get(variantId);
        if (registered != null) return registered;
        String textureId = switch (variantId) {
            case "faesaral" -> "cyan_apex";
            case "hyperion" -> "rayquaza";
            case "blight" -> "rook";
            default -> variantId;
        };
        // The alias switch above is computed first, but namespaced ids ignore its result.
        if (AddonSymbioteRegistry.isNamespacedId(variantId)) {
            AddonSymbioteDefinition addon = AddonSymbioteRegistry.find(variantId);
            return addon == null ? builtIn("guardian") : builtIn(addon.parentStrain().m_7912_());
        }
        // Unknown plain ids fall back to guardian, where textureFor would use the strain instead.
        if (!NATIVE_TEXTURES.contains(textureId)) textureId = "guardian";
        return builtIn(textureId);
    }

    /**
     * Only builds the location; nothing checks that the file exists.
     */
    private static ResourceLocation builtIn(String textureId) {
        return new ResourceLocation("symbiotesunleashed", TEXTURE_ROOT + textureId + ".png");
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, int packedLight,
                             AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                             HumanoidArm side, ResourceLocation texture, boolean nano, boolean afterOriginal) {
        // Any side other than RIGHT uses the left arm and sleeve.
        ModelPart arm = side == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        ModelPart sleeve = side == HumanoidArm.RIGHT ? model.f_103375_ : model.f_103374_;
        // Save the parts' state so it can be restored after drawing.
        boolean oldArmVisible = arm.f_104207_, oldSleeveVisible = sleeve.f_104207_;
        float ax = arm.f_104203_, ay = arm.f_104204_, az = arm.f_104205_;
        float sx = sleeve.f_104203_, sy = sleeve.f_104204_, sz = sleeve.f_104205_;
        float armX = arm.f_104200_, armY = arm.f_104201_, armZ = arm.f_104202_;
        float sleeveX = sleeve.f_104200_, sleeveY = sleeve.f_104201_, sleeveZ = sleeve.f_104202_;
        // The model is shared with normal rendering, so the finally block restores every saved
        // value. This covers the early returns at the Faesaral and all-black paths as well as
        // exceptions.
        try {
            // Forced visible so the overlay draws even when the parts were hidden.
            arm.f_104207_ = true;
            sleeve.f_104207_ = true;
            // Only the event path resets the rotation. After PunchyArms the existing swing pose
            // must be kept.
            if (!afterOriginal) {
                arm.f_104203_ = 0.0F;
                arm.f_104204_ = 0.0F;
                arm.f_104205_ = 0.0F;
                sleeve.m_104315_(arm);
            }
            // Tried only for non-nano faesaral, and only when the model reports it is ready. If
            // renderFirstPersonArm returns false, control falls through to the generic overlay
            // below.
            if (!nano && "faesaral".equals(SymbioteClientState.getVariantId())
                    && FaesaralBlockbenchModel.isReady(FaesaralFormClientCache.isBeast(player.m_20148_()))
                    && FaesaralBlockbenchModel.renderFirstPersonArm(pose, buffers, packedLight, arm, side,
                    FaesaralFormClientCache.isBeast(player.m_20148_()))) {
                return;
            }
            boolean allBlackVisible = !nano && AllBlackClientCache.isAllBlack(player.m_20148_())
                    && AllBlackClientCache.isArmorVisualPresent(player.m_20148_());
            if (allBlackVisible && AllBlackArmorBlockbenchModel.isAvailable()) {
                float progress = AllBlackClientCache.bodyRevealProgress(player.m_20148_());
                // The skin arm and sleeve go underneath the armor model only when no earlier
                // render has drawn them.
                if (!afterOriginal) {
                    VertexConsumer skin = buffers.m_6299_(RenderType.m_110473_(player.m_108560_()));
                    arm.m_104306_(pose, skin, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
                    sleeve.m_104306_(pose, skin, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
                }
                AllBlackArmorBlockbenchModel.renderFirstPersonArm(pose, buffers, packedLight, model,
                        side == HumanoidArm.RIGHT, progress);
                // The living sword is attached to the right arm only.
                if (side == HumanoidArm.RIGHT) AllBlackLivingSwordLayer.firstPerson(pose, buffers,
                        packedLight, player, arm, side);
                return;
            }
            // The nano suit draws the bare skin arm beneath the overlay.
            if (nano && !afterOriginal) {
                VertexConsumer skin = buffers.m_6299_(RenderType.m_110473_(player.m_108560_()));
                arm.m_104306_(pose, skin, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            }
            // The scale below is applied between this call and the one in the finally block, so it
            // never leaks into the extras drawn afterwards.
            pose.m_85836_();
            try {
                // Slightly enlarged so the overlay sits over the skin and sleeve.
                pose.m_85841_(1.008F, 1.008F, 1.008F);
                VertexConsumer overarm = buffers.m_6299_(RenderType.m_110473_(texture));
                arm.m_104306_(pose, overarm, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
                sleeve.m_104306_(pose, overarm, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            } finally { pose.m_85849_(); }
            // Held extras are drawn on the right arm only, after the overlay.
            if (side == HumanoidArm.RIGHT) {
                if (nano) {
                    ItemStack stack = SymbioteHunterContent.getControllerStack(player);
                    // The blade needs a controller stack that is non-null, non-empty, active and
                    // fitted with the blade module.
                    if (stack != null && !stack.m_41619_() && SymbioteHunterContent.isStackActive(stack)
                            && SymbioteHunterContent.hasBladeModule(stack)) {
                        NanoBladeModel.render(pose, buffers, packedLight, model, stack,
                                player.m_9236_().m_46467_(), Minecraft.m_91087_().m_91296_());
                    }
                } else {
                    PredatorWeaponRenderLayer.renderFirstPersonWeapon(pose, buffers, packedLight, player, model);
                    // Reached for all_black only when the armor model was unavailable or the
                    // all-black visual was absent, so the sword still appears on the plain
                    // overlay.
                    if ("all_black".equals(SymbioteClientState.getVariantId())) AllBlackLivingSwordLayer.firstPerson(pose, buffers, packedLight, player, arm, side);
                }
            }
        } finally {
            // Restores visibility, rotation and position exactly as captured before the try block.
            arm.f_104207_ = oldArmVisible;
            sleeve.f_104207_ = oldSleeveVisible;
            arm.f_104203_ = ax; arm.f_104204_ = ay; arm.f_104205_ = az;
            sleeve.f_104203_ = sx; sleeve.f_104204_ = sy; sleeve.f_104205_ = sz;
            arm.f_104200_ = armX; arm.f_104201_ = armY; arm.f_104202_ = armZ;
            sleeve.f_104200_ = sleeveX; sleeve.f_104201_ = sleeveY; sleeve.f_104202_ = sleeveZ;
        }
    }

}
