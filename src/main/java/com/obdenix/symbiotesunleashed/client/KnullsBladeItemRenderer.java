/*
 * Renders the Knull's blade item (ExpansionContent.KNULLS_BLADE) through one shared renderer whose
 * LivingSwordTimeline produces a frame for each draw. Held contexts sample the timeline with a key
 * per hand, so the blade animates, while other contexts draw a fixed frame. A RenderHandEvent
 * handler keeps sampling the first-person key after the blade leaves the hand, so the retraction
 * plays out. Every path ends in renderInContext, which sets the shared transform and passes world
 * time to LivingSwordModel.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class KnullsBladeItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Built on first use through instance(), because the constructor reads from the running
     * Minecraft client.
     */
    private static KnullsBladeItemRenderer INSTANCE;
    /**
     * There is one timeline per renderer, so the item path and the hand-event path, which both go
     * through the single instance, share the same keyed state.
     */
    private final LivingSwordTimeline timeline = new LivingSwordTimeline();

    private KnullsBladeItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    public static KnullsBladeItemRenderer instance() {
        if (INSTANCE == null) INSTANCE = new KnullsBladeItemRenderer();
        return INSTANCE;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        boolean held = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        LivingSwordTimeline.Frame frame;
        if (held) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            boolean firstPerson = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
            // First-person keys depend only on the local player's UUID and side. They match the
            // keys in renderAfterUnequip, so its release samples continue the same timeline.
            // Third-person keys use the stack's identity hash and context name, so each stack
            // object and view keeps its own state.
            String key = firstPerson && player != null
                    ? player.m_20148_() + (context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    ? ":physical_first_left" : ":physical_first_right")
                    : "physical_item_" + System.identityHashCode(stack) + ":" + context.name();
            // Passing true marks the blade as held, while renderAfterUnequip samples the same key
            // with false.
            frame = timeline.sample(key, true, System.nanoTime());
        } else {
            // Non-held contexts get a fixed frame instead of a timeline sample, so they create no
            // timeline state.
            frame = new LivingSwordTimeline.Frame(1.0F, 100,
                    0.22F, true);
        }
        if (!frame.visible()) return;
        renderInContext(pose, buffers, light, frame);
    }

    /**
     * Public entry for drawing a frame outside item rendering, using the same transform that items
     * use.
     */
    public static void renderDetached(PoseStack pose, MultiBufferSource buffers, int light,
                                      LivingSwordTimeline.Frame frame) {
        renderInContext(pose, buffers, light, frame);
    }

    private static void renderInContext(PoseStack pose, MultiBufferSource buffers, int light,
                                        LivingSwordTimeline.Frame frame) {
        pose.m_85836_();
        try {
            // Centre the model in the item's unit cube and scale its pixel units down.
            pose.m_252880_(0.5F, 0.5F, 0.5F);
            pose.m_85841_(0.03875F, 0.03875F, 0.03875F);
            pose.m_252880_(-8.0F, -1.0F, -8.0F);
            // Uses 0 ticks when no world is loaded, and otherwise game time plus the partial tick
            // so the animation moves smoothly between ticks.
            double ticks = Minecraft.m_91087_().f_91073_ == null
                    ? 0.0D
                    : Minecraft.m_91087_().f_91073_.m_46467_()
                    + (double) Minecraft.m_91087_().m_91296_();
            LivingSwordModel.render(pose, buffers, light, frame, ticks);
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Keeps drawing the blade's first-person timeline for a hand that no
     * longer holds it, so the retraction can finish.
     */
    @SubscribeEvent
    public static void renderAfterUnequip(RenderHandEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        boolean main = event.getHand() == InteractionHand.MAIN_HAND;
        ItemStack held = main ? player.m_21205_() : player.m_21206_();
        // Returns while the blade is still in this hand, because the item renderer already draws
        // it, so this handler only covers a hand that has let go.
        if (held.m_150930_(ExpansionContent.KNULLS_BLADE.get())) return;
        LivingSwordTimeline.Frame frame = instance().timeline.sample(
                player.m_20148_() + (player.m_5737_() == HumanoidArm.RIGHT == main
                        ? ":physical_first_right" : ":physical_first_left"),
                false, System.nanoTime());
        // Once the released timeline reports the frame as not visible, nothing more is drawn for
        // that hand.
        if (!frame.visible()) return;

        // True when the hand being drawn is on the right side, meaning the main hand of a
        // right-handed player or the off hand of a left-handed one.
        boolean right = player.m_5737_() == HumanoidArm.RIGHT == main;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        try {
            // Move to the hand's first-person position on the matching side.
            pose.m_252880_(right ? 0.56F : -0.56F, -0.52F, -0.72F);
            pose.m_252781_(Axis.f_252436_.m_252977_(right ? -15.0F : 15.0F));
            pose.m_252880_(right ? 0.046875F : -0.046875F, 0.1875F, 0.0F);
            pose.m_252781_(Axis.f_252529_.m_252977_(-8.0F));
            pose.m_252781_(Axis.f_252403_.m_252977_(right ? 24.0F : -24.0F));
            pose.m_85841_(0.75F, 0.75F, 0.75F);
            renderInContext(pose, event.getMultiBufferSource(), event.getPackedLight(), frame);
        } finally {
            pose.m_85849_();
        }
    }
}
