/*
 * Render layer added to every player renderer that draws the all-black living sword on the right
 * arm, plus a detached blade on either side. One shared timeline is sampled each frame under keys
 * built from the player's UUID and a suffix, with a wanted flag and the current nanoTime, and
 * returns a frame that says whether and how to draw. The third-person layer and the first-person
 * RenderHandEvent hook use separate keys, so each view animates on its own. The living sword is
 * wanted only while the all-black armor is active and KNULLS_BLADE is not in the slot checked
 * first.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AllBlackLivingSwordLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
	/**
	 * Static and shared by every renderer instance; entries are separated only by their string
	 * keys.
	 */
	private static final LivingSwordTimeline TIMELINE = new LivingSwordTimeline();

	private AllBlackLivingSwordLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
		super(parent);
	}

	@SubscribeEvent
	public static void layers(EntityRenderersEvent.AddLayers event) {
		// One layer instance per skin renderer, all drawing from the same timeline.
		for (String skin : event.getSkins()) {
			PlayerRenderer renderer = event.getSkin(skin);
			if (renderer != null)
				renderer.m_115326_(new AllBlackLivingSwordLayer(renderer));
		}
	}

	private static boolean wants(AbstractClientPlayer player) {
		if (player == null || !AllBlackClientCache.isAllBlack(player.m_20148_()) || !AllBlackClientCache.isArmorActive(player.m_20148_()))
			return false;
		// Holding KNULLS_BLADE in this slot suppresses the living sword.
		if (player.m_21205_().m_150930_(ExpansionContent.KNULLS_BLADE.get()))
			return false;

		Minecraft client = Minecraft.m_91087_();
		// For the local player the decision comes from SymbioteClientState (variant all_black,
		// living armor on, not fully hiding, ability 1); other players rely on the synced flag in
		// AllBlackClientCache.
		if (client.f_91074_ != null && client.f_91074_.m_20148_().equals(player.m_20148_()))
			return "all_black".equals(SymbioteClientState.getVariantId())
					&& SymbioteClientState.isLivingArmorActive()
					&& !SymbioteClientState.isFullHiding()
					&& SymbioteClientState.getSelectedAbility() == 1;

		return AllBlackClientCache.isSwordSelected(player.m_20148_());
	}

	@Override
	public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
					   float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
		if (player == null)
			return;

		// All three timelines are sampled before the early return below, so they keep advancing on
		// frames where nothing is drawn.
		LivingSwordTimeline.Frame living = TIMELINE.sample(player.m_20148_() + ":living_right",
				wants(player), System.nanoTime());
		LivingSwordTimeline.Frame physical = TIMELINE.sample(player.m_20148_() + ":physical_right",
				player.m_21205_().m_150930_(ExpansionContent.KNULLS_BLADE.get()), System.nanoTime());
		LivingSwordTimeline.Frame offhand = TIMELINE.sample(player.m_20148_() + ":physical_left",
				player.m_21206_().m_150930_(ExpansionContent.KNULLS_BLADE.get()), System.nanoTime());
		if (player.m_5833_() || !player.m_6084_() || player.m_20145_())
			return;

		if (living.visible())
			drawAttached(pose, buffers, light, this.m_117386_().f_102811_, living, age);
		// The detached blade is drawn only when the slot no longer holds KNULLS_BLADE but its
		// timeline still reports it visible.
		if (!player.m_21205_().m_150930_(ExpansionContent.KNULLS_BLADE.get()) && physical.visible())
			drawUnequippedPhysical(pose, buffers, light, HumanoidArm.RIGHT, physical);
		if (!player.m_21206_().m_150930_(ExpansionContent.KNULLS_BLADE.get()) && offhand.visible())
			drawUnequippedPhysical(pose, buffers, light, HumanoidArm.LEFT, offhand);
	}

	/**
	 * Draws only for the right arm; the time passed is the player's tick counter plus the client's
	 * partial-tick value.
	 */
	public static void firstPerson(PoseStack pose, MultiBufferSource buffers, int light,
								   AbstractClientPlayer player, ModelPart rightArm, HumanoidArm hand) {
		if (player == null || hand != HumanoidArm.RIGHT)
			return;

		LivingSwordTimeline.Frame frame = TIMELINE.sample(player.m_20148_() + ":living_first",
				wants(player), System.nanoTime());
		if (!frame.visible())
			return;

		drawAttached(pose, buffers, light, rightArm, frame, player.f_19797_ + Minecraft.m_91087_().m_91296_());
	}

	@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
	public static final class HeldItemHook {
		private HeldItemHook() {
		}

		@SubscribeEvent
		public static void hand(RenderHandEvent event) {
			// Only the main-hand event proceeds, and the sword is then drawn on the right-arm part
			// of the local player's renderer model.
			if (event.getHand() != InteractionHand.MAIN_HAND || event.getItemStack().m_41619_())
				return;

			Minecraft mc = Minecraft.m_91087_();
			if (mc.f_91074_ == null
					|| !(mc.m_91290_().m_114382_(mc.f_91074_) instanceof PlayerRenderer renderer))
				return;

			AllBlackLivingSwordLayer.firstPerson(
					event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(),
					mc.f_91074_, renderer.m_7200_().f_102811_, HumanoidArm.RIGHT);
		}
	}

	private void drawUnequippedPhysical(PoseStack pose, MultiBufferSource buffers, int light,
										HumanoidArm side, LivingSwordTimeline.Frame frame) {
		// The push and pop sit in try/finally so a failure while rendering cannot leave the shared
		// pose stack unbalanced.
		pose.m_85836_();
		try {
			this.m_117386_().m_6002_(side, pose);
			pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
			pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
			// The sideways offset and the 42-degree tilt below are mirrored by side, so the left
			// blade is a reflection of the right.
			pose.m_252880_((side == HumanoidArm.RIGHT ? 1.0F : -1.0F) / 16.0F, 0.125F, -0.625F);
			pose.m_252880_(0.0F, 0.1875F, 0.03125F);
			pose.m_252781_(Axis.f_252403_.m_252977_(side == HumanoidArm.RIGHT ? 42.0F : -42.0F));
			pose.m_85841_(0.68F, 0.68F, 0.68F);
			KnullsBladeItemRenderer.renderDetached(pose, buffers, light, frame);
		} finally {
			pose.m_85849_();
		}
	}

	private static void drawAttached(PoseStack pose, MultiBufferSource buffers, int light,
									 ModelPart arm, LivingSwordTimeline.Frame frame, float time) {
		pose.m_85836_();
		try {
			arm.m_104299_(pose);
			// The negative y scale flips the model's vertical axis; the translation that follows
			// is in the scaled model units.
			pose.m_85841_(0.0375F, -0.0375F, 0.0375F);
			pose.m_252880_(-8.0F, -10.0F, -8.5F);
			LivingSwordModel.render(pose, buffers, light, frame, time);
		} finally {
			pose.m_85849_();
		}
	}
}
