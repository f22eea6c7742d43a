/*
 * Builds the 3D path that a tendril effect entity follows from its local origin to its local
 * target, as 32 sampled points. buildDesiredSpline first chooses curve control points for one
 * case: a crawler leg, one of several mode 3 mantle layouts keyed on the tendril's visual flags
 * and slot, a climbing transition, a mass bridge, or a default arc. It then samples either a cubic
 * or a six-point curve and adds a time-driven sway for that case. Later passes pitch, reshape and
 * smooth the points, and can pull the tail into rings around a grabbed entity or a guarded block.
 * The only state outside the arguments is the cached VARIANTS_BY_ORDINAL table.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The spline code is a static helper, so its result depends only on its arguments and the shared
 * variant table, not on any renderer instance state.
 */
public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {
    /**
     * Cached once so that visual ordinals can be mapped to variants without building a new
     * values() array on every frame. Every lookup below checks the ordinal against its length
     * first, so an out-of-range ordinal simply matches no variant.
     */
    private static final SymbioteVariant[] VARIANTS_BY_ORDINAL = SymbioteVariant.values();

    // Builds the desired spine of a tendril from origin to target as 32 sampled points,
    // then layers idle waves, wrap rings and block-hugging curls on top of it.
    private static Vec3[] buildDesiredSpline(TendrilFxEntity tendril, Vec3 localOrigin, Vec3 localTarget, Entity owner, float partialTick) {
        Vec3 delta = localTarget.m_82546_(localOrigin);
        // The distance is floored at 0.001 so the 1.0 / dist on the next line never divides by
        // zero when the origin and target coincide.
        double dist = Math.max(0.001, delta.m_82553_());
        Vec3 dir = delta.m_82490_(1.0 / dist);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 side = dir.m_82537_(up);
        // When the tendril points almost straight up or down, the first side vector falls under
        // the 1e-6 magnitude check. A second reference axis (1, 0, 0) is then used, so side never
        // collapses to a zero vector.
        if (side.m_82556_() < 1.0E-6) {
            side = dir.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        side = side.m_82541_();
        // up is rebuilt from side and dir so that the three axes used below stay consistent with
        // each other even when the target is well above or below the origin.
        up = side.m_82537_(dir).m_82541_();
        // The absolute value mirrors a negative amplitude, and the 0.05 floor keeps a minimum bow
        // even when the amplitude is zero.
        double arc = Math.max(0.05, Math.abs(tendril.getArcAmplitude()));
        double arcAngle = tendril.getArcAngle();
        // upArc blends side and up by arcAngle. An angle of 0 gives pure side and pi/2 gives pure
        // up, so the default and mass-bridge curves bow in the direction the entity chooses.
        Vec3 upArc = side.m_82490_(Math.cos(arcAngle)).m_82549_(up.m_82490_(Math.sin(arcAngle))).m_82541_();
        // While this stays null, sampling uses the four-point cubic. The mantle layouts that need
        // a shoulder and elbow fill it with six points instead.
        Vec3[] groupAOverride = null;
        boolean guardianLivingArmor = false;
        Vec3 guardianSide = side;
        boolean crawlerArm = isFreeSymbioteCrawlerTendril(tendril, owner);
        // Vaelthorn visuals, and negative-mantle visuals in slots 6 and 7, never take the
        // passive-defense layouts, even when they are flagged as passive-defense arms.
        boolean passiveDefenseTendril = tendril.isPassiveDefenseArm() && !tendril.isVaelthornVisual() && !(tendril.isNegativeMantleVisual() && (tendril.getMantleSlot() == 6 || tendril.getMantleSlot() == 7));
        // A bridge applies only to non-crawler mode 1 tendrils of arm kind 5 that are owned by a
        // SymbioteMassEntity.
        boolean massBridge = !crawlerArm && owner instanceof SymbioteMassEntity && tendril.getMode() == 1 && tendril.getArmKind() == 5;
        Vec3 c1;
        Vec3 c2;
        // Crawler legs rise from the origin, bend outward and drop onto the target. All offsets
        // scale with reach, so a leg whose target sits on its root lies almost flat.
        if (crawlerArm) {
            Vec3 horizontal = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
            // The leg's heading ignores height. If the offset is purely vertical it falls back to
            // dir with the height dropped, and if that is vertical too, to a fixed (0, 0, 1).
            Vec3 forward = horizontal.m_82556_() > 1.0E-6 ? horizontal.m_82541_() : new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
            if (forward.m_82556_() < 1.0E-6) {
                forward = new Vec3(0.0, 0.0, 1.0);
            }
            else {
                forward = forward.m_82541_();
            }
            Vec3 lateral = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
            // Without a mass owner the code assumes 9 legs. The rounded hover angle is used as the
            // leg index, bounded to the valid leg range.
            int legCount = owner instanceof SymbioteMassEntity mass ? mass.getVariant().walkingLegCount() : 9;
            int leg = Mth.m_14045_(Math.round(tendril.getHoverBaseAngle()), 0, legCount - 1);
            // Even legs splay to one side and odd legs to the other: leg 4 gives -1 and leg 3
            // gives +1.
            double legSide = (leg & 1) == 0 ? -1.0 : 1.0;
            double horizontalDist = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
            // Reach grows with distance up to 0.8 blocks. Beyond that the input is capped at 1.
            double reach = smoothstep((float) Mth.m_14008_(dist / 0.8, 0.0, 1.0));
            // Legs are staggered in height by leg index modulo 3: leg 3 gives -0.045, leg 4 gives
            // 0 and leg 5 gives +0.045.
            double phase = (leg % 3 - 1) * 0.045;
            // Example with a horizontal distance of 2 and leg 4 at full reach: lift is 0.74 + 0 +
            // min(0.36, 0.24) = 0.98, elbow is min(0.46, 0.38) = 0.38, and targetShelf is
            // min(1.02, max(0.28, 0.72)) = 0.72.
            double lift = (0.74 + phase + Math.min(0.36, horizontalDist * 0.12)) * reach;
            double elbow = Math.min(0.46, horizontalDist * 0.19) * reach;
            double targetShelf = Math.min(1.02, Math.max(0.28, horizontalDist * 0.36)) * reach;
            c1 = localOrigin.m_82549_(forward.m_82490_(elbow)).m_82549_(lateral.m_82490_(legSide * 0.085 * reach)).m_82520_(0.0, lift, 0.0);
            c2 = localTarget.m_82546_(forward.m_82490_(targetShelf)).m_82549_(lateral.m_82490_(legSide * 0.12 * reach)).m_82520_(0.0, lift * 0.7, 0.0);
        }
        else if (tendril.getMode() == 3) {
            // The mantle slot is bounded to 0..14 before any layout uses it.
            int slot = Mth.m_14045_(tendril.getMantleSlot(), 0, 14);
            // Bit 8 of the mantle mood raises the group A anchors a little.
            double moodLift = (tendril.getMantleMood() & 8) != 0 ? 0.18 : 0.0;
            Vec3 bodySide = side;
            Vec3 bodyBack = dir.m_82490_(-1.0);
            // Without an owner, the body axes fall back to the tendril's own side and reverse
            // direction. With an owner, they follow its interpolated body yaw, or its plain yaw if
            // the owner is not a LivingEntity.
            if (owner != null) {
                float ownerYaw = owner instanceof LivingEntity livingOwner
                        ? Mth.m_14189_(partialTick, livingOwner.f_20884_, livingOwner.f_20883_)
                        : Mth.m_14189_(partialTick, owner.f_19859_, owner.m_146908_());
                double yawRad = Math.toRadians(ownerYaw);
                bodySide = new Vec3(Math.cos(yawRad), 0.0, Math.sin(yawRad));
                bodyBack = new Vec3(Math.sin(yawRad), 0.0, -Math.cos(yawRad));
            }
            Vec3 rootBackAxis = bodyBack;
            // Players using the living-armor reposition get their root axis tilted 18 degrees
            // upward, and a -14 degree pitch is applied after sampling.
            guardianLivingArmor = owner instanceof Player ownerPlayer && usesLivingArmorTendrilReposition(ownerPlayer);
            guardianSide = bodySide;
            if (guardianLivingArmor) {
                double pitchRad = Math.toRadians(18.0);
                rootBackAxis = bodyBack.m_82490_(Math.cos(pitchRad)).m_82520_(0.0, Math.sin(pitchRad), 0.0).m_82541_();
            }
            // Owner movement since its previous recorded position. The tendril trails opposite to
            // this, with vertical drag damped to 32 percent.
            Vec3 rawOwnerMotion = owner == null
                    ? Vec3.f_82478_
                    : new Vec3(
                    owner.m_20185_() - owner.f_19790_,
                    owner.m_20186_() - owner.f_19791_,
                    owner.m_20189_() - owner.f_19792_
            );
            Vec3 followInertia = new Vec3(-rawOwnerMotion.f_82479_, -rawOwnerMotion.f_82480_ * 0.32, -rawOwnerMotion.f_82481_);
            // Drag is capped at length 0.7. For example, a motion of (1, 0, 0) gives an inertia of
            // (-1, 0, 0), which is rescaled to (-0.7, 0, 0).
            if (followInertia.m_82553_() > 0.7) {
                followInertia = followInertia.m_82541_().m_82490_(0.7);
            }
            if (passiveDefenseTendril && !isLuxumbraVisual(tendril)) {
                int mood = tendril.getMantleMood() & 7;
                // Mood bits 0..2 give a value from 0 to 7, but the table has 7 entries, so mood 7
                // is bounded to index 6 and also gets 1.1. Mood 3 picks the neutral 0.0.
                double[] passiveBias = {-1.1, -0.78, -0.42, 0.0, 0.42, 0.78, 1.1};
                double bias = passiveBias[Mth.m_14045_(mood, 0, passiveBias.length - 1)];
                int visualOrdinal = tendril.getVisualVariantOrdinal();
                boolean praetyrPassive = visualOrdinal >= 0 && visualOrdinal < VARIANTS_BY_ORDINAL.length && VARIANTS_BY_ORDINAL[visualOrdinal] == SymbioteVariant.PRAETYR;
                boolean vaelthornPassive = visualOrdinal >= 0 && visualOrdinal < VARIANTS_BY_ORDINAL.length && VARIANTS_BY_ORDINAL[visualOrdinal] == SymbioteVariant.VAELTHORN;
                boolean luxumbraPassive = visualOrdinal >= 0 && visualOrdinal < VARIANTS_BY_ORDINAL.length && VARIANTS_BY_ORDINAL[visualOrdinal] == SymbioteVariant.LUXUMBRA;
                // Variant checks run in a fixed order: Luxumbra, then Vaelthorn, then Praetyr,
                // then the scanning pose (mood bit 64 with no job), and otherwise the ready pose.
                if (luxumbraPassive) {
                    // A zero bias gives no sign, so mood parity breaks the tie: mood 3 is odd and
                    // gives +1.
                    double sideSign = Math.signum(bias == 0.0 ? (mood & 1) == 0 ? -1.0 : 1.0 : bias);
                    // Helper visuals scale every Luxumbra offset by 1.18.
                    double helperScale = tendril.isHelperVisual() ? 1.18 : 1.0;
                    c1 = localOrigin.m_82549_(rootBackAxis.m_82490_((0.66 + tendril.variation01(212) * 0.16) * helperScale))
                            .m_82549_(bodySide.m_82490_(sideSign * (0.46 + tendril.variation01(213) * 0.12) * helperScale))
                            .m_82520_(0.0, (0.34 + tendril.variation01(211) * 0.14) * helperScale, 0.0)
                            .m_82549_(followInertia.m_82490_(0.16));
                    c2 = localOrigin.m_82549_(bodySide.m_82490_(sideSign * (1.12 + Math.abs(bias) * 0.24) * helperScale))
                            .m_82549_(bodyBack.m_82490_(0.14))
                            .m_82520_(0.0, (0.62 + tendril.variation01(215) * 0.18) * helperScale, 0.0)
                            .m_82549_(followInertia.m_82490_(0.22));
                }
                else if (vaelthornPassive) {
                    double sideSign = (mood & 1) == 0 ? -1.0 : 1.0;
                    c1 = localOrigin.m_82549_(rootBackAxis.m_82490_(0.78 + tendril.variation01(212) * 0.18))
                            .m_82549_(bodySide.m_82490_(sideSign * (0.34 + tendril.variation01(213) * 0.12)))
                            .m_82520_(0.0, 0.3 + tendril.variation01(211) * 0.12, 0.0)
                            .m_82549_(followInertia.m_82490_(0.05));
                    c2 = localOrigin.m_82549_(delta.m_82490_(0.54))
                            .m_82549_(bodyBack.m_82490_(0.58 + tendril.variation01(214) * 0.18))
                            .m_82549_(bodySide.m_82490_(-sideSign * 0.26))
                            .m_82520_(0.0, 0.22 + tendril.variation01(215) * 0.12, 0.0)
                            .m_82549_(followInertia.m_82490_(0.04));
                }
                else if (praetyrPassive) {
                    Vec3 bodyFront = bodyBack.m_82490_(-1.0);
                    // With a zero bias, moods below 3 lean to the -1 side. Mood 3 itself has a
                    // zero bias and leans to +1.
                    double sideSign = Math.signum(bias == 0.0 ? mood < 3 ? -1.0 : 1.0 : bias);
                    double spread = 0.34 + Math.abs(bias) * 0.26;
                    // The second control point is raised 0.72 above the value from
                    // owner.m_20206_(), or to a fixed 2.35 when there is no owner.
                    double headRise = owner == null ? 2.35 : owner.m_20206_() + 0.72;
                    c1 = localOrigin.m_82549_(rootBackAxis.m_82490_(0.62 + tendril.variation01(212) * 0.16))
                            .m_82549_(bodySide.m_82490_(sideSign * spread * 0.72))
                            .m_82520_(0.0, 0.9 + tendril.variation01(211) * 0.16, 0.0)
                            .m_82549_(followInertia.m_82490_(0.05));
                    // Unlike the other branches, c2 here is built from owner.m_20182_() instead of
                    // localOrigin whenever an owner exists.
                    c2 = (owner == null ? localOrigin : owner.m_20182_())
                            .m_82549_(bodyFront.m_82490_(0.18 + tendril.variation01(214) * 0.12))
                            .m_82549_(bodySide.m_82490_(bias * 0.54))
                            .m_82520_(0.0, headRise, 0.0)
                            .m_82549_(followInertia.m_82490_(0.04));
                }
                else if ((tendril.getMantleMood() & 64) != 0 && !tendril.hasMantleJob()) {
                    double standUpLift = 0.46 + tendril.variation01(211) * 0.18;
                    double standUpBend = 0.3 + tendril.variation01(213) * 0.1;
                    c1 = localOrigin.m_82549_(rootBackAxis.m_82490_(0.48 + tendril.variation01(212) * 0.16))
                            .m_82549_(bodySide.m_82490_(bias * standUpBend))
                            .m_82520_(0.0, standUpLift, 0.0)
                            .m_82549_(followInertia.m_82490_(0.06));
                    c2 = localOrigin.m_82549_(delta.m_82490_(0.61))
                            .m_82549_(bodyBack.m_82490_(0.18 + tendril.variation01(214) * 0.08))
                            .m_82549_(bodySide.m_82490_(bias * 0.13))
                            .m_82520_(0.0, 0.31 + tendril.variation01(215) * 0.14, 0.0)
                            .m_82549_(followInertia.m_82490_(0.04));
                }
                else {
                    double readyLift = 0.54 + tendril.variation01(211) * 0.2;
                    double readyBend = 0.24 + tendril.variation01(213) * 0.12;
                    c1 = localOrigin.m_82549_(rootBackAxis.m_82490_(0.34 + tendril.variation01(212) * 0.18))
                            .m_82549_(bodySide.m_82490_(bias * readyBend))
                            .m_82520_(0.0, readyLift, 0.0)
                            .m_82549_(followInertia.m_82490_(0.08));
                    c2 = localOrigin.m_82549_(delta.m_82490_(0.66))
                            .m_82549_(bodyBack.m_82490_(0.12))
                            .m_82549_(bodySide.m_82490_(bias * 0.16))
                            .m_82520_(0.0, 0.34 + tendril.variation01(214) * 0.16, 0.0)
                            .m_82549_(followInertia.m_82490_(0.05));
                }
            }
            else if (isLuxumbraVisual(tendril)) {
                // Luxumbra slots start at 4 and pair up. For example, slot 9 gives luxSlot 5,
                // which gives arcSlot 2 and side +1.
                int luxSlot = Mth.m_14045_(slot - 4, 0, 7);
                int arcSlot = Mth.m_14045_(luxSlot / 2, 0, 3);
                double sideSign = luxSlot % 2 == 0 ? -1.0 : 1.0;
                double phaseJitter = (tendril.variation01(221) - 0.5) * 0.22;
                boolean fullBlackoutCrown = (tendril.getMantleMood() & 128) != 0;
                boolean directedLuxumbraVolley = (tendril.getMantleMood() & 256) != 0;
                // A full blackout crown (bit 128) takes precedence over a directed volley (bit
                // 256), tightening the drift to 0.72 instead of 0.84.
                double volleyCompression = fullBlackoutCrown ? 0.72 : directedLuxumbraVolley ? 0.84 : 1.0;
                double liveDrift = (0.92 + tendril.variation01(222) * 0.18) * volleyCompression;
                // Each table is indexed by arcSlot 0..3, so higher arc slots root and end higher.
                double[] luxRootAft = {0.62, 0.78, 0.66, 0.5};
                double[] luxSpread = {1.3, 1.7, 1.52, 1.16};
                double[] luxRootLift = {0.16, 0.34, 0.52, 0.72};
                double[] luxTipLift = {0.34, 0.6, 0.88, 1.18};
                double[] luxDelayedFwd = {0.18, 0.4, 0.62, 0.5};
                Vec3 rootSettle = localOrigin.m_82549_(rootBackAxis.m_82490_(luxRootAft[arcSlot] * 0.72 * liveDrift)).m_82549_(bodySide.m_82490_(sideSign * (0.28 + arcSlot * 0.035 + phaseJitter))).m_82520_(0.0, luxRootLift[arcSlot], 0.0).m_82549_(followInertia.m_82490_(0.18));
                Vec3 lateralBridge = localOrigin.m_82549_(bodyBack.m_82490_(luxRootAft[arcSlot] * liveDrift)).m_82549_(bodySide.m_82490_(sideSign * luxSpread[arcSlot] * 0.66 * liveDrift)).m_82520_(0.0, luxTipLift[arcSlot], 0.0).m_82549_(followInertia.m_82490_(0.28));
                Vec3 slashSweep = localOrigin.m_82549_(bodySide.m_82490_(sideSign * luxSpread[arcSlot] * liveDrift)).m_82549_(bodyBack.m_82490_(0.1 + luxRootAft[arcSlot] * 0.18)).m_82520_(0.0, luxTipLift[arcSlot] + 0.18 + arcSlot * 0.06, 0.0).m_82549_(followInertia.m_82490_(0.34));
                Vec3 luxLunaTip;
                // A volley without a job throws the tip forward, any job pulls it 63 percent of
                // the way toward the target, and otherwise the tip waits in its delayed forward
                // spot.
                if (directedLuxumbraVolley && !tendril.hasMantleJob()) {
                    luxLunaTip = localOrigin.m_82549_(bodyBack.m_82490_(-1.0).m_82490_(0.92 + arcSlot * 0.05))
                            .m_82549_(bodySide.m_82490_(sideSign * luxSpread[arcSlot] * 0.34 * liveDrift))
                            .m_82520_(0.0, 0.34 + arcSlot * 0.1, 0.0)
                            .m_82549_(followInertia.m_82490_(0.06));
                }
                else if (tendril.hasMantleJob()) {
                    luxLunaTip = localOrigin.m_82549_(delta.m_82490_(0.63))
                            .m_82549_(bodySide.m_82490_(sideSign * luxSpread[arcSlot] * 0.3))
                            .m_82549_(bodyBack.m_82490_(0.06))
                            .m_82520_(0.0, 0.18 + arcSlot * 0.07, 0.0)
                            .m_82549_(followInertia.m_82490_(0.18));
                }
                else {
                    luxLunaTip = localOrigin.m_82549_(bodyBack.m_82490_(-1.0).m_82490_(luxDelayedFwd[arcSlot]))
                            .m_82549_(bodySide.m_82490_(sideSign * luxSpread[arcSlot] * 0.78 * liveDrift))
                            .m_82520_(0.0, luxTipLift[arcSlot] * 0.88 + 0.1, 0.0)
                            .m_82549_(followInertia.m_82490_(0.22));
                }
                // The six points replace the cubic during sampling. c1 and c2 are still assigned
                // because the cubic branch of the sampling loop reads them.
                groupAOverride = new Vec3[] {localOrigin, rootSettle, lateralBridge, slashSweep, luxLunaTip, localTarget};
                c1 = rootSettle;
                c2 = luxLunaTip;
            }
            else if (tendril.isRoyalMantleVisual()) {
                // Royal slots also start at 4. For example, slot 7 gives royalSlot 3, which gives
                // pairIndex 1, side +1 and a flare of 1.02, and higher pairs flare less but rise
                // higher.
                int royalSlot = Mth.m_14045_(slot - 4, 0, 5);
                int pairIndex = Mth.m_14045_(royalSlot / 2, 0, 2);
                double sideSign = royalSlot % 2 == 0 ? -1.0 : 1.0;
                double[] rootLift = {0.48, 0.62, 0.82};
                double[] flare = {1.28, 1.02, 0.62};
                double[] midLift = {0.82, 1.12, 1.52};
                double[] midFwd = {0.18, 0.44, 0.62};
                double[] tipLift = {1.02, 1.38, 1.88};
                Vec3 rootSpread2 = localOrigin.m_82549_(rootBackAxis.m_82490_(0.2)).m_82549_(bodySide.m_82490_(sideSign * 0.1)).m_82520_(0.0, rootLift[pairIndex], 0.0).m_82549_(followInertia.m_82490_(0.04));
                Vec3 midSpread = localOrigin.m_82549_(bodyBack.m_82490_(0.2)).m_82549_(bodySide.m_82490_(sideSign * flare[pairIndex] * 0.42)).m_82520_(0.0, midLift[pairIndex], 0.0).m_82549_(followInertia.m_82490_(0.06));
                Vec3 reveal = localOrigin.m_82549_(bodySide.m_82490_(sideSign * flare[pairIndex])).m_82549_(bodyBack.m_82490_(-1.0).m_82490_(0.04)).m_82520_(0.0, tipLift[pairIndex], 0.0).m_82549_(followInertia.m_82490_(0.06));
                Vec3 tip;
                // A job makes the tip lead toward the target. Without one, the tip is held forward
                // and out to the side at 88 percent of its lift.
                if (tendril.hasMantleJob()) {
                    tip = localOrigin.m_82549_(delta.m_82490_(0.62))
                            .m_82549_(bodySide.m_82490_(sideSign * (0.18 + flare[pairIndex] * 0.15)))
                            .m_82520_(0.0, 0.16 + pairIndex * 0.08, 0.0)
                            .m_82549_(followInertia.m_82490_(0.04));
                }
                else {
                    tip = localOrigin.m_82549_(bodyBack.m_82490_(-1.0)
                                    .m_82490_(midFwd[pairIndex]))
                            .m_82549_(bodySide.m_82490_(sideSign * flare[pairIndex] * 0.72))
                            .m_82520_(0.0, tipLift[pairIndex] * 0.88, 0.0)
                            .m_82549_(followInertia.m_82490_(0.04));
                }
                groupAOverride = new Vec3[] {localOrigin, rootSpread2, midSpread, reveal, tip, localTarget};
                c1 = rootSpread2;
                c2 = tip;
            }
            else if (tendril.isMantleGroupA()) {
                // Even slots take the -1 side and odd slots the +1 side.
                double sideSign = (slot & 1) == 0 ? -1.0 : 1.0;
                boolean overhead = tendril.isMantleOverheadA();
                // Slots 0 and 1 count as flank guards, and overhead tendrils count as well.
                // Overhead values take precedence in every ternary below.
                boolean flankGuard = slot < 2 || overhead;
                Vec3 bodyFront = bodyBack.m_82490_(-1.0);
                // Per-tendril variation scales length, spread and height separately, so tendrils
                // in the same slot differ.
                double lengthScale = 0.84 + tendril.variation01(69) * 0.42;
                double spreadScale = 0.88 + tendril.variation01(70) * 0.28;
                double heightScale = 0.9 + tendril.variation01(68) * 0.24;
                double rootReach = ((overhead ? 0.96 : 0.82) + tendril.variation01(71) * 0.18) * lengthScale;
                double rootSpread = ((overhead ? 0.18 : 0.3) + tendril.variation01(72) * (overhead ? 0.08 : 0.14)) * spreadScale;
                double rootLift = ((overhead ? 0.42 : (flankGuard ? 0.2 : 0.1)) + tendril.variation01(73) * 0.08) * heightScale;
                double shoulderReach = ((overhead ? 1.52 : 1.68) + tendril.variation01(74) * 0.34) * lengthScale;
                double shoulderSpread = ((overhead ? 0.72 : (flankGuard ? 1.12 : 1.24)) + tendril.variation01(75) * (overhead ? 0.18 : 0.26)) * spreadScale;
                double shoulderLift = ((overhead ? 1.28 : (flankGuard ? 0.86 : 0.66)) + tendril.variation01(76) * 0.18) * heightScale;
                double elbowReach = ((overhead ? 0.62 : 0.88) + tendril.variation01(77) * 0.24) * lengthScale;
                double elbowSpread = ((overhead ? 0.9 : (flankGuard ? 1.5 : 1.58)) + tendril.variation01(78) * (overhead ? 0.18 : 0.28)) * spreadScale;
                double elbowLift = ((overhead ? 1.92 : (flankGuard ? 1.5 : 1.16)) + tendril.variation01(79) * 0.2) * heightScale;
                double wristForward = ((overhead ? 0.34 : (flankGuard ? 0.48 : 0.38)) + tendril.variation01(80) * 0.18) * lengthScale;
                double wristSpread = ((overhead ? 0.66 : (flankGuard ? 1.2 : 1.3)) + tendril.variation01(90) * (overhead ? 0.16 : 0.24)) * spreadScale;
                double wristLift = ((overhead ? 1.7 : (flankGuard ? 1.32 : 1.0)) + tendril.variation01(91) * 0.16) * heightScale;
                // The anchors run from the root, back to the shoulder, up to the elbow and forward
                // to the release, which gives the curve its hooked shape. Their inertia weights
                // rise from 0.06 toward the elbow.
                Vec3 rootAnchor = localOrigin.m_82549_(rootBackAxis.m_82490_(rootReach + arc * 0.08)).m_82549_(bodySide.m_82490_(sideSign * rootSpread)).m_82520_(0.0, rootLift + moodLift * 0.08, 0.0).m_82549_(followInertia.m_82490_(0.06));
                Vec3 shoulderAnchor = localOrigin.m_82549_(bodyBack.m_82490_(shoulderReach + arc * 0.1)).m_82549_(bodySide.m_82490_(sideSign * shoulderSpread)).m_82520_(0.0, shoulderLift + arc * 0.12 + moodLift * 0.18, 0.0).m_82549_(followInertia.m_82490_(0.1));
                Vec3 elbowAnchor = localOrigin.m_82549_(bodyBack.m_82490_(elbowReach)).m_82549_(bodySide.m_82490_(sideSign * elbowSpread)).m_82520_(0.0, elbowLift + arc * 0.16 + moodLift * 0.32, 0.0).m_82549_(followInertia.m_82490_(0.12));
                Vec3 releaseAnchor = localOrigin.m_82549_(bodyFront.m_82490_(wristForward)).m_82549_(bodySide.m_82490_(sideSign * wristSpread)).m_82520_(0.0, wristLift + moodLift * 0.24, 0.0).m_82549_(followInertia.m_82490_(0.08));
                groupAOverride = new Vec3[] {localOrigin, rootAnchor, shoulderAnchor, elbowAnchor, releaseAnchor, localTarget};
                c1 = rootAnchor;
                c2 = releaseAnchor;
            }
            else if (tendril.isNanoSuitTentacle()) {
                // Nano suit tentacles use fixed offsets with no variation, so every tentacle in
                // the same slot parity gets the same shape.
                double sideSign = (slot & 1) == 0 ? -1.0 : 1.0;
                Vec3 rootAnchor = localOrigin.m_82549_(rootBackAxis.m_82490_(0.58)).m_82549_(bodySide.m_82490_(sideSign * 0.28)).m_82520_(0.0, 0.32, 0.0);
                Vec3 shoulderAnchor = localOrigin.m_82549_(bodyBack.m_82490_(0.72)).m_82549_(bodySide.m_82490_(sideSign * 0.72)).m_82520_(0.0, 0.94, 0.0);
                Vec3 elbowAnchor = localOrigin.m_82549_(bodyBack.m_82490_(-1.0).m_82490_(0.06)).m_82549_(bodySide.m_82490_(sideSign * 0.88)).m_82520_(0.0, 1.18, 0.0);
                Vec3 releaseAnchor = localOrigin.m_82549_(bodyBack.m_82490_(-1.0).m_82490_(0.48)).m_82549_(bodySide.m_82490_(sideSign * 0.68)).m_82520_(0.0, 0.88, 0.0);
                groupAOverride = new Vec3[] {localOrigin, rootAnchor, shoulderAnchor, elbowAnchor, releaseAnchor, localTarget};
                c1 = rootAnchor;
                c2 = releaseAnchor;
            }
            else {
                double sideSign = (slot & 1) == 0 ? -1.0 : 1.0;
                // Variation channel numbers only select independent pseudo-random values from the
                // tendril, so changing one changes the shape of every existing tendril.
                double curlBack = 0.96 + tendril.variation01(81) * 0.3;
                double curlSpread = 0.08 + tendril.variation01(82) * 0.1;
                double curlLift = -0.03 + tendril.variation01(83) * 0.1;
                double sweepBack = 0.54 + tendril.variation01(84) * 0.1;
                double sweepSeedPush = (0.42 + tendril.variation01(191) * 0.38) * sideSign;
                double sweepSpread = (0.24 + tendril.variation01(85) * 0.2) * sideSign + sweepSeedPush;
                double sweepLift = -0.04 + tendril.variation01(86) * 0.18 + (tendril.variation01(192) - 0.5) * 0.2;
                double motionBias = 0.22 + tendril.variation01(87) * 0.12;
                double bendBack = 0.38 + tendril.variation01(88) * 0.24;
                double bendInertia = 0.38 + tendril.variation01(89) * 0.16;
                // Motion drag without any forward component, so the tendril never swings in front of the body.
                Vec3 safeInertia = bodySide.m_82490_(followInertia.m_82526_(bodySide))
                        .m_82549_(bodyBack.m_82490_(Math.max(0.0, followInertia.m_82526_(bodyBack))))
                        .m_82520_(0.0, followInertia.f_82480_, 0.0);
                // c1 curls back from the root by at least 0.96, and the seed push adds 14 percent
                // of its sideways bias here.
                c1 = localOrigin.m_82549_(rootBackAxis.m_82490_(curlBack + arc * 0.10)).m_82549_(bodySide.m_82490_(sideSign * curlSpread + sweepSeedPush * 0.14)).m_82520_(0.0, curlLift, 0.0).m_82549_(safeInertia.m_82490_(motionBias));
                // c2 sits at between 54 and 64 percent of the way to the target, shifted out to
                // the side and pulled back.
                c2 = localOrigin.m_82549_(delta.m_82490_(sweepBack)).m_82549_(bodySide.m_82490_(sweepSpread)).m_82549_(bodyBack.m_82490_(bendBack)).m_82520_(0.0, sweepLift, 0.0).m_82549_(safeInertia.m_82490_(bendInertia));
            }
        }
        else if (isLuxumbraVisual(tendril) && isClimbingTransitionTendril(tendril)) {
            // Climbing lift grows with distance but is capped at 1.35. The two control points fold
            // toward opposite sides so the curve forms an S.
            double climbLift = Math.min(1.35, 0.52 + dist * 0.16);
            double climbSide = 0.30 + tendril.variation01(213) * 0.26;
            double foldSign = tendril.variation01(214) < 0.5 ? -1.0 : 1.0;
            c1 = localOrigin.m_82549_(delta.m_82490_(0.18)).m_82549_(up.m_82490_(climbLift)).m_82549_(side.m_82490_(foldSign * climbSide));
            c2 = localTarget.m_82546_(dir.m_82490_(Math.min(0.82, dist * 0.22))).m_82549_(up.m_82490_(climbLift * 0.58)).m_82549_(side.m_82490_(-foldSign * climbSide * 0.42));
        }
        else if (massBridge) {
            // Example: with dist 4 and arc 0.05, massLift is min(1.55, 0.96) + 0.0725 = 1.0325 and
            // massSide is 0.22 + min(0.55, 0.2) = 0.42.
            double massLift = Math.min(1.55, dist * 0.24) + arc * 1.45;
            double massSide = 0.22 + Math.min(0.55, dist * 0.05);
            c1 = localOrigin.m_82549_(delta.m_82490_(0.24)).m_82549_(upArc.m_82490_(massLift)).m_82549_(side.m_82490_(massSide));
            c2 = localOrigin.m_82549_(delta.m_82490_(0.68)).m_82549_(upArc.m_82490_(massLift * 0.86)).m_82549_(side.m_82490_(-massSide * 0.72)).m_82549_(up.m_82490_(0.18 + arc * 0.34));
        }
        else {
            // Example: with dist 2, lift is min(0.75, 0.36) + arc. The second control point uses
            // 72 percent of that lift, so the curve is higher near the origin.
            double lift = Math.min(0.75, dist * 0.18) + arc;
            c1 = localOrigin.m_82549_(delta.m_82490_(0.30)).m_82549_(upArc.m_82490_(lift));
            c2 = localOrigin.m_82549_(delta.m_82490_(0.70)).m_82549_(upArc.m_82490_(lift * 0.72));
        }

        // t = i / 31, so index 0 samples the origin and index 31 the target exactly.
        Vec3[] out = new Vec3[32];
        boolean livingWaitWave = false;
        // Time is the value of tendril.f_19797_ plus partialTick, so the waves move smoothly
        // between ticks.
        double time = livingWaitWave ? 0.0 : tendril.f_19797_ + partialTick;
        MotionProfile motion = motionProfile(tendril);
        double phase = tendril.variation01(108) * Math.PI * 2.0;
        // The default wave amplitude ranges from 0.075 to 0.145 before the motion profile scales
        // it.
        double waveAmp = (0.075 + tendril.variation01(101) * 0.07) * motion.waveAmplitude;
        double mantleA1 = tendril.variation01(201) * 6.2831854820251465;
        double mantleA2 = tendril.variation01(202) * 6.2831854820251465;
        double mantleF1 = 0.98 + tendril.variation01(203) * 0.62;
        double mantleF2 = 0.52 + tendril.variation01(204) * 0.46;
        // Scanning passive tendrils sway at 62 percent speed but with 16 percent more amplitude.
        boolean livingScanning = passiveDefenseTendril && (tendril.getMantleMood() & 64) != 0 && !tendril.hasMantleJob();
        double livingMotionScale = livingScanning ? 0.62 : 1.0;
        double mantleStyleMotionScale = isLuxumbraVisual(tendril) ? 0.56 : tendril.isRoyalMantleVisual() ? 0.72 : 1.0;
        double mantleS1 = (0.024 + tendril.variation01(205) * 0.018) * motion.waveSpeed * livingMotionScale * mantleStyleMotionScale;
        double mantleS2 = (0.012 + tendril.variation01(206) * 0.012) * motion.waveSpeed * livingMotionScale * mantleStyleMotionScale;
        // The amplitude is chosen in this order: passive defense, Luxumbra, royal (with a smaller
        // range for Vaelthorn), then group B at 0.205 or any other tendril at 0.225, plus
        // variation.
        double mantleAmp = (passiveDefenseTendril
                ? ((isLuxumbraVisual(tendril) ? 0.12 : 0.145) + tendril.variation01(207) * 0.06) * motion.waveAmplitude * (livingScanning ? 1.16 : 1.0)
                : isLuxumbraVisual(tendril)
                ? (0.145 + tendril.variation01(207) * 0.05) * motion.waveAmplitude
                : tendril.isRoyalMantleVisual()
                ? (tendril.isVaelthornVisual() ? (0.07 + tendril.variation01(207) * 0.03) : (0.105 + tendril.variation01(207) * 0.045)) * motion.waveAmplitude
                : ((tendril.isMantleGroupB() ? 0.205 : 0.225) + tendril.variation01(207) * 0.085) * motion.waveAmplitude);
        // A tendril with a job keeps only 18 percent of its mantle sway, so it holds steady while
        // working.
        double mantleJobWaveScale = tendril.hasMantleJob() ? 0.18 : 1.0;
        for (int i = 0; i < 32; i++) {
            float t = i / 31.0F;
            // The six-point path is used whenever an override exists, and otherwise the curve
            // through localOrigin, c1, c2 and localTarget.
            Vec3 p = groupAOverride != null
                ? bezierQuintic(groupAOverride[0], groupAOverride[1], groupAOverride[2], groupAOverride[3], groupAOverride[4], groupAOverride[5], t)
                : bezierCubic(localOrigin, c1, c2, localTarget, t);
            // The first and last samples never get a wave offset, so the tendril always stays
            // attached at its root and lands on its target.
            if (i > 0 && i < 31) {
                if (crawlerArm) {
                    double env = Math.sin(Math.PI * t);
                    // The tendril's m_19879_() value offsets the phase, so neighbouring legs do
                    // not sway in step. The 0.03 amplitude fades to zero at both ends.
                    double crawl = Math.sin(time * 0.03 + tendril.m_19879_() * 0.61 + t * Math.PI * 1.35) * 0.03 * env;
                    p = p.m_82549_(side.m_82490_(crawl));
                } else if (tendril.getMode() == 3) {
                    // The grip ramps in between t 0.08 and 0.20 and fades out between 0.90 and
                    // 0.995, so the root and tip stay still while the middle sways.
                    double grip = smoothstep(0.08f, 0.20f, t);
                    double midBend = 1.0 - smoothstep(0.90f, 0.995f, t);
                    double bend = grip * midBend * Math.sin(Math.PI * t);
                    // Two sine waves (weighted 0.78 and 0.24) with per-tendril frequencies, speeds
                    // and phases travel along the tendril. A weaker vertical wave uses 72 percent
                    // of the first frequency.
                    double sideWave = Math.sin(t * 6.2831855F * mantleF1 - time * mantleS1 + mantleA1) * 0.78
                            + Math.sin(t * 6.2831855F * mantleF2 - time * mantleS2 + mantleA2) * 0.24;
                    double waveDx = sideWave * mantleAmp * bend * mantleJobWaveScale;
                    double secondaryDy = Math.sin(t * 6.2831855F * (mantleF1 * 0.72) - time * (mantleS1 * 0.78) + mantleA2 * 1.31) * mantleAmp * 0.4 * bend * mantleJobWaveScale;
                    p = p.m_82549_(side.m_82490_(waveDx)).m_82549_(up.m_82490_(secondaryDy));
                } else if (massBridge) {
                    // The same grip envelope as the mantle starts a little earlier. Two sideways
                    // waves are combined with weights 0.86 and 0.48, plus one vertical wave.
                    double grip = smoothstep(0.06f, 0.18f, t);
                    double midBend = 1.0 - smoothstep(0.90f, 0.995f, t);
                    double bend = grip * midBend * Math.sin(Math.PI * t);
                    double e1 = Math.sin(t * 6.2831855F * (1.05 + tendril.variation01(231) * 0.55)
                            - time * (0.030 + tendril.variation01(232) * 0.018) + tendril.variation01(233) * 6.2831854820251465);
                    double e2 = Math.sin(t * 6.2831855F * (0.58 + tendril.variation01(234) * 0.40)
                            - time * (0.016 + tendril.variation01(235) * 0.012) + tendril.variation01(236) * 6.2831854820251465);
                    double sideAmp = 0.20 + tendril.variation01(237) * 0.10;
                    double sideWave = (e1 * 0.86 + e2 * 0.48) * sideAmp * bend;
                    double verticalAmp = 0.12 + tendril.variation01(241) * 0.06;
                    double verticalWave = Math.sin(t * 6.2831855F * (0.82 + tendril.variation01(238) * 0.42)
                            - time * (0.021 + tendril.variation01(239) * 0.016) + tendril.variation01(240) * 6.2831854820251465) * verticalAmp * bend;
                    p = p.m_82549_(side.m_82490_(sideWave)).m_82549_(up.m_82490_(verticalWave));
                } else {
                    double env = Math.sin(Math.PI * t);
                    // Half a sine period spans the whole tendril, and the vertical motion is 42
                    // percent of the sideways motion.
                    double wave = Math.sin(Math.PI * t - time * 0.018 + phase) * waveAmp * env;
                    p = p.m_82549_(side.m_82490_(wave)).m_82549_(up.m_82490_(wave * 0.42));
                }
            }
            out[i] = p;
        }
        // The pitch applies only to living-armor mantle tendrils and is done before the morphology
        // pass, which therefore acts on the pitched points.
        if (guardianLivingArmor && tendril.getMode() == 3) {
            // Pitch the inner span of the tendril around the body's side axis,
            // with the rotation fading out toward the tip.
            double pitch = Math.toRadians(-14.0);
            Vec3 axis = guardianSide.m_82541_();
            for (int i = 1; i < out.length - 1; i++) {
                double t = (double) i / (out.length - 1);
                // The weight is 1 until t reaches 0.42 and then fades to 0 by 0.92. For example, i
                // = 10 gives t of about 0.32 and the full -14 degrees, while tip samples are
                // skipped.
                double weight = 1.0 - smoothstep(0.42f, 0.92f, (float) t);
                if (weight <= 0.001) continue;
                Vec3 rel = out[i].m_82546_(localOrigin);
                double rotationAngle = pitch * weight;
                double cos = Math.cos(rotationAngle);
                double sin = Math.sin(rotationAngle);
                // The three terms follow Rodrigues' rotation formula about the normalized body
                // side axis, applied relative to localOrigin so the root does not move.
                Vec3 rotated = rel.m_82490_(cos)
                        .m_82549_(axis.m_82537_(rel).m_82490_(sin))
                        .m_82549_(axis.m_82490_(axis.m_82526_(rel) * (1.0 - cos)));
                out[i] = localOrigin.m_82549_(rotated);
            }
        }
        // The morphology pass runs after the base curve and the pitch but before the smoothing and
        // wrapping passes, so those passes can still change its result.
        out = applyMorphologyMotion(tendril, out, side, up, time);
        if (tendril.isVaelthornVisual() && tendril.getMode() == 3) {
            // Vaelthorn mantles are smoothed twice and Luxumbra mantles once. An owned Vaelthorn
            // without a job is then kept on its own side.
            out = smoothVaelthornMantle(out);
            out = smoothVaelthornMantle(out);
            if (!tendril.hasMantleJob() && owner != null) {
                out = keepVaelthornPrimaryOnItsSide(tendril, out, localOrigin, owner, partialTick);
            }
        }
        if (isLuxumbraVisual(tendril) && tendril.getMode() == 3) {
            out = smoothVaelthornMantle(out);
        }
        // A wrap target id of 0 means no wrap. The id is looked up in the tendril's level each
        // frame, and an entity that cannot be found leaves the path unchanged.
        if (tendril.getWrapTarget() > 0) {
            Entity wrapped = tendril.m_9236_().m_6815_(tendril.getWrapTarget());
            // Entities handled by ExtraVisualsGrabAttachment skip both the stab and the coil.
            if (wrapped != null && !ExtraVisualsGrabAttachment.supports(tendril, owner, wrapped)) {
                if (tendril.isNegativeMantleVisual()) {
                    out = applyNegativeGrabStab(tendril, out, wrapped);
                } else {
                    Vec3 centerTarget = wrapped.m_20191_().m_82399_();
                    // Example: an entity width of 0.6 gives a radius of 0.6 * 0.62 + 0.08 = 0.452,
                    // and 0.24 is the smallest radius used.
                    double wrapRadius = Math.max(0.24, wrapped.m_20205_() * 0.62 + 0.08);
                    Vec3 wrapAxisA = new Vec3(1.0, 0.0, 0.0);
                    Vec3 wrapAxisB = new Vec3(0.0, 0.0, 1.0);
                    // Only the last nine samples (indices 23..31) coil. tt runs from 0 to 1 over 8
                    // steps, and the angle covers 2.15 pi, a little more than one full turn.
                    int wrapStart = 23;
                    double wrapPhase = tendril.variation01(171) * Math.PI * 2.0;
                    for (int i = wrapStart; i < 32; i++) {
                        double tt = (double) (i - wrapStart) / (31 - wrapStart);
                        double ang = wrapPhase + tt * Math.PI * 2.15;
                        Vec3 wrappedPoint = centerTarget
                                .m_82549_(wrapAxisA.m_82490_(Math.cos(ang) * wrapRadius))
                                .m_82549_(wrapAxisB.m_82490_(Math.sin(ang) * wrapRadius))
                                .m_82520_(0.0, (tt - 0.5) * Math.min(0.24, wrapped.m_20206_() * 0.12), 0.0);
                        // The smoothstep blend is 0 at index 23 and 0.5 at tt 0.5, and it reaches
                        // 1 at index 31, so the tip sits exactly on the ring.
                        double blend = tt * tt * (3.0 - 2.0 * tt);
                        out[i] = lerp(out[i], wrappedPoint, blend);
                    }
                }
            }
        }
        // Guard rings apply only to mode 1, arm kind 1 tendrils with no target entity that are
        // owned by a Player. They circle the block containing the target position.
        if (tendril.getMode() == 1
                && tendril.getArmKind() == 1
                && tendril.getTargetId() == 0
                && owner instanceof Player) {
            BlockPos guardPos = BlockPos.m_274446_(tendril.getTargetPos());
            Vec3 targetCenter = Vec3.m_82512_(guardPos);
            // The hover angle and arc angle seed the ring's start angle, so different guard
            // tendrils start their rings at different points around the block.
            double seed = tendril.getHoverBaseAngle() * 1.25 + tendril.getArcAngle();
            int wrapStart = 21;
            // Indices 21..30 take tt from 0 to 0.9 and never reach 1. The tip sample 31 is never
            // changed here, so it stays at the target.
            for (int i = wrapStart; i < 31; i++) {
                double tt = (double) (i - wrapStart) / (31 - wrapStart);
                double ang = seed + tt * Math.PI * 1.65;
                Vec3 ring = targetCenter.m_82520_(
                        Math.cos(ang) * 0.53,
                        (tt - 0.50) * 0.34,
                        Math.sin(ang) * 0.53
                );
                // The blend follows a sine: it is 0 at index 21 and peaks at 0.88 at index 26,
                // where tt is 0.5. The ring has a radius of 0.53 and rises by 0.34 across its
                // sweep.
                double blend = Math.sin(Math.PI * tt) * 0.88;
                out[i] = lerp(out[i], ring, blend);
            }
        }
        // Always exactly 32 points. Callers can rely on index 0 being the origin and index 31
        // being the target, unless a wrap or a pass that reshapes the path has moved them.
        return out;
    }

}
