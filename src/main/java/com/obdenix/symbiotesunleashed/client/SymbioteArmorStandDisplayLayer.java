/*
 * Draws a symbiote armor display on armor stands whose chest slot holds a filled vial, by adding
 * an extra render layer to the armor stand renderer during client setup. Each frame the layer
 * reads the species id and optional addon id from the chest item, puts one shared player-shaped
 * model into a fixed pose, and then draws the all_black model, an authored static model, or a
 * scaled textured mannequin with an emissive overlay. A mantle is drawn last. ArmorStandMantlePose
 * draws it only when TendrilFxRenderer.renderFrozenArmorStandMantle returns false.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteStandDisplayEvents;
import com.obdenix.symbiotesunleashed.symbiote.client.entity.TendrilFxRenderer;

import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ArmorStandRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SymbioteArmorStandDisplayLayer extends RenderLayer<ArmorStand, ArmorStandArmorModel> {
   /**
    * Built once per renderer from the player model layer and reused for every stand, so whatever
    * pose the last stand left on it is overwritten before each draw.
    */
   private final PlayerModel<ArmorStand> mannequin;

   private SymbioteArmorStandDisplayLayer(RenderLayerParent<ArmorStand, ArmorStandArmorModel> renderer,
                                          PlayerModel<ArmorStand> mannequin) {
      super(renderer);
      this.mannequin = mannequin;
      // Sets f_104207_ to false on six mannequin parts, once at construction; nothing in this
      // class sets them back, so the change holds for every later frame.
      mannequin.f_102809_.f_104207_ = false;
      mannequin.f_103378_.f_104207_ = false;
      mannequin.f_103374_.f_104207_ = false;
      mannequin.f_103375_.f_104207_ = false;
      mannequin.f_103376_.f_104207_ = false;
      mannequin.f_103377_.f_104207_ = false;
   }

   @SubscribeEvent
   public static void addLayers(EntityRenderersEvent.AddLayers event) {
      // getRenderer can return null when no armor stand renderer is present, and then no layer is
      // added.
      ArmorStandRenderer renderer = event.getRenderer(EntityType.f_20529_);
      if (renderer != null) {
         renderer.m_115326_(new SymbioteArmorStandDisplayLayer(renderer,
               new PlayerModel<>(event.getEntityModels().m_171103_(ModelLayers.f_171162_), false)));
      }
   }

   @Override
   public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, ArmorStand stand, float limbSwing,
                       float limbAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
      ItemStack chestItem = stand.m_6844_(EquipmentSlot.CHEST);
      // Stands without a filled vial in the chest slot get nothing from this layer, not even a
      // mantle.
      if (!SymbioteStandDisplayEvents.isFilledVial(chestItem)) {
         return;
      }
      ResourceLocation addonId = SymbioteStandDisplayEvents.addonSpeciesId(chestItem);
      String speciesId = SymbioteStandDisplayEvents.speciesId(chestItem);
      // Null, blank and reserved_ ids return before the pose is touched, so the mantle step is
      // skipped as well.
      if (speciesId == null || speciesId.isBlank() || speciesId.startsWith("reserved_")) {
         return;
      }

      // Needed on every call because the mannequin is shared by all stands and nothing else resets
      // it here.
      setFrozenIdlePose(mannequin);
      if ("all_black".equals(speciesId) && AllBlackArmorBlockbenchModel.isAvailable()) {
         // Each m_85836_ is paired with an m_85849_ in a finally block, so the stack is restored
         // even if a model render throws.
         stack.m_85836_();
         try {
            AllBlackArmorBlockbenchModel.render(stack, buffers, light, mannequin, 1.0f);
            AllBlackArmorBlockbenchModel.renderNewHead(stack, buffers, light, mannequin, 1.0f);
         } finally {
            stack.m_85849_();
         }
      } else if (!drawAuthoredStaticModel(speciesId, addonId, stack, buffers, light)) {
         String texture = textureName(speciesId);
         // With an addon id, the textureName result is discarded and the addon's parent strain
         // names the texture. An unregistered addon id falls back to guardian, giving
         // textures/entity/living_armor_guardian.png.
         if (addonId != null) {
            AddonSymbioteDefinition addon = AddonSymbioteRegistry.find(addonId);
            texture = addon == null ? "guardian" : addon.parentStrain().m_7912_();
         }
         // Null only when there is no addon id and textureName rejected the species id; then no
         // armor is drawn but the mantle still is.
         if (texture != null) {
            ResourceLocation base = texture("living_armor_", texture);
            stack.m_85836_();
            try {
               stack.m_85841_(1.037f, 1.037f, 1.037f);
               mannequin.m_7695_(stack, buffers.m_6299_(RenderType.m_110458_(base)), light,
                     OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
            } finally {
               stack.m_85849_();
            }
            // Emissive overlay drawn slightly larger at full brightness
            stack.m_85836_();
            try {
               stack.m_85841_(1.039f, 1.039f, 1.039f);
               mannequin.m_7695_(stack, buffers.m_6299_(RenderType.m_110488_(
                           texture("living_armor_", texture + "_emissive"))),
                     15728880, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
            } finally {
               stack.m_85849_();
            }
         }
      }

      if (!TendrilFxRenderer.renderFrozenArmorStandMantle(stack, buffers, light, m_117386_(), stand, speciesId)) {
         ArmorStandMantlePose.render(stack, buffers, light, m_117386_(), chestItem, speciesId);
      }
   }

   /**
    * Writes constant values into three fields on each of six parts, so the result does not depend
    * on what an earlier stand left on the model.
    */
   private static void setFrozenIdlePose(PlayerModel<?> model) {
      model.f_102808_.f_104203_ = -0.035f;
      model.f_102808_.f_104204_ = model.f_102808_.f_104205_ = 0.0f;
      model.f_102810_.f_104203_ = 0.012f;
      model.f_102810_.f_104204_ = model.f_102810_.f_104205_ = 0.0f;
      model.f_102811_.f_104203_ = -0.13f;
      model.f_102811_.f_104204_ = 0.0f;
      model.f_102811_.f_104205_ = 0.09f;
      model.f_102812_.f_104203_ = 0.10f;
      model.f_102812_.f_104204_ = 0.0f;
      model.f_102812_.f_104205_ = -0.09f;
      model.f_102813_.f_104203_ = 0.055f;
      model.f_102813_.f_104204_ = model.f_102813_.f_104205_ = 0.0f;
      model.f_102814_.f_104203_ = -0.055f;
      model.f_102814_.f_104204_ = model.f_102814_.f_104205_ = 0.0f;
   }

   /**
    * Returns true only when HybridBlockbenchModel.renderStatic reports a draw. An addon id takes
    * precedence over the species id, and an addon id with no registered definition returns false,
    * which sends the caller to the guardian texture fallback.
    */
   private static boolean drawAuthoredStaticModel(String speciesId, ResourceLocation addonId,
                                                  PoseStack stack,
                                                  MultiBufferSource buffers,
                                                  int light) {
      if (addonId != null) {
         AddonSymbioteDefinition addon = AddonSymbioteRegistry.find(addonId);
         return addon != null && HybridBlockbenchModel.renderStatic(
               addon.model(), addon.texture(), addon.animation(), stack, buffers, light);
      }
      // These three species use a model name that differs from the texture name. For example,
      // nexus loads models/entity/nexus_living_armor_full_animations.bbmodel with
      // textures/entity/nexus_symbiote.png.
      if ("desicorian".equals(speciesId) || "nexus".equals(speciesId) || "veyl".equals(speciesId)) {
         String model = switch (speciesId) {
            case "desicorian" -> "desicorian_living_armor_full_animations";
            case "nexus" -> "nexus_living_armor_full_animations";
            default -> "veyl_living_armor_display";
         };
         return HybridBlockbenchModel.renderStatic(
               new ResourceLocation("symbiotesunleashed", "models/entity/" + model + ".bbmodel"),
               new ResourceLocation("symbiotesunleashed", "textures/entity/" + speciesId + "_symbiote.png"),
               stack, buffers, light);
      }
      // Here the model and texture share one base name; royal, for example, loads
      // prince_symbiote.bbmodel and prince_symbiote.png. Unlisted species return false.
      String model = switch (speciesId) {
         case "guardian", "predator", "biohazard", "hybrid", "voidborn",
               "juggernaut", "maul", "thalasel", "cyanide", "praetyr", "reaper",
               "vespera", "orryx", "maeve", "vharaxis", "nyctus", "eclipse", "virelle",
               "plasma", "netherrack", "viridian", "mirra", "rose" ->
               speciesId + "_symbiote";
         case "royal" -> "prince_symbiote";
         case "hyperion" -> "hyperion_symbiote";
         case "faesaral" -> "faesaral_small";
         default -> null;
      };
      if (model == null) return false;
      return HybridBlockbenchModel.renderStatic(
            new ResourceLocation("symbiotesunleashed", "models/entity/" + model + ".bbmodel"),
            new ResourceLocation("symbiotesunleashed", "textures/entity/" + model + ".png"),
            stack, buffers, light);
   }

   /**
    * Four species map to differently named textures. Any other id is kept only if it is 1 to 64
    * lowercase letters, digits or underscores, and otherwise becomes null. For example, "guardian"
    * is kept, while "Guardian" fails on the capital letter.
    */
   private static String textureName(String speciesId) {
      return switch (speciesId) {
         case "blight" -> "rook";
         case "hyperion" -> "rayquaza";
         case "faesaral" -> "cyan_apex";
         case "luxumbra" -> "negative";
         default -> speciesId.matches("[a-z0-9_]{1,64}") ? speciesId : null;
      };
   }

   /**
    * For example, prefix living_armor_ and name maul_emissive give
    * textures/entity/living_armor_maul_emissive.png.
    */
   private static ResourceLocation texture(String prefix, String name) {
      return new ResourceLocation("symbiotesunleashed", "textures/entity/" + prefix + name + ".png");
   }
}
