/*
 * Computes the world-space anchor point for a tendril effect on its owner, for use by the tendril
 * entity renderer. The owner position is blended by the partial tick. The method builds a
 * horizontal frame of right, back and front vectors from the owner's body yaw. It then walks an
 * ordered chain of cases, and the first one that matches returns. Every offset is a multiple of
 * the owner's m_20205_() or m_20206_(), sometimes capped by a constant, so anchors scale with the
 * owner.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer for TendrilFxEntity; the origin logic is static and reads only its arguments, so it
 * holds no per-frame state.
 */
public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {
    /**
     * Works out the world-space point where a tendril is anchored on its owner.
     */
    private static Vec3 resolveOrigin(TendrilFxEntity tendril, Entity owner, float partial) {
        // With no owner the anchor falls back to the tendril's own interpolated position, so none
        // of the owner-relative frames below are built.
        if (owner == null) return lerpPos(tendril, partial);
        // Each axis passes partial with the owner's stored field and its current coordinate to
        // m_14139_, so the anchor moves smoothly between ticks instead of snapping each tick.
        double ox = Mth.m_14139_(partial, owner.f_19790_, owner.m_20185_());
        double oy = Mth.m_14139_(partial, owner.f_19791_, owner.m_20186_());
        double oz = Mth.m_14139_(partial, owner.f_19792_, owner.m_20189_());
        // The crawler case is checked before usesBackOrigin, so free crawler tendrils always get
        // leg anchors whatever that flag says.
        if (isFreeSymbioteCrawlerTendril(tendril, owner)) {
            SymbioteMassEntity mass = (SymbioteMassEntity) owner;
            SymbioteVariant variant = mass.getVariant();
            // The leg count comes from the variant, so the spacing of anchors around the body
            // changes with the variant.
            int legCount = variant.walkingLegCount();
            float bodyYaw = owner instanceof LivingEntity living ? Mth.m_14189_(partial, living.f_20884_, living.f_20883_) : Mth.m_14189_(partial, owner.f_19859_, owner.m_146908_());
            double yaw = Math.toRadians(bodyYaw);
            // right and back are perpendicular horizontal unit vectors built from the same yaw,
            // and front is back negated, so the frame turns with the body.
            Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
            Vec3 back = new Vec3(Math.sin(yaw), 0.0, -Math.cos(yaw));
            Vec3 front = back.m_82490_(-1.0);
            // The hover base angle is read as a leg index, rounded and bounded by m_14045_ to
            // 0..legCount - 1.
            int leg = Mth.m_14045_(Math.round(tendril.getHoverBaseAngle()), 0, legCount - 1);
            // Legs are spread evenly around a circle, starting a quarter turn back. With 4 legs,
            // leg 0 gives -π/2 (cos 0, sin -1), so outward = -right; leg 1 gives 0, so outward =
            // front.
            double angle = (double) (6.2831855F * leg) / legCount - Math.PI / 2.0;
            Vec3 outward = front.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle)));
            double scale = variant.blobScale();
            // The ring radius grows with blobScale but stops at 1.55. At scale 2 the radius is
            // m_20205_() * 0.15 * 1.55, not * 2.
            double radius = owner.m_20205_() * 0.15 * Math.min(1.55, scale);
            // Height starts at 66% of m_20206_() plus 0.08, and only scales above 1 raise it.
            // Scale 2 adds 0.1; scale 0.8 adds nothing.
            double y = owner.m_20206_() * 0.66 + 0.08 + Math.max(0.0, scale - 1.0) * 0.1;
            return new Vec3(ox, oy + y, oz).m_82549_(outward.m_82490_(radius));
        }
        // Tendrils that do not use the back origin get a plain point at 55% of m_20206_() over the
        // owner's blended position, with no yaw frame.
        if (!tendril.usesBackOrigin()) return new Vec3(ox, oy + owner.m_20206_() * 0.55, oz);
        // The yaw comes from one pair of fields for living owners and another pair for other
        // entities, and is blended by m_14189_.
        float bodyYaw = owner instanceof LivingEntity living
                ? Mth.m_14189_(partial, living.f_20884_, living.f_20883_)
                : Mth.m_14189_(partial, owner.f_19859_, owner.m_146908_());
        double yaw = Math.toRadians(bodyYaw);
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        Vec3 back = new Vec3(Math.sin(yaw), 0.0, -Math.cos(yaw));
        Vec3 front = back.m_82490_(-1.0);
        // The special-purpose cases below are checked in this order, and the first match returns,
        // so a tendril matching several predicates takes the earliest one.
        if (isElytraAirBoostTendril(tendril, owner)) {
            // The hover base angle acts as a signed side factor bounded to -1..1. If m_20205_() is
            // 0.6, 0.6 * 0.24 = 0.144 is over the 0.14 cap, so the back offset is 0.14, while the
            // side reach is min(0.23, 0.228) = 0.228 times side.
            double side = Mth.m_14036_(tendril.getHoverBaseAngle(), -1.0F, 1.0F);
            return new Vec3(ox, oy + owner.m_20206_() * 0.34, oz)
                    .m_82549_(back.m_82490_(Math.min(0.14, owner.m_20205_() * 0.24)))
                    .m_82549_(right.m_82490_(side * Math.min(0.23, owner.m_20205_() * 0.38)));
        }
        // Same side-factor scheme as above, but the anchor sits forward of the chest at 47% of
        // m_20206_() rather than behind it.
        if (isBuildingPlaceTendril(tendril, owner)) {
            double side = Mth.m_14036_(tendril.getHoverBaseAngle(), -1.0F, 1.0F);
            return new Vec3(ox, oy + owner.m_20206_() * 0.47, oz)
                    .m_82549_(front.m_82490_(Math.min(0.165, owner.m_20205_() * 0.3)))
                    .m_82549_(right.m_82490_(side * Math.min(0.25, owner.m_20205_() * 0.4)));
        }
        // Nearly the same as the placing case, with slightly different height, forward and side
        // caps.
        if (isForwardLeapPullTendril(tendril, owner)) {
            double side = Mth.m_14036_(tendril.getHoverBaseAngle(), -1.0F, 1.0F);
            return new Vec3(ox, oy + owner.m_20206_() * 0.49, oz)
                    .m_82549_(front.m_82490_(Math.min(0.15, owner.m_20205_() * 0.29)))
                    .m_82549_(right.m_82490_(side * Math.min(0.24, owner.m_20205_() * 0.39)));
        }
        // Here the hover base angle is an angle in radians. It places the anchor on an ellipse
        // around the chest, with a 0.19 width radius along back and a 0.25 width radius along
        // right.
        if (isPortalResistanceTendril(tendril, owner)) {
            float angle = tendril.getHoverBaseAngle();
            double chestY = oy + owner.m_20206_() * 0.49;
            return new Vec3(ox, chestY, oz)
                    .m_82549_(back.m_82490_(Math.cos(angle) * owner.m_20205_() * 0.19))
                    .m_82549_(right.m_82490_(Math.sin(angle) * owner.m_20205_() * 0.25));
        }
        // Same chest-ring placement as the portal case, with a smaller ring of 0.17 width back and
        // 0.24 width to the side.
        if (isDashPushOffTendril(tendril, owner)) {
            float angle = tendril.getHoverBaseAngle();
            double chestY = oy + owner.m_20206_() * 0.49;
            double side = owner.m_20205_() * 0.24;
            double backOffset = owner.m_20205_() * 0.17;
            // An angle of 0 puts the anchor straight behind at backOffset; π/2 puts it fully to
            // the right at side.
            Vec3 chestRing = back.m_82490_(Math.cos(angle) * backOffset)
                    .m_82549_(right.m_82490_(Math.sin(angle) * side));
            return new Vec3(ox, chestY, oz).m_82549_(chestRing);
        }
        // The three armor flags are worked out once and reused by both the mode 3 and non-mode 3
        // branches below; only player owners can set them.
        boolean livingArmor = owner instanceof Player player && usesLivingArmorTendrilReposition(player);
        boolean praetyrLivingArmor = owner instanceof Player player && usesPraetyrLivingArmorTendrilReposition(player);
        boolean negativeLivingArmor = owner instanceof Player && isNegativeVisual(tendril);
        // Outside the mantle layouts, the hover base angle is used directly as a signed sideways
        // scale.
        float side = tendril.getHoverBaseAngle();
        // Mode 3 lays out mantle slots. The slot is bounded to 0..14 before any table lookups, so
        // the arrays below are never indexed out of range from the slot.
        if (tendril.getMode() == 3) {
            int slot = Mth.m_14045_(tendril.getMantleSlot(), 0, 14);
            // The praetyr layout takes priority over the plain living armor layout when both flags
            // are set.
            if (praetyrLivingArmor) {
                double y = oy + owner.m_20206_() * 0.76;
                double planeBackOffset = Math.min(0.105, owner.m_20205_() * 0.19);
                double planeFrontOffset = 0.145;
                double xOffset;
                if (tendril.isPassiveDefenseArm()) {
                    // The mood's low three bits pick one of seven fixed sockets. The value 7 is
                    // bounded to index 6, so it shares the outermost right socket.
                    int idx = tendril.getMantleMood() & 7;
                    double[] passiveSides = {-0.33, -0.23, -0.12, 0.0, 0.12, 0.23, 0.33};
                    xOffset = owner.m_20205_() * passiveSides[Mth.m_14045_(idx, 0, passiveSides.length - 1)];
                    // idx % 3 - 1 staggers sockets vertically by -0.055, 0 or +0.055, so
                    // neighbouring arms do not overlap.
                    y += (idx % 3 - 1) * 0.055;
                } else {
                    // Even slots go left and odd slots go right. The jitter from variation01(144)
                    // adds up to ±3.5% of width around the spread.
                    double sign = slot % 2 == 0 ? -1.0 : 1.0;
                    double spread = tendril.isMantleOverheadA() ? 0.12 : tendril.isMantleGroupB() ? 0.25 : 0.20;
                    xOffset = sign * owner.m_20205_() * spread
                            + (tendril.variation01(144) - 0.5) * owner.m_20205_() * 0.07;
                    if (tendril.isMantleOverheadA()) y += 0.10;
                    else if (tendril.isMantleGroupB()) y -= 0.045;
                }
                // back and front point opposite ways, so together they give a net front offset of
                // 0.145 minus the capped back offset, which is 0.04 forward when the cap applies.
                return new Vec3(ox, y, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(front.m_82490_(planeFrontOffset))
                        .m_82549_(right.m_82490_(xOffset));
            }
            // Same structure as the praetyr layout, with its own height, spreads and jitter.
            // Passive arms here get no vertical stagger.
            if (livingArmor) {
                double y = oy + owner.m_20206_() * 0.79;
                double planeBackOffset = Math.min(0.155, owner.m_20205_() * 0.29);
                double planeFrontOffset = 0.165;
                double xOffset;
                // Seven symmetric sockets, with mood values above 6 bounded to the last one.
                if (tendril.isPassiveDefenseArm()) {
                    int idx = tendril.getMantleMood() & 7;
                    double[] passiveSides = {-0.28, -0.19, -0.10, 0.0, 0.10, 0.19, 0.28};
                    xOffset = owner.m_20205_()
                            * passiveSides[Mth.m_14045_(idx, 0, passiveSides.length - 1)];
                } else {
                    double sign = slot % 2 == 0 ? -1.0 : 1.0;
                    double spread = tendril.isMantleOverheadA() ? 0.10 : tendril.isMantleGroupB() ? 0.22 : 0.18;
                    xOffset = sign * owner.m_20205_() * spread
                            + (tendril.variation01(144) - 0.5) * owner.m_20205_() * 0.08;
                }
                return new Vec3(ox, y, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(front.m_82490_(planeFrontOffset))
                        .m_82549_(right.m_82490_(xOffset));
            }
            // The negative layout is a fixed grid of three levels by two sides. Both active slots
            // and passive moods map into 0..5 before the lookup.
            if (negativeLivingArmor) {
                double planeBackOffset = Math.min(0.150, owner.m_20205_() * 0.28);
                double planeFrontOffset = 0.050;
                // Passive defense arms (other than mantle slots 6 and 7) use fixed sockets without jitter
                boolean passiveSocket = tendril.isPassiveDefenseArm() && tendril.getMantleSlot() != 6 && tendril.getMantleSlot() != 7;
                // Active slots are rotated so slot 4 maps to 0. Slot 3 gives floorMod(-1, 6) = 5,
                // and slot 7 gives 3, which is level 1, right side, height 0.62, side 0.20.
                int negativeSlot = !passiveSocket
                        ? Math.floorMod(slot - 4, 6)
                        : (switch (Mth.m_14045_(tendril.getMantleMood() & 7, 0, 6)) {
                            case 0 -> 0;
                            case 1 -> 1;
                            case 2 -> 2;
                            case 3 -> 3;
                            case 4 -> 4;
                            case 5 -> 5;
                            // The mood is bounded to 0..6, so this default only handles 6, which
                            // goes to cell 2.
                            default -> 2;
                        });
                // Cell / 2 gives the level 0..2, which indexes heights and sides. Even cells go to
                // the left.
                int level = negativeSlot / 2;
                double sideSign = negativeSlot % 2 == 0 ? -1.0 : 1.0;
                double[] heights = {0.79, 0.62, 0.45};
                double[] sides = {0.16, 0.20, 0.23};
                double xOffset = passiveSocket
                        ? sideSign * owner.m_20205_() * sides[level]
                        : sideSign * owner.m_20205_() * sides[level] + (tendril.variation01(144) - 0.5) * owner.m_20205_() * 0.03;
                // Only non-passive sockets get small deterministic jitter on both axes; passive
                // sockets stay exactly on their grid point.
                double yOffset = passiveSocket ? 0.0 : (tendril.variation01(143) - 0.5) * owner.m_20206_() * 0.03;
                return new Vec3(ox, oy + owner.m_20206_() * heights[level] + yOffset, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(front.m_82490_(planeFrontOffset))
                        .m_82549_(right.m_82490_(xOffset));
            }
            // This layout sits almost flush on the back, since the net back offset is the capped
            // back value minus 0.035.
            if (isLuxumbraVisual(tendril)) {
                double planeBackOffset = Math.min(0.155, owner.m_20205_() * 0.29);
                double planeFrontOffset = 0.035;
                // Helper visuals ignore levels and take one fixed pair at 73% height, split left
                // and right by slot parity.
                if (tendril.isHelperVisual()) {
                    double sideSign = slot % 2 == 0 ? -1.0 : 1.0;
                    return new Vec3(ox, oy + owner.m_20206_() * 0.73, oz)
                            .m_82549_(back.m_82490_(planeBackOffset))
                            .m_82549_(front.m_82490_(planeFrontOffset))
                            .m_82549_(right.m_82490_(sideSign * owner.m_20205_() * 0.22));
                }
                if (tendril.isPassiveDefenseArm()) {
                    int idx = tendril.getMantleMood() & 7;
                    double[] passiveSides = {-0.30, -0.22, -0.12, 0.0, 0.12, 0.22, 0.30};
                    int sideIndex = Mth.m_14045_(idx, 0, passiveSides.length - 1);
                    double xOffset = owner.m_20205_() * passiveSides[sideIndex];
                    // Passive heights cycle through 0.60, 0.655 and 0.71 of m_20206_() as the
                    // socket index goes 0, 1, 2, 0, and so on.
                    double yOffset = owner.m_20206_() * (0.60 + (sideIndex % 3) * 0.055);
                    return new Vec3(ox, oy + yOffset, oz)
                            .m_82549_(back.m_82490_(planeBackOffset))
                            .m_82549_(front.m_82490_(planeFrontOffset))
                            .m_82549_(right.m_82490_(xOffset));
                }
                // Slots from 4 map to a four-level ladder. Slot 9 gives idx 5, which is level 2,
                // right side, at 0.69 height and 0.22 width. Slots below 4 all share idx 0.
                int idx = Mth.m_14045_(slot - 4, 0, 7);
                int level = Mth.m_14045_(idx / 2, 0, 3);
                double sideSign = idx % 2 == 0 ? -1.0 : 1.0;
                double[] heights = {0.43, 0.56, 0.69, 0.80};
                double[] sides = {0.17, 0.25, 0.22, 0.14};
                double xOffset = sideSign * owner.m_20205_() * sides[level];
                double yOffset = owner.m_20206_() * heights[level];
                return new Vec3(ox, oy + yOffset, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(front.m_82490_(planeFrontOffset))
                        .m_82549_(right.m_82490_(xOffset));
            }
            // The default passive layout has no front term, so the anchor sits fully on the capped
            // back plane. The centre socket is highest, and even and odd sockets alternate between
            // 0.60 and 0.66.
            if (tendril.isPassiveDefenseArm()) {
                int idx = tendril.getMantleMood() & 7;
                double planeBackOffset = Math.min(0.160, owner.m_20205_() * 0.30);
                double[] passiveSides = {-0.34, -0.24, -0.14, 0.0, 0.14, 0.24, 0.34};
                int sideIndex = Mth.m_14045_(idx, 0, passiveSides.length - 1);
                double xOffset = owner.m_20205_() * passiveSides[sideIndex];
                double yOffset = owner.m_20206_() * (sideIndex == 3 ? 0.74 : sideIndex % 2 == 0 ? 0.60 : 0.66);
                return new Vec3(ox, oy + yOffset, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(right.m_82490_(xOffset));
            }
            double sideSign = slot % 2 == 0 ? -1.0 : 1.0;
            // The back offset gets a small variation01(140) bump of up to 0.025 but is still
            // capped at 31% of width.
            double planeBackOffset = Math.min(0.165 + tendril.variation01(140) * 0.025, owner.m_20205_() * 0.31);
            // Royal mantle slots 4 to 9 form three levels that go up and narrow: level 0 is wide
            // and low, level 2 is narrow and high. Slots outside that range are bounded to the end
            // levels.
            if (tendril.isRoyalMantleVisual()) {
                int idx = Mth.m_14045_(slot - 4, 0, 5);
                int level = Mth.m_14045_(idx / 2, 0, 2);
                double[] yOffset = {0.45, 0.62, 0.80};
                double[] xOffset = {0.24, 0.20, 0.13};
                return new Vec3(ox, oy + owner.m_20206_() * yOffset[level], oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(right.m_82490_(sideSign * owner.m_20205_() * xOffset[level]));
            }
            // Group B tendrils get per-tendril heights from 30% to 82% and side offsets from 12%
            // to 30% of width, driven by variation01 with separate keys so height and side vary
            // independently. The nano suit case instead pins a fixed pair.
            if (tendril.isMantleGroupB()) {
                if (tendril.isNanoSuitTentacle()) {
                    double yOffset = 0.69;
                    double xOffset = 0.18;
                    return new Vec3(ox, oy + owner.m_20206_() * yOffset, oz)
                            .m_82549_(back.m_82490_(planeBackOffset))
                            .m_82549_(right.m_82490_(sideSign * owner.m_20205_() * xOffset));
                }
                double yOffset = 0.30 + tendril.variation01(141) * 0.52;
                double xOffset = owner.m_20205_() * (0.12 + tendril.variation01(142) * 0.18);
                xOffset *= sideSign;
                return new Vec3(ox, oy + owner.m_20206_() * yOffset, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(right.m_82490_(xOffset));
            }
            // Slots 10 to 14 take fixed sockets: two outer pairs at 58% height and slot 14 centred
            // at 70%.
            if (slot >= 10) {
                int idx = Mth.m_14045_(slot - 10, 0, 4);
                double[] xOffset = {-0.30, 0.30, -0.18, 0.18, 0.0};
                double yOffset = owner.m_20206_() * (idx == 4 ? 0.70 : 0.58);
                return new Vec3(ox, oy + yOffset, oz)
                        .m_82549_(back.m_82490_(planeBackOffset))
                        .m_82549_(right.m_82490_(owner.m_20205_() * xOffset[idx]));
            }
            // The remaining slots split into overhead, upper (slots 0 and 1, or any overhead) and
            // lower rows.
            boolean overhead = tendril.isMantleOverheadA();
            boolean upper = slot < 2 || overhead;
            double yJitter = (tendril.variation01(143) - 0.5) * owner.m_20206_() * 0.13;
            double xJitter = (tendril.variation01(144) - 0.5) * owner.m_20205_() * 0.16;
            // Overhead takes precedence over upper, and both get jitter of up to ±6.5% height and
            // ±8% width on top of the base.
            double yOffset = (overhead ? owner.m_20206_() * 0.88 : upper ? owner.m_20206_() * 0.76 : owner.m_20206_() * 0.46) + yJitter;
            double xOffset = (overhead ? owner.m_20205_() * 0.10 : owner.m_20205_() * (upper ? 0.25 : 0.18)) + xJitter;
            return new Vec3(ox, oy + yOffset, oz)
                    .m_82549_(back.m_82490_(planeBackOffset))
                    .m_82549_(right.m_82490_(sideSign * xOffset));
        }
        // Non-mantle negative armor picks a level from the size of side: above 0.66 is high and
        // narrow, above 0.33 is middle, and otherwise low and wide. A side of exactly 0 is treated
        // as the right side.
        if (negativeLivingArmor) {
            double mag = Math.abs(side);
            double yOffset = mag > 0.66 ? 0.77 : mag > 0.33 ? 0.60 : 0.45;
            double xOffset = mag > 0.66 ? 0.15 : mag > 0.33 ? 0.20 : 0.23;
            return new Vec3(ox, oy + owner.m_20206_() * yOffset, oz)
                    .m_82549_(back.m_82490_(0.145))
                    .m_82549_(front.m_82490_(0.05))
                    .m_82549_(right.m_82490_((side == 0.0F ? 1.0 : Mth.m_14205_(side)) * owner.m_20205_() * xOffset));
        }
        // For both armor flags, side stays a small linear sideways offset in world units, not
        // scaled by width.
        if (praetyrLivingArmor) {
            return new Vec3(ox, oy + owner.m_20206_() * 0.76, oz)
                    .m_82549_(back.m_82490_(0.105))
                    .m_82549_(front.m_82490_(0.145))
                    .m_82549_(right.m_82490_(side * 0.055));
        }
        if (livingArmor) {
            return new Vec3(ox, oy + owner.m_20206_() * 0.79, oz)
                    .m_82549_(back.m_82490_(0.155))
                    .m_82549_(front.m_82490_(0.06))
                    .m_82549_(right.m_82490_(side * 0.06));
        }
        // The last fallback sits behind the body at 56% of m_20206_(), with side scaled by 0.08.
        return new Vec3(ox, oy + owner.m_20206_() * 0.56, oz)
                .m_82549_(back.m_82490_(0.18))
                .m_82549_(right.m_82490_(side * 0.08));
    }
}
