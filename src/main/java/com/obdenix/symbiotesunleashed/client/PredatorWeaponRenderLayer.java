/*
 * Draws predator weapon models on a player's arms when their living armor is active and their
 * variant counts as a predator type other than the "predator" id itself. On renderer setup it
 * attaches one instance to every player skin renderer. It also offers a separate first-person
 * entry that reads only the local player's state. Both paths choose a texture and tint in
 * renderNativeWeapons. That method then passes them, the player UUID and the arm parts to
 * PredatorBlockbenchModel.renderSharedPredatorWeapons.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PredatorWeaponRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Built once in the static block, with one texture per built-in predator variant except
     * PREDATOR; the path comes from variant.id(), so id "x" maps to carnage_rig_x.png.
     */
    private static final Map<SymbioteVariant, ResourceLocation> NATIVE_TEXTURES =
        new EnumMap<>(SymbioteVariant.class);
    /**
     * Single texture shared by all addon variants, which are told apart by tint instead.
     */
    private static final ResourceLocation NEUTRAL_TEXTURE = new ResourceLocation("symbiotesunleashed", "textures/entity/predator_weapons/carnage_rig_neutral.png");

    static {
        for (SymbioteVariant variant : SymbioteVariant.values()) {
            if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR && variant != SymbioteVariant.PREDATOR) {
                NATIVE_TEXTURES.put(variant, new ResourceLocation("symbiotesunleashed",
                    "textures/entity/predator_weapons/carnage_rig_" + variant.id() + ".png"));
            }
        }
    }

    /**
     * Private, so instances are created only in addLayers, one per skin renderer.
     */
    private PredatorWeaponRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        Set<String> skins = event.getSkins();
        // Every registered skin gets its own layer; skins whose renderer lookup returns null are
        // skipped.
        for (String skin : skins) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new PredatorWeaponRenderLayer(renderer));
            }
        }
    }

    /**
     * Runs per player per frame; the local player's variant and armor flag come from
     * SymbioteClientState, and other players' come from SymbioteRenderClientCache by UUID.
     */
    @Override
    public void m_6494_(PoseStack stack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float headYaw, float headPitch) {
        if (player == null || !TransformationHostRenderOverride.canRenderSymbioteLayer(player)) return;
        Minecraft mc = Minecraft.m_91087_();
        boolean local = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_());
        String variantId = local ? SymbioteClientState.getVariantId() : SymbioteRenderClientCache.getVariantId(player.m_20148_());
        // Fall back to the render cache when no variant is known yet.
        if (variantId == null || variantId.isBlank())
            variantId = SymbioteRenderClientCache.getVariantId(player.m_20148_());
        // The armor flag uses the same local versus remote split as the variant id.
        boolean armorActive = local ? SymbioteClientState.isLivingArmorActive()
            : SymbioteRenderClientCache.isLivingArmorActive(player.m_20148_());
        if (!armorActive || !PredatorWeaponClientState.isPredatorVariant(variantId)) return;
        // The "predator" id draws nothing in this layer even when the checks above pass.
        if ("predator".equals(variantId)) {
            return;
        }
        // Third person passes both arm parts so weapons can be drawn on each side.
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        renderNativeWeapons(stack, buffer, packedLight, player.m_20148_(), variantId,
            model.f_102811_, model.f_102812_);
    }

    /**
     * First-person path reads only SymbioteClientState, never the per-player cache, and passes
     * null for the left arm.
     */
    public static void renderFirstPersonWeapon(PoseStack stack, MultiBufferSource buffer, int packedLight,
                                               AbstractClientPlayer player, PlayerModel<?> model) {
        if (player == null || model == null || !SymbioteClientState.isLivingArmorActive()) return;
        String variantId = SymbioteClientState.getVariantId();
        if (!PredatorWeaponClientState.isPredatorVariant(variantId) || "predator".equals(variantId)) return;
        renderNativeWeapons(stack, buffer, packedLight, player.m_20148_(), variantId,
            model.f_102811_, null);
    }

    /**
     * Built-in variants found in NATIVE_TEXTURES use their own texture with white tint 0xFFFFFF.
     * Anything else is looked up as an addon and drawn with NEUTRAL_TEXTURE tinted by its
     * primaryColor; an id matching neither draws nothing.
     */
    private static void renderNativeWeapons(PoseStack stack, MultiBufferSource buffer, int packedLight,
                                            UUID playerId, String variantId, ModelPart rightArm, ModelPart leftArm) {
        SymbioteVariant nativeVariant = SymbioteVariant.byId(variantId);
        // A built-in variant absent from the map, such as PREDATOR or a non-predator, falls
        // through to the addon lookup below.
        ResourceLocation texture = nativeVariant == null ? null : NATIVE_TEXTURES.get(nativeVariant);
        int tintRgb = 0xFFFFFF;
        if (texture == null) {
            AddonSymbioteDefinition addon = AddonSymbioteRegistry.find(variantId);
            if (addon == null) return;
            texture = NEUTRAL_TEXTURE;
            tintRgb = addon.primaryColor();
        }
        PredatorBlockbenchModel.renderSharedPredatorWeapons(stack, buffer, packedLight, playerId,
            texture, rightArm, leftArm, tintRgb);
    }
}
