/*
 * Keeps per-player Control Arms animation state fed by network packets and draws textured, waving
 * tube tendrils from it during client rendering. update() records stance and attack timing keyed
 * by entity id. The client-tick cleanup drops entries whose entity is gone, whose last packet is
 * over 600 ticks old, or whose stance is off with no attack still running. The first-person arm
 * hooks, the extra offhand arm and other players' third-person bodies all consult active() and
 * actionProgress(), then resolve an aim point with targetWorldPoint(). The geometry goes to
 * drawTendril(), which builds an eight-segment four-sided tube. STATES is one plain HashMap shared
 * by all these static hooks.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.mixin.xaero.ItemInHandRendererAccessor;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.client.entity.TentaclePatternVertexConsumer;
import com.obdenix.symbiotesunleashed.symbiote.network.ControlArmsPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side Control Arms visual:
 *
 * <ul>
 *   <li>third person: extend four tendrils from the player's chest toward the attack target</li>
 *   <li>first person: attach two tendrils to the rendered forearm, aimed at the attack target</li>
 *   <li>an extra offhand arm can be rendered after the hands while the stance is active</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class ControlArmsClientRenderer {
    /**
     * Default attack animation length in ticks, used until an action-2 packet sets a clamped
     * duration.
     */
    private static final int ANIMATION_TICKS = 32;
    /**
     * Per-player visual state keyed by entity id (m_19879_), not UUID; entries are created only by
     * update and removed only by cleanup.
     */
    private static final Map<Integer, VisualState> STATES = new HashMap<>();

    /**
     * Reentrancy guard set while the extra offhand arm is drawn, so a nested call back into
     * renderExtraOffhandAfterHands returns at once instead of drawing another arm.
     */
    private static boolean renderingExtraArm;

    /**
     * Mutable animation record for one player; targetId -1 and attackStart -1 mean no target and
     * no attack started yet.
     */
    private static final class VisualState {
        boolean stance;
        int targetId = -1;
        double attackStart = -1.0D;
        int duration = ANIMATION_TICKS;
        /**
         * World time of the most recent packet for this player; cleanup evicts the entry once it
         * falls more than 600 ticks behind.
         */
        long lastPacket;
    }

    private ControlArmsClientRenderer() {
    }

    /**
     * Applies a packet: action 0 ends the stance, 1 starts it, and 2 starts it and begins an
     * attack animation toward targetId; any other action only refreshes lastPacket. Packets
     * arriving while f_91073_ is null are dropped.
     */
    public static void update(ControlArmsPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91073_ == null) {
            return;
        }

        double tickTime = minecraft.f_91073_.m_46467_();

        // computeIfAbsent means even an action-0 packet creates an entry; cleanup removes it on
        // the next tick if no attack is running.
        VisualState state = STATES.computeIfAbsent(packet.playerId(), ignored -> new VisualState());
        state.lastPacket = minecraft.f_91073_.m_46467_();

        if (packet.action() == 0) {
            state.stance = false;
        } else if (packet.action() == 1) {
            state.stance = true;
        } else if (packet.action() == 2) {
            state.stance = true;
            state.targetId = packet.targetId();
            state.attackStart = tickTime;
            // Duration is clamped to 16..80 ticks, so a packet duration of 5 becomes 16 and 200
            // becomes 80. The 9-tick ramp-up and 10-tick ramp-down in actionProgress therefore
            // always fit.
            state.duration = Math.max(16, Math.min(80, packet.duration()));
        }
    }

    @SubscribeEvent
    public static void cleanup(TickEvent.ClientTickEvent event) {
        // Does its work once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91073_ == null) {
            // With no world loaded, all state is discarded, so nothing carries over into the next
            // world.
            STATES.clear();
            return;
        }

        long now = minecraft.f_91073_.m_46467_();

        Iterator<Map.Entry<Integer, VisualState>> iterator = STATES.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, VisualState> entry = iterator.next();
            VisualState state = entry.getValue();
            Entity entity = minecraft.f_91073_.m_6815_(entry.getKey());
            // Entries whose entity id no longer resolves, or that have heard no packet for over
            // 600 ticks, are dropped whatever their stance.
            if (entity == null || now - state.lastPacket > 600L) {
                iterator.remove();
                continue;
            }

            // With the stance off, an entry survives only while its attack may still play:
            // attackStart 100 with duration 32 keeps it until now exceeds 132.
            if (!state.stance && (state.attackStart < 0.0D || now - state.attackStart > state.duration)) {
                iterator.remove();
            }
        }
    }

    /**
     * Renders an extra offhand arm after the first-person hands while the Control Arms stance is active.
     */
    public static void renderExtraOffhandAfterHands(
            ItemInHandRenderer itemInHandRenderer,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffers,
            LocalPlayer player,
            int packedLight
    ) {
        Minecraft minecraft = Minecraft.m_91087_();

        // Bails out while already drawing the extra arm, when any input is missing, when the
        // f_91066_ camera check fails, or when player.m_20145_() is true.
        if (renderingExtraArm
                || player == null
                || itemInHandRenderer == null
                || minecraft.f_91073_ == null
                || !minecraft.f_91066_.m_92176_().m_90612_()
                || player.m_20145_()) {
            return;
        }

        // Only the player whose UUID matches the local player f_91074_ gets the extra arm.
        if (minecraft.f_91074_ == null || !player.m_20148_().equals(minecraft.f_91074_.m_20148_())) {
            return;
        }

        VisualState state = STATES.get(player.m_19879_());

        if (!active(player, state)) {
            return;
        }

        // The arm is drawn only when the offhand stack reports m_41619_ and the main hand does not
        // hold Items.f_42573_.
        if (!player.m_21206_().m_41619_() || player.m_21205_().m_150930_(Items.f_42573_)) {
            return;
        }

        // Depends on the renderer implementing the mixin accessor interface; without it nothing is
        // drawn.
        if (!(itemInHandRenderer instanceof ItemInHandRendererAccessor accessor)) {
            return;
        }

        // The guard flag and pose push come before the try, so the finally always pops the pose
        // and clears the flag, even if arm rendering throws.
        renderingExtraArm = true;
        poseStack.m_85836_();

        try {
            float progress = actionProgress(state, partialTick);
            // Lifts the arm by up to 0.035 as the eased attack progress rises; with no running
            // attack, progress is 0 and no offset is applied.
            poseStack.m_252880_(0.0F, 0.035F * revealCurve(progress), 0.0F);

            // Render the arm opposite to the main arm.
            accessor.symbiotesunleashed$renderPlayerArm(
                    poseStack,
                    buffers,
                    packedLight,
                    1.0F,
                    0.0F,
                    player.m_5737_().m_20828_()
            );
            buffers.m_109911_();
        } finally {
            poseStack.m_85849_();
            renderingExtraArm = false;
        }
    }

    /**
     * Lowest priority with receiveCanceled, so the tendrils are added whatever earlier handlers
     * did with the arm event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onArm(RenderArmEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        AbstractClientPlayer player = event.getPlayer();

        // Only the local player's own first-person arm gets tendrils here.
        if (minecraft.f_91074_ == null || !player.m_20148_().equals(minecraft.f_91074_.m_20148_())) {
            return;
        }

        VisualState state = STATES.get(player.m_19879_());

        if (!active(player, state)) {
            return;
        }

        float progress = actionProgress(state, minecraft.m_91296_());

        // Nothing is drawn outside an attack window, or at its very start while progress is still
        // about zero.
        if (progress <= 0.001F) {
            return;
        }

        // A null texture means no control texture applies to this player, so drawing is skipped.
        ResourceLocation texture = UniversalLivingArmorFirstPersonArms.controlTextureFor(player);

        if (texture == null) {
            return;
        }

        // A PlayerRenderer is needed to supply the player model whose forearm part anchors the
        // tendrils. Age is world time plus partial tick so the waving moves smoothly between
        // ticks.
        if (minecraft.m_91290_().m_114382_(player) instanceof PlayerRenderer playerRenderer) {
            renderFirstPersonTendrils(
                    event.getPoseStack(),
                    event.getMultiBufferSource(),
                    event.getPackedLight(),
                    playerRenderer.m_7200_(),
                    event.getArm(),
                    texture,
                    progress,
                    minecraft.f_91073_.m_46467_() + minecraft.m_91296_(),
                    targetWorldPoint(player, state, minecraft.m_91296_())
            );
        }
    }

    /**
     * Second entry point for the same first-person tendrils, taking pose, buffers and model
     * directly instead of from a RenderArmEvent. It applies the same local-player, active,
     * progress and texture checks as onArm.
     */
    public static void renderAfterPunchyArm(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            AbstractClientPlayer player,
            PlayerModel<AbstractClientPlayer> model,
            HumanoidArm arm
    ) {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91074_ == null || player == null || model == null || !minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            return;
        }

        VisualState state = STATES.get(player.m_19879_());

        if (!active(player, state)) {
            return;
        }

        float progress = actionProgress(state, minecraft.m_91296_());

        if (progress <= 0.001F) {
            return;
        }

        ResourceLocation texture = UniversalLivingArmorFirstPersonArms.controlTextureFor(player);

        if (texture == null) {
            return;
        }

        renderFirstPersonTendrils(
                poseStack,
                buffers,
                packedLight,
                model,
                arm,
                texture,
                progress,
                minecraft.f_91073_.m_46467_() + minecraft.m_91296_(),
                targetWorldPoint(player, state, minecraft.m_91296_())
        );
    }

    /**
     * Draws two tendrils in the chosen forearm's model space. They start 0.06 either side of the
     * arm axis near the wrist and end near the target, which is converted into the same space.
     */
    private static void renderFirstPersonTendrils(
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            PlayerModel<AbstractClientPlayer> model,
            HumanoidArm sideHansArm,
            ResourceLocation texture,
            float progress,
            double age,
            Vec3 worldTarget
    ) {
        // The right arm uses model part f_102811_ and the left uses f_102812_. side flips the
        // lateral offsets and the wave so the left arm mirrors the right.
        ModelPart forearm = sideHansArm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        float side = sideHansArm == HumanoidArm.LEFT ? -1.0F : 1.0F;
        float reveal = revealCurve(progress);

        poseStack.m_85836_();
        // The forearm's angles are saved, zeroed for the transform, and restored in finally,
        // because the model part is shared with the rest of the player rendering.
        float xRot = forearm.f_104203_;
        float yRot = forearm.f_104204_;
        float zRot = forearm.f_104205_;

        try {
            forearm.f_104203_ = 0.0F;
            forearm.f_104204_ = 0.0F;
            forearm.f_104205_ = 0.0F;
            // The part's transform is applied with its angles zeroed, so the arm's current
            // rotation does not tilt the tendril base.
            forearm.m_104299_(poseStack);

            // Move from the shoulder pivot down toward the wrist.
            poseStack.m_252880_(0.0F, 0.57F, -0.05F);

            // The target is converted with the matrix taken after the wrist offset, so localTarget
            // shares coordinates with the start points below.
            Vec3 localTarget = toForearmSpace(poseStack.m_85850_().m_252922_(), worldTarget);
            // A non-invertible pose or a non-finite result yields null; returning inside try still
            // runs the finally, which restores the angles and pops the pose.
            if (localTarget == null) {
                return;
            }
            // Wraps the texture's buffer so the tentacle pattern cached for the local player's
            // UUID is applied to these vertices.
            VertexConsumer consumer = TentaclePatternVertexConsumer.wrap(
                    buffers.m_6299_(RenderType.m_110458_(texture)),
                    SymbioteRenderClientCache.getTentaclePatternId(Minecraft.m_91087_().f_91074_.m_20148_())
            );

            for (int i = 0; i < 2; i++) {
                Vec3 start = new Vec3(i == 0 ? -0.060D : 0.060D, 0.0D, 0.0D);
                // Ends are spread 0.035 either side of the target, mirrored by side, so the two
                // tendrils do not meet in one point.
                Vec3 end = localTarget.m_82520_(side * (i == 0 ? -0.035D : 0.035D), 0.0D, 0.0D);

                // Passing firstPerson true makes the arch dip downward rather than rise.
                drawTendril(consumer, poseStack.m_85850_(), packedLight, start, end, reveal, side, i, age, true);
            }
        } finally {
            forearm.f_104203_ = xRot;
            forearm.f_104204_ = yRot;
            forearm.f_104205_ = zRot;
            poseStack.m_85849_();
        }
    }


    /**
     * Draws four chest tendrils on rendered player bodies. It skips the local player when the
     * f_91066_ camera check holds, since the arm hooks draw that view.
     */
    @SubscribeEvent
    public static void thirdPerson(RenderPlayerEvent.Post event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91066_.m_92176_().m_90612_() && minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            return;
        }

        VisualState state = STATES.get(player.m_19879_());

        if (!active(player, state)) {
            return;
        }

        float progress = actionProgress(state, event.getPartialTick());

        if (progress <= 0.001F) {
            return;
        }

        // Players more than 64 blocks from the camera are skipped; the test compares squared
        // distances.
        Vec3 cameraPosition = minecraft.f_91063_.m_109153_().m_90583_();

        if (cameraPosition.m_82557_(player.m_20182_()) > 64.0D * 64.0D) {
            return;
        }

        // Falls back to the guardian variant texture when the cache holds no usable variant id for
        // this player.
        String variant = SymbioteRenderClientCache.getVariantId(player.m_20148_());
        if (variant == null || variant.isBlank()) {
            variant = "guardian";
        }
        ResourceLocation texture = UniversalLivingArmorFirstPersonArms.controlTextureForVariant(variant);

        VertexConsumer consumer = event.getMultiBufferSource().m_6299_(RenderType.m_110458_(texture));

        // Interpolated body yaw gives a horizontal side vector (cos, 0, sin), used to place
        // tendrils left and right of the chest.
        float yaw = Mth.m_14189_(event.getPartialTick(), player.f_20884_, player.f_20883_);
        double yawRadians = Math.toRadians(yaw);
        Vec3 right = new Vec3(Math.cos(yawRadians), 0.0D, Math.sin(yawRadians));
        Vec3 forward = player.m_20154_();
        Vec3 target = targetWorldPoint(player, state, event.getPartialTick());
        float partialTick = event.getPartialTick();
        // Start and end points are built relative to this interpolated body position and drawn
        // with the event's pose matrix.
        Vec3 bodyOrigin = new Vec3(
                Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_()),
                Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_()),
                Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_())
        );
        Vec3 localTarget = target.m_82546_(bodyOrigin);
        PoseStack poseStack = event.getPoseStack();
        float reveal = revealCurve(progress);

        // Two tendrils per side make four in all. i widens the start offset from 0.320 to 0.355
        // and the end spread from 0.100 to 0.220.
        for (int side : new int[] { -1, 1 }) {
            for (int i = 0; i < 2; i++) {
                // Starts sit 1.37 up, or 0.99 when m_6047_() is true, and 0.48 along the look
                // vector.
                Vec3 start = right.m_82490_(side * (0.320D + i * 0.035D))
                        .m_82520_(0.0D, player.m_6047_() ? 0.99D : 1.37D, 0.0D)
                        .m_82549_(forward.m_82490_(0.48D));

                Vec3 end = localTarget.m_82549_(right.m_82490_(side * (0.100D + i * 0.120D)));

                // Spans longer than 10 are cut to 9.8 along the same direction, so a 15-long span
                // becomes 9.8.
                if (end.m_82546_(start).m_82556_() > 10.0D * 10.0D) {
                    end = start.m_82549_(end.m_82546_(start).m_82541_().m_82490_(9.8D));
                }

                // Age uses the player's own tick counter plus partial tick, so each player's
                // tendrils wave on their own clock.
                drawTendril(consumer, poseStack.m_85850_(), event.getPackedLight(), start, end, reveal, side, i, player.f_19797_ + event.getPartialTick(), false);
            }
        }
    }

    /**
     * Returns the aim point. A live target (m_6084_) in the player's world gives its interpolated
     * centre at 52% of its height, capped at 10 from the eye. Otherwise the point is 6 ahead of
     * the eye along the view vector.
     */
    private static Vec3 targetWorldPoint(AbstractClientPlayer player, VisualState state, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91073_ != null && state != null && state.targetId >= 0) {
            Entity entity = player.m_9236_().m_6815_(state.targetId);

            if (entity != null && entity.m_6084_() && entity.m_9236_() == player.m_9236_()) {
                double x = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
                double y = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()) + entity.m_20206_() * 0.52D;
                double z = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
                Vec3 point = new Vec3(x, y, z);
                Vec3 eye = player.m_20299_(partialTick);
                Vec3 delta = point.m_82546_(eye);

                // A target 20 away along +x gives eye plus (10, 0, 0).
                if (delta.m_82556_() > 10.0D * 10.0D) {
                    return eye.m_82549_(delta.m_82541_().m_82490_(10.0D));
                }

                return point;
            }
        }

        return player.m_20299_(partialTick).m_82549_(player.m_20252_(partialTick).m_82490_(6.0D));
    }


    /**
     * Converts a world-space target into the current first-person forearm/hand model-part coordinate space.
     */
    private static Vec3 toForearmSpace(Matrix4f modelPose, Vec3 worldPoint) {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91073_ == null || worldPoint == null) {
            return null;
        }

        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPos = camera.m_90583_();
        // Subtracting the camera position before the float cast keeps the values small; aim points
        // lie at most 10 from the eye.
        Vector3f cameraRelative = new Vector3f(
                (float) (worldPoint.f_82479_ - cameraPos.f_82479_),
                (float) (worldPoint.f_82480_ - cameraPos.f_82480_),
                (float) (worldPoint.f_82481_ - cameraPos.f_82481_)
        );

        // Undo the camera rotation to get into view space, then invert the model pose.
        cameraRelative.rotate(new Quaternionf(camera.m_253121_()).conjugate());

        Matrix4f local = new Matrix4f(modelPose);
        // A near-zero determinant means the pose cannot be inverted, so null is returned instead
        // of an unusable result.
        if (Math.abs(local.determinant()) < 0.00000001F) {
            return null;
        }
        local.invert().transformPosition(cameraRelative);

        // Non-finite output is rejected so NaN or infinity never reaches the vertex buffer.
        if (!Float.isFinite(cameraRelative.x) || !Float.isFinite(cameraRelative.y) || !Float.isFinite(cameraRelative.z)) {
            return null;
        }

        return new Vec3(cameraRelative.x, cameraRelative.y, cameraRelative.z);
    }

    /**
     * Reports whether this player's Control Arms stance is currently shown; a null player yields
     * false.
     */
    public static boolean shouldPoseThirdPerson(AbstractClientPlayer player) {
        return active(player, player == null ? null : STATES.get(player.m_19879_()));
    }

    /**
     * Shown only when the state has stance set and m_5833_() is false. The local player also needs
     * living armor active and not full hiding per SymbioteClientState; other players depend on
     * SymbioteRenderClientCache.
     */
    private static boolean active(AbstractClientPlayer player, VisualState state) {
        if (state == null || !state.stance || player == null || player.m_5833_()) {
            return false;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(player.m_20148_())) {
            return SymbioteClientState.isLivingArmorActive() && !SymbioteClientState.isFullHiding();
        }

        return SymbioteRenderClientCache.isLivingArmorActive(player.m_20148_());
    }

    /**
     * Envelope from 0 to 1 over an attack: it ramps up over the first 9 ticks, holds at 1, then
     * ramps down over the last 10. With duration 32, age 4.5 gives 0.5, age 20 gives 1, age 27
     * gives 0.5, and any age past 32 gives 0.
     */
    private static float actionProgress(VisualState state, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();

        if (state == null || state.attackStart < 0.0D || minecraft.f_91073_ == null) {
            return 0.0F;
        }

        float age = (float) (minecraft.f_91073_.m_46467_() - state.attackStart + partialTick);

        if (age < 0.0F || age > state.duration) {
            return 0.0F;
        }

        if (age < 9.0F) {
            return Mth.m_14036_(age / 9.0F, 0.0F, 1.0F);
        }

        if (age > state.duration - 10.0F) {
            return Mth.m_14036_((state.duration - age) / 10.0F, 0.0F, 1.0F);
        }

        return 1.0F;
    }

    /**
     * Smoothstep easing for t in 0..1: it gives 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at
     * both ends.
     */
    private static float revealCurve(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Builds a tapering four-sided tube along an arched, waving path from start toward
     * requestedEnd, with the span shortened by reveal.
     */
    private static void drawTendril(
            VertexConsumer vertexConsumer,
            PoseStack.Pose pose,
            int packedLight,
            Vec3 start,
            Vec3 requestedEnd,
            float reveal,
            float side,
            int lane,
            double age,
            boolean firstPerson
    ) {
        if (reveal <= 0.001F) {
            return;
        }

        // reveal scales the whole span, so at reveal 0.5 the tendril reaches only halfway.
        Vec3 vector = requestedEnd.m_82546_(start).m_82490_(reveal);
        Vec3 direction = vector.m_82541_();

        // A zero-length span normalizes to a zero vector and is skipped.
        if (direction.m_82556_() < 0.000001D) {
            return;
        }

        // The side axis comes from crossing with up; when the direction is vertical that product
        // vanishes, so the x axis is used instead.
        Vec3 axisSeed = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 binormal = direction.m_82537_(axisSeed);

        if (binormal.m_82556_() < 0.000001D) {
            axisSeed = new Vec3(1.0D, 0.0D, 0.0D);
            binormal = direction.m_82537_(axisSeed);
        }

        binormal = binormal.m_82541_();
        // direction, binormal and binormalB form an orthonormal frame around the tube's axis.
        Vec3 binormalB = direction.m_82537_(binormal).m_82541_();

        int segments = 8;
        Vec3[] points = new Vec3[segments + 1];

        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            // The wave travels along the tendril over time, vanishes at both ends through sin(pi
            // t), and peaks at 0.12. lane shifts its phase by 1.7 so neighbouring tendrils differ.
            double wave = Math.sin(age * 0.17D - t * 4.10D + lane * 1.7D) * Math.sin(Math.PI * t) * 0.120D;
            // Ring positions follow smoothstep in t, so they crowd together near both ends.
            double reveal2 = t * t * (3.0D - 2.0D * t);
            // The arch peaks at 0.47 mid-span, scaled by reveal.
            double lift = (firstPerson ? -0.47D : 0.47D) * Math.sin(Math.PI * t) * reveal;
            points[i] = start.m_82549_(vector.m_82490_(reveal2)).m_82520_(0.0D, lift, 0.0D).m_82549_(binormal.m_82490_(wave * side));
        }

        for (int i = 0; i < segments; i++) {
            float t0 = i / (float) segments;
            float t1 = (i + 1.0F) / (float) segments;
            // The radius tapers from 0.095 at the base to 0.095 * 0.28 = 0.0266 at the tip.
            double r0 = 0.095D * (1.0D - 0.72D * t0);
            double r1 = 0.095D * (1.0D - 0.72D * t1);

            for (int face = 0; face < 4; face++) {
                // Four faces with corners at 45-degree offsets; u runs 0..1 around the tube and v
                // runs 0..1 along it.
                double a0 = face * Math.PI / 2.0D + Math.PI / 4.0D;
                double a1 = (face + 1) * Math.PI / 2.0D + Math.PI / 4.0D;

                Vec3 n0 = binormal.m_82490_(Math.cos(a0)).m_82549_(binormalB.m_82490_(Math.sin(a0)));
                Vec3 n1 = binormal.m_82490_(Math.cos(a1)).m_82549_(binormalB.m_82490_(Math.sin(a1)));

                Vec3 v0 = points[i].m_82549_(n0.m_82490_(r0));
                Vec3 v1 = points[i].m_82549_(n1.m_82490_(r0));
                Vec3 v2 = points[i + 1].m_82549_(n1.m_82490_(r1));
                Vec3 v3 = points[i + 1].m_82549_(n0.m_82490_(r1));

                // Each face is a quad v0, v1, v2, v3 whose normals point outward from the axis at
                // each corner.
                vertex(vertexConsumer, pose, v0, face * 0.25F, t0, packedLight, n0);
                vertex(vertexConsumer, pose, v1, (face + 1) * 0.25F, t0, packedLight, n1);
                vertex(vertexConsumer, pose, v2, (face + 1) * 0.25F, t1, packedLight, n1);
                vertex(vertexConsumer, pose, v3, face * 0.25F, t1, packedLight, n0);
            }
        }
    }

    /**
     * Emits one vertex: position through the pose matrix, opaque white colour, the given UV, the
     * OverlayTexture.f_118083_ overlay, packed light, and the normal through the pose's normal
     * matrix.
     */
    private static void vertex(VertexConsumer vertexConsumer, PoseStack.Pose pose, Vec3 position, float u, float v, int packedLight, Vec3 normal) {
        vertexConsumer
                .m_252986_(pose.m_252922_(), (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }
}
