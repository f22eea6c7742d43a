/*
 * Adds a render layer to each player skin renderer the event supplies, drawing a slightly inflated
 * textured shell over the player model while that player's living armor is active and its variant
 * is served by this generic overlay. Each frame the layer resolves the armor state, filters the
 * variant through an exclusion switch, maps it to a texture name and draws a base pass and a
 * full-bright emissive pass. The shared player model's part visibility and head pose are changed
 * only for the draw and put back in a finally block. Hybrid profile ids draw one shared texture
 * through a vertex consumer that tints each vertex from a four-color palette.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.HybridGenome;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the classic modeled skinsuit on players as a fallback for variants
 * that are not excluded from this overlay.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LivingArmorPlayerRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private LivingArmorPlayerRenderLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent
    ) {
        super(parent);
    }

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        // Runs once per renderer registration; a skin name with no renderer is skipped rather than
        // failing the whole loop.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new LivingArmorPlayerRenderLayer(renderer));
            }
        }
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Null and invisible players get no shell, matching the check in
        // isFallbackArmorVisualPresent.
        if (player == null || player.m_20145_()) return;

        ArmorView view = resolve(player);
        // ArmorView turns a null variant id into an empty string, so this blank check also covers
        // a missing id.
        if (!view.active || view.variantId.isBlank()) return;

        // Only render for variants that use this generic fallback overlay.
        if (!usesFallbackArmorOverlay(view.variantId)) return;

        String textureId = textureId(view.variantId);
        // textureId returns null for the reserved ids, which have no texture to draw.
        if (textureId == null || textureId.isBlank()) return;

        PlayerModel<AbstractClientPlayer> model = m_117386_();
        ResourceLocation baseTexture = texture(textureId, false);
        ResourceLocation emissiveTexture = texture(textureId, true);

        // The twelve flags are saved in a fixed order; the finally block restores them by the same
        // indices, so both lists must change together.
        boolean[] old = {
                model.f_102808_.f_104207_,
                model.f_102809_.f_104207_,
                model.f_102810_.f_104207_,
                model.f_103378_.f_104207_,
                model.f_102812_.f_104207_,
                model.f_103374_.f_104207_,
                model.f_102811_.f_104207_,
                model.f_103375_.f_104207_,
                model.f_102814_.f_104207_,
                model.f_103376_.f_104207_,
                model.f_102813_.f_104207_,
                model.f_103377_.f_104207_
        };
        // Parts are set in alternating pairs: the first of each pair is forced visible and the
        // second hidden, whatever the player's own settings were.
        model.f_102808_.f_104207_ = true;
        model.f_102809_.f_104207_ = false;
        model.f_102810_.f_104207_ = true;
        model.f_103378_.f_104207_ = false;
        model.f_102812_.f_104207_ = true;
        model.f_103374_.f_104207_ = false;
        model.f_102811_.f_104207_ = true;
        model.f_103375_.f_104207_ = false;
        model.f_102814_.f_104207_ = true;
        model.f_103376_.f_104207_ = false;
        model.f_102813_.f_104207_ = true;
        model.f_103377_.f_104207_ = false;
        // The head pose is changed after the visibility flags and is undone first in the finally
        // block.
        LivingArmorHeadPose.Snapshot headPose = LivingArmorHeadPose.apply(model, player, partialTick);

        try {
            // Keep the shell close to the body: inflated by 1.25 percent.
            poseStack.m_85836_();
            poseStack.m_85841_(1.0125f, 1.0125f, 1.0125f);
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110473_(baseTexture));
            if (view.variantId.startsWith("hybrid|")) {
                vc = new HybridArmorVertexConsumer(vc, view.variantId);
            }
            model.m_7695_(
                    poseStack,
                    vc,
                    packedLight,
                    OverlayTexture.f_118083_,
                    1f,
                    1f,
                    1f,
                    1f
            );
            poseStack.m_85849_();

            poseStack.m_85836_();
            // The emissive shell is scaled a little more than the base shell (1.35 versus 1.25
            // percent) so the two surfaces do not sit at the same depth.
            poseStack.m_85841_(1.0135f, 1.0135f, 1.0135f);
            VertexConsumer ec = buffers.m_6299_(RenderType.m_110488_(emissiveTexture));
            if (view.variantId.startsWith("hybrid|")) {
                ec = new HybridArmorVertexConsumer(ec, view.variantId);
            }
            // Packed light 0xF000F0 is maximum block and sky light, so the emissive pass ignores
            // the world lighting passed in as packedLight.
            model.m_7695_(
                    poseStack,
                    ec,
                    0xF000F0,
                    OverlayTexture.f_118083_,
                    1f,
                    1f,
                    1f,
                    1f
            );
            poseStack.m_85849_();
        } finally {
            // The model is shared with other layers and other players, so this cleanup runs even
            // when a draw call throws.
            headPose.restore();
            // Restore the temporary visibility changes.
            model.f_102808_.f_104207_ = old[0];
            model.f_102809_.f_104207_ = old[1];
            model.f_102810_.f_104207_ = old[2];
            model.f_103378_.f_104207_ = old[3];
            model.f_102812_.f_104207_ = old[4];
            model.f_103374_.f_104207_ = old[5];
            model.f_102811_.f_104207_ = old[6];
            model.f_103375_.f_104207_ = old[7];
            model.f_102814_.f_104207_ = old[8];
            model.f_103376_.f_104207_ = old[9];
            model.f_102813_.f_104207_ = old[10];
            model.f_103377_.f_104207_ = old[11];
        }
    }

    /** Whether this fallback layer would draw armor for the given player. */
    public static boolean isFallbackArmorVisualPresent(AbstractClientPlayer player) {
        // Applies the same gating as the render method, minus the blank check, which
        // usesFallbackArmorOverlay already returns false for.
        if (player == null || player.m_20145_()) return false;
        ArmorView view = resolve(player);
        return view.active && usesFallbackArmorOverlay(view.variantId) && textureId(view.variantId) != null;
    }

    private static boolean usesFallbackArmorOverlay(String id) {
        // Hybrid ids, as judged by HybridLivingArmorRenderLayer, are left to that layer.
        if (id == null || id.isBlank() || HybridLivingArmorRenderLayer.isHybridId(id)) return false;
        // Luxumbra falls back to this overlay only when its Blockbench model cannot be used.
        if ("luxumbra".equals(id)) return !LuxumbraBlockbenchOverlayModel.isAvailable();
        SymbioteVariant variant = SymbioteVariant.byId(id);
        // Ids that SymbioteVariant does not know, and any id starting with "reserved_", get no
        // overlay.
        if (variant == null || id.startsWith("reserved_")) return false;
        // Listed variants are excluded here; any other known variant uses the fallback.
        return switch (id) {
            case "negative",
                    "predator", "guardian", "royal", "virelle", "praetyr", "eclipse",
                    "rose", "netherrack", "viridian", "agent", "vaelthorn", "ravok",
                    "vharaxis", "biohazard",
                    "golden_knight", "juggernaut", "nyctus", "reaper", "cyanide",
                    "maul", "maeve", "vespera", "orryx", "voidborn", "plasma", "mirra",
                    "thalasel",
                    "all_black" -> false;
            default -> true;
        };
    }

    private static ArmorView resolve(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        // The local player's state comes from SymbioteClientState; other players are looked up by
        // UUID in SymbioteRenderClientCache.
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) {
            return new ArmorView(
                    SymbioteClientState.isLivingArmorActive(),
                    SymbioteClientState.getVariantId()
            );
        }
        return new ArmorView(
                SymbioteRenderClientCache.isLivingArmorActive(player.m_20148_()),
                SymbioteRenderClientCache.getVariantId(player.m_20148_())
        );
    }

    private static String textureId(String variantId) {
        if (variantId == null) return null;
        if (variantId.startsWith("hybrid|")) {
            // Hybrids share one texture; the vertex consumer below tints it
            // from the profile id.
            return "hybrid";
        }
        // Example: "faesaral" maps to "cyan_apex", "reserved_b" to null and "predator" to itself.
        return switch (variantId) {
            case "reserved_a", "reserved_b" -> null;
            case "faesaral" -> "cyan_apex";
            case "hyperion" -> "rayquaza";
            case "blight" -> "rook";
            default -> variantId;
        };
    }

    /**
     * Example: textureId "rook" with emissive set gives
     * symbiotesunleashed:textures/entity/living_armor_rook_emissive.png.
     */
    private static ResourceLocation texture(String textureId, boolean emissive) {
        return new ResourceLocation(
                "symbiotesunleashed",
                "textures/entity/living_armor_" + textureId + (emissive ? "_emissive" : "")
                        + ".png"
        );
    }

    private record ArmorView(boolean active, String variantId) {
        private ArmorView {
            // Normalizing here lets callers call isBlank and startsWith on variantId without null
            // checks.
            variantId = variantId == null ? "" : variantId;
        }
    }

    /**
     * Wraps another consumer, forwarding every call and rewriting only the color calls so each
     * vertex takes a palette color picked from its last position.
     */
    private static final class HybridArmorVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        /**
         * currentColor indexes this palette at 0 to 3, so it needs at least four entries.
         */
        private final int[] colors;
        private final int pattern;
        /**
         * The position from the latest m_5483_ call, read by the next color call; all three are 0
         * until a position arrives.
         */
        private double x;
        private double y;
        private double z;

        private HybridArmorVertexConsumer(VertexConsumer delegate, String variantId) {
            this.delegate = delegate;
            colors = HybridGenome.paletteFromProfileId(variantId);
            pattern = HybridGenome.profilePattern(variantId);
        }

        private int currentColor() {
            // The frequencies grow with the profile pattern, so profiles with different patterns
            // band the same model differently.
            double wave = Math.sin(x * (5.1 + pattern * 0.23) +
                    y * (7.7 + pattern * 0.19) +
                    z * (6.3 + pattern * 0.13));
            wave += 0.45 * Math.sin((x + z) * 15.1 - y * 4.2 + pattern);
            // Example: at position (0, 0, 0) with pattern 0, wave is sin(0) + 0.45 * sin(0) = 0,
            // which is above -0.55 but not above 0.05, so index 1 is chosen.
            int index = wave > 0.65 ? 3 : wave > 0.05 ? 2 : wave > -0.55 ? 1 : 0;
            return colors[index];
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // Stored before forwarding so that a color call following this position uses the same
            // vertex.
            this.x = x; this.y = y; this.z = z;
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // Each channel of the palette color is scaled by the requested channel over 255;
            // palette 0xFF8000 with white input yields (255, 128, 0), while alpha passes through
            // unchanged.
            int color = currentColor();
            delegate.m_6122_(
                    ((color >> 16) & 0xff) * red / 255,
                    ((color >> 8) & 0xff) * green / 255,
                    (color & 0xff) * blue / 255,
                    alpha
            );
            return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }
        @Override public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }
        @Override public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }
        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }
        @Override public void m_5752_() { delegate.m_5752_(); }
        /**
         * Applies the same palette tint as the per-vertex color, using the last stored position.
         */
        @Override public void m_7404_(int r, int g, int b, int a) {
            int color = currentColor();
            delegate.m_7404_(
                    ((color >> 16) & 0xff) * r / 255,
                    ((color >> 8) & 0xff) * g / 255,
                    (color & 0xff) * b / 255,
                    a
            );
        }
        @Override public void m_141991_() { delegate.m_141991_(); }
    }
}
