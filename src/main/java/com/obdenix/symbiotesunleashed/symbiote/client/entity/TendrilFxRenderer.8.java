/*
 * Renders a TendrilFxEntity as geometry built from quads: an eight-sided tube along a sampled path
 * of points, capped with a three-fingered claw and an optional spike, where each claw finger and
 * the spike are six-sided rods drawn by renderNanoRod. A static cache keyed by each tendril's
 * m_20148_ UUID holds a GrabGrowthState, so grabThickness can ease grab thickness up and down
 * across frames rather than jump; grabShaftWeight then spreads that growth along the shaft.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * All helpers are static and share the one static cache, so growth state is per tendril UUID
 * rather than per renderer instance.
 */
public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {
   // Per-tendril grab growth, sampled in render time so thickness eases in and out between frames.
   private static final Map<UUID, GrabGrowthState> GRAB_GROWTH_CACHE = new HashMap<>();

/**
 * Returns 0 for hidden or negative visuals; otherwise it advances the cached strength by the frame
 * time and returns smoothstep of it.
 */
private static float grabThickness(TendrilFxEntity tendril, float partialTick) {
      if (tendril.isNanoSuitTentacle() || isNegativeVisual(tendril) || tendril.isNegativeMantleVisual()) {
         return 0.0F;
      } else {
         // Mode 3 counts as a grab only while a mantle job exists and its end value is not above
         // zero.
         boolean capturedMandibleContact = tendril.getMode() == 3 && tendril.hasMantleJob() && tendril.getMantleJobEnd() <= 0;
         boolean activeGrabEnvelope = (tendril.getMode() == 1 || tendril.getMode() == 2 || tendril.getMode() == 0) && tendril.getOwner() != null && !isFreeSymbioteCrawlerTendril(tendril, tendril.getOwner());
         // Retracting always turns growth toward shrinking, whichever grab condition holds.
         boolean forward = (isOrganicGrab(tendril) || capturedMandibleContact || activeGrabEnvelope) && !tendril.isRetracting();
         UUID key = tendril.m_20148_();
         // Time is in ticks plus the partial tick, so growth advances smoothly between game ticks.
         float now = (float)tendril.f_19797_ + partialTick;
         GrabGrowthState state = GRAB_GROWTH_CACHE.get(key);
         // A missing state, or one whose last sample is ahead of the current time, starts fresh
         // instead of integrating a negative elapsed time.
         if (state == null || state.lastSample > now + 0.01F) {
            // A shrinking tendril with no state stays at 0 and never adds a cache entry.
            if (!forward) {
               return 0.0F;
            }

            float sampledAge = now;
            // In mode 3 the starting age is measured from the mantle job start, so a state created
            // mid-job begins partway grown rather than from zero.
            if (tendril.getMode() == 3) {
               sampledAge = (float)tendril.m_9236_().m_46467_() + partialTick - (float)tendril.getMantleJobStart();
            }

            // Starts at a fifth of the sampled age: for example, age 2 ticks gives 0.4, and 5
            // ticks or more gives full strength.
            float initialStrength = Mth.m_14036_(sampledAge / 5.0F, 0.0F, 1.0F);
            state = new GrabGrowthState(initialStrength, now);
            // Past 512 entries the whole cache is dropped, which only restarts the easing for the
            // other tendrils.
            if (GRAB_GROWTH_CACHE.size() > 512) {
               GRAB_GROWTH_CACHE.clear();
            }

            GRAB_GROWTH_CACHE.put(key, state);
         } else {
            // Elapsed time is bounded to 40 ticks, so a long pause cannot produce a huge step.
            float elapsed = Mth.m_14036_(now - state.lastSample, 0.0F, 40.0F);
            state.lastSample = now;
            // Grows to full over 5 ticks, relaxes over 8 ticks.
            float rate = forward ? 5.0F : -8.0F;
            // For example, 2.5 ticks while growing adds 2.5/5 = 0.5, and 4 ticks while relaxing
            // subtracts 4/8 = 0.5; the result is kept within 0..1.
            state.strength = Mth.m_14036_(state.strength + elapsed / rate, 0.0F, 1.0F);
         }

         // Fully relaxed entries are removed so finished tendrils do not stay in the cache.
         if (!forward && state.strength <= 0.001F) {
            GRAB_GROWTH_CACHE.remove(key);
            return 0.0F;
         } else {
            return smoothstep(state.strength);
         }
      }
   }

/**
 * Weight for a point at shaft position t: zero when there is no growth, otherwise the body-region
 * ramp times how far growth has revealed that point.
 */
private static float grabShaftWeight(float t, float growth) {
      if (growth <= 0.0F) {
         return 0.0F;
      }
      float bodyRegion = smoothstep(0.32F, 0.72F, t);
      // Maps growth 0..1 to 0.14..1.17; for example, growth 0.5 gives 0.655, compared against a
      // band from t-0.12 to t+0.12, so the revealed part moves outward along t as growth rises.
      float growNorm = 0.14F + 1.03F * growth;
      float revealed = smoothstep(t - 0.12F, t + 0.12F, growNorm);
      return bodyRegion * revealed;
   }

/**
 * Needs at least two path points; with fewer nothing is drawn.
 */
private static void renderNanoMechanicalTube(TendrilFxEntity tendril, Vec3[] path, VertexConsumer vc, PoseStack.Pose pose, int packedLight, int packedOverlay, float alpha, float age) {
      if (path.length >= 2) {
         int segments = 8;
         Vec3[] tangents = new Vec3[path.length];
         Vec3[] normals = new Vec3[path.length];
         Vec3[] binormals = new Vec3[path.length];

         // Each end point uses its single neighbour for the tangent, and inner points use both
         // neighbours; a near-zero tangent falls back to straight up.
         for (int i = 0; i < path.length; i++) {
            Vec3 tangent;
            if (i == 0) {
               tangent = path[1].m_82546_(path[0]);
            } else if (i == path.length - 1) {
               tangent = path[i].m_82546_(path[i - 1]);
            } else {
               tangent = path[i + 1].m_82546_(path[i - 1]);
            }

            if (tangent.m_82556_() < 1.0E-8) {
               tangent = new Vec3(0.0, 1.0, 0.0);
            }

            tangents[i] = tangent.m_82541_();
         }

         // The first ring's frame comes from the first tangent crossed with up, or with X when the
         // tangent is nearly vertical.
         Vec3 normal = tangents[0].m_82537_(new Vec3(0.0, 1.0, 0.0));
         if (normal.m_82556_() < 1.0E-6) {
            normal = tangents[0].m_82537_(new Vec3(1.0, 0.0, 0.0));
         }

         normals[0] = normal.m_82541_();
         binormals[0] = tangents[0].m_82537_(normals[0]).m_82541_();

         // Carry the previous normal along the path so the tube does not twist between rings.
         for (int i = 1; i < path.length; i++) {
            // Removes the part of the previous normal that lies along the new tangent; if almost
            // nothing is left, a fixed-axis cross product is used instead.
            Vec3 parallel = tangents[i].m_82490_(normals[i - 1].m_82526_(tangents[i]));
            Vec3 carried = normals[i - 1].m_82546_(parallel);
            if (carried.m_82556_() < 1.0E-6) {
               carried = tangents[i].m_82537_(new Vec3(0.0, 1.0, 0.0));
            }

            if (carried.m_82556_() < 1.0E-6) {
               carried = tangents[i].m_82537_(new Vec3(1.0, 0.0, 0.0));
            }

            normals[i] = carried.m_82541_();
            binormals[i] = tangents[i].m_82537_(normals[i]).m_82541_();
         }

         // One ring band per pair of neighbouring points, with v running from 0 at the base to 1
         // at the tip.
         for (int i = 0; i < path.length - 1; i++) {
            float v0 = (float)i / (path.length - 1);
            float v1 = (float)(i + 1) / (path.length - 1);
            // Every fourth band (i = 3, 7, ...) is a narrow dark collar.
            boolean collar = i % 4 == 3;
            float taper0 = Mth.m_14179_(v0, 1.0F, 0.68F);
            float taper1 = Mth.m_14179_(v1, 1.0F, 0.68F);
            // Radii taper from 1 at the base to 0.68 at the tip, and the start and end factors
            // swap between odd and even bands to give ridges; band 0 starts at 0.1 × 1 × 1.06 =
            // 0.106.
            double radius0 = 0.1 * taper0 * (collar ? 0.82 : ((i & 1) == 0 ? 1.06 : 0.97));
            double radius1 = 0.1 * taper1 * (collar ? 0.82 : ((i & 1) == 0 ? 0.97 : 1.06));
            // Collars use shade 50, and the other bands alternate 138 and 108 for a banded metal
            // look.
            int shade = collar ? 50 : ((i & 1) == 0 ? 138 : 108);
            int[] color = new int[]{shade, shade, shade};

            // Eight sides, with u running side/8, so the last side wraps back to side 0.
            for (int side = 0; side < 8; side++) {
               int nextSide = (side + 1) % 8;
               double angle0 = 6.2831855F * side / 8.0F;
               double angle1 = 6.2831855F * nextSide / 8.0F;
               Vec3 radial0Start = normals[i].m_82490_(Math.cos(angle0)).m_82549_(binormals[i].m_82490_(Math.sin(angle0))).m_82541_();
               Vec3 radial1Start = normals[i].m_82490_(Math.cos(angle1)).m_82549_(binormals[i].m_82490_(Math.sin(angle1))).m_82541_();
               Vec3 radial0End = normals[i + 1].m_82490_(Math.cos(angle0)).m_82549_(binormals[i + 1].m_82490_(Math.sin(angle0))).m_82541_();
               Vec3 radial1End = normals[i + 1].m_82490_(Math.cos(angle1)).m_82549_(binormals[i + 1].m_82490_(Math.sin(angle1))).m_82541_();
               Vec3 start0 = path[i].m_82549_(radial0Start.m_82490_(radius0));
               Vec3 start1 = path[i].m_82549_(radial1Start.m_82490_(radius0));
               Vec3 end1 = path[i + 1].m_82549_(radial1End.m_82490_(radius1));
               Vec3 end0 = path[i + 1].m_82549_(radial0End.m_82490_(radius1));
               quad(
                  vc, pose, start0, start1, end1, end0, side / 8.0F, nextSide / 8.0F, v0, v1, radial0Start, radial1Start, radial1End, radial0End, color, alpha, packedLight, packedOverlay
               );
            }
         }

         // The claw frame is built from the last path segment only; if that segment has no length,
         // it points along -Z.
         Vec3 previous = path[path.length - 2];
         Vec3 tip = path[path.length - 1];
         Vec3 axis = tip.m_82546_(previous);
         if (axis.m_82556_() < 1.0E-7) {
            axis = new Vec3(0.0, 0.0, -1.0);
         }

         axis = axis.m_82541_();

         // side and up are perpendicular to the tip axis and to each other, so they give two
         // directions for spreading the fingers.
         Vec3 side;
          Vec3 referenceUp = new Vec3(0.0, 1.0, 0.0);
          side = axis.m_82537_(referenceUp);
          if (side.m_82556_() < 1.0E-7) {
          referenceUp = new Vec3(1.0, 0.0, 0.0);
          side = axis.m_82537_(referenceUp);
          }
          side = side.m_82541_();
          Vec3 up = side.m_82537_(axis).m_82541_();
          // Three-fingered claw at the tip; actions 1 and 3 draw it closed.
          boolean fingerForward = tendril.getNanoAction() == 1 || tendril.getNanoAction() == 3;
          double fingerLength = fingerForward ? 0.28 : 0.68;
          double fingerSpread = fingerForward ? 0.155 : 0.235;
          // One finger points opposite up, and the other two are 0.52 up and ±0.86 side, which
          // puts them about 120 degrees apart around the axis.
          Vec3[] fingerDirections = new Vec3[]{
              up.m_82490_(-1.0),
              up.m_82490_(0.52).m_82549_(side.m_82490_(0.86)).m_82541_(),
              up.m_82490_(0.52).m_82549_(side.m_82490_(-0.86)).m_82541_()
          };

         // Each finger is three joined rods (knuckle to middle, middle to distal, distal to nail);
         // they get thinner toward the nail and lighter in shade from 112 to 154.
         for (Vec3 finger : fingerDirections) {
            Vec3 knuckle = tip.m_82549_(axis.m_82490_(0.018));
            Vec3 middle = tip.m_82549_(axis.m_82490_(0.082)).m_82549_(finger.m_82490_(fingerSpread * 0.48));
            Vec3 distal = tip.m_82549_(axis.m_82490_(0.155)).m_82549_(finger.m_82490_(fingerSpread));
            // When closed, the nail sits closer to the axis (0.28 of the spread) and nearer the
            // tip than when open (0.68).
            Vec3 nail = tip.m_82549_(axis.m_82490_(fingerForward ? 0.205 : 0.245)).m_82549_(finger.m_82490_(fingerSpread * fingerLength));
            renderNanoRod(vc, pose, packedLight, packedOverlay, alpha, knuckle, middle, 0.058, 0.052, 112);
            renderNanoRod(vc, pose, packedLight, packedOverlay, alpha, middle, distal, 0.052, 0.04, 132);
            renderNanoRod(vc, pose, packedLight, packedOverlay, alpha, distal, nail, 0.04, 0.012, 154);
         }

         if (tendril.getNanoAction() == 2) {
            // Spike extends, holds, then retracts over the job's timeline.
            double markerTime = Math.max(0.0, (double)((float)tendril.m_9236_().m_46467_() + age - (float)tendril.getMantleJobStart()));
            // Length is 0 before 1.5 ticks, rises linearly to 0.36 at 3.5, holds until 6, then
            // falls to 0 at 9; for example, 2.5 ticks gives 0.36 × 0.5 = 0.18.
            double mark = markerTime < 1.5 ? 0.0 : (markerTime < 3.5 ? 0.36 * ((markerTime - 1.5) / 2.0) : (markerTime < 6.0 ? 0.36 : 0.36 * Math.max(0.0, 1.0 - (markerTime - 6.0) / 3.0)));
            // Near-zero spikes are skipped, so no flat rod is drawn.
            if (mark > 0.002) {
               Vec3 markerBase = tip.m_82549_(axis.m_82490_(0.03));
               Vec3 markerTip = markerBase.m_82549_(axis.m_82490_(mark));
               renderNanoRod(vc, pose, packedLight, packedOverlay, alpha, markerBase, markerTip, 0.026, 0.002, 168);
            }
         }
      }
   }

/**
 * Draws a six-sided truncated cone from start to end; zero-length rods draw nothing.
 */
private static void renderNanoRod(
      VertexConsumer consumer,
      PoseStack.Pose pose,
      int light,
      int overlay,
      float alpha,
      Vec3 start,
      Vec3 end,
      double startRadius,
      double endRadius,
      int shade
   ) {
      Vec3 delta = end.m_82546_(start);
      double lengthSqr = delta.m_82556_();
      if (!(lengthSqr < 1.0E-8)) {
         Vec3 axis = delta.m_82541_();
         // The cross section uses up as its reference, switching to X when the rod is nearly
         // vertical.
         Vec3 reference = new Vec3(0.0, 1.0, 0.0);
         Vec3 normal = axis.m_82537_(reference);
         if (normal.m_82556_() < 1.0E-6) {
            reference = new Vec3(1.0, 0.0, 0.0);
            normal = axis.m_82537_(reference);
         }

         normal = normal.m_82541_();
         Vec3 binormal = axis.m_82537_(normal).m_82541_();
         int segments = 6;
         int[] color = new int[]{shade, shade, shade};

         for (int side = 0; side < segments; side++) {
            int nextSide = (side + 1) % segments;
            double angle0 = 6.2831855F * side / segments;
            double angle1 = 6.2831855F * nextSide / segments;
            // The same radial directions are used at both ends, so the rod never twists; v spans 0
            // to 1 over the full length.
            Vec3 radial0 = normal.m_82490_(Math.cos(angle0)).m_82549_(binormal.m_82490_(Math.sin(angle0))).m_82541_();
            Vec3 radial1 = normal.m_82490_(Math.cos(angle1)).m_82549_(binormal.m_82490_(Math.sin(angle1))).m_82541_();
            Vec3 start0 = start.m_82549_(radial0.m_82490_(startRadius));
            Vec3 start1 = start.m_82549_(radial1.m_82490_(startRadius));
            Vec3 end1 = end.m_82549_(radial1.m_82490_(endRadius));
            Vec3 end0 = end.m_82549_(radial0.m_82490_(endRadius));
            quad(
               consumer,
               pose,
               start0,
               start1,
               end1,
               end0,
               side / (float)segments,
               nextSide / (float)segments,
               0.0F,
               1.0F,
               radial0,
               radial1,
               radial1,
               radial0,
               color,
               alpha,
               light,
               overlay
            );
         }
      }
   }

/**
 * Mutable per-tendril record of eased strength in 0..1 and the render time it was last advanced
 * to.
 */
private static final class GrabGrowthState {
      float strength;
      float lastSample;

      GrabGrowthState(float strength, float lastSample) {
         this.strength = strength;
         this.lastSample = lastSample;
      }
   }
}
