/*
 * Computes the look of a tendril effect from a chain of sample points and returns the pieces a
 * renderer draws. morphologyColor adjusts a base RGB per surface angle (theta) and per position
 * along the limb (0 at the root, 1 at the tip). renderMorphologyDetails reads the point array and
 * the matching tangent, normal and binormal arrays at the same indices, and sends spike ribbons to
 * the given VertexConsumer under the given pose. The virelle helpers animate the points and give a
 * radius and a radial direction per ring. All helpers are static and pass data only through their
 * arguments.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Renders TendrilFxEntity. No shown member keeps state between frames, so the helpers can be
 * called in any order.
 */
public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {

    // Only the NEGATIVE phenotype tints its tendril surface; every other case keeps the base color.
    private static int[] morphologyColor(int[] base, SymbioteVariant.MobPhenotype phenotype, int morphologyStyle, float theta, float limbT01, boolean isWrappingFx, float animationTime) {
        // In this case the caller's own base array is returned, not a copy, so anything that
        // writes to the result also changes base.
        if (phenotype != SymbioteVariant.MobPhenotype.NEGATIVE || morphologyStyle < 0) {
            return base;
        } else {
            // From here on the work is done on a clone, so base stays untouched. NEGATIVE styles
            // with no branch below (4, 5, 8, 9, 10, and 6 when not wrapping) return an unchanged
            // clone.
            int[] color = base.clone();
            if (morphologyStyle == 0) {
                float plates = triangularPulse(limbT01, 0.22F, 0.03F, 1.0F) + triangularPulse(limbT01, 0.48F, 0.03F, 1.0F) + triangularPulse(limbT01, 0.74F, 0.03F, 1.0F);
                // cos(3θ) makes three lobes around the ring. Clamping at zero and raising to the
                // 8th power leaves narrow peaks between 0 and 1. The limb position and
                // animationTime shift those peaks along and around the limb over time.
                float spidery = (float)Math.pow(Math.max(0.0, Math.cos(theta * 3.0 + limbT01 * 12.0 + animationTime * 0.05)), 8.0);
                float darken = 0.18F * plates + 0.16F * spidery;
                // Compound assignment of a float into an int element casts back to int, which
                // truncates. With darken 0.25, a channel of 101 becomes (int)75.75 = 75.
                color[0] *= 1.0F - darken;
                color[1] *= 1.0F - darken;
                color[2] *= 1.0F - darken;
            } else if (morphologyStyle == 1) {
                // Only angles where sin(theta) is below -0.1 are darkened, which is a band on one
                // side of the ring. Angles near 0 and π keep their color.
                if (Math.sin((double)theta) < -0.1) {
                    // Floors each darkened channel at 6. 200 becomes 36, but 20 gives (int)3.6 =
                    // 3, which is raised to 6.
                    color[0] = Math.max(6, (int)((float)color[0] * 0.18F));
                    color[1] = Math.max(6, (int)((float)color[1] * 0.18F));
                    color[2] = Math.max(6, (int)((float)color[2] * 0.18F));
                }
            } else if (morphologyStyle == 2) {
                // chestSeam is 1 where sin(theta) is 0. It falls to 0 once |sin| reaches 1/1.35,
                // about 0.74.
                float chestSeam = 1.0F - Math.min(1.0F, Math.abs((float)Math.sin((double)theta)) * 1.35F);
                float nearTip = smoothstep(0.78F, 1.0F, limbT01);
                // boneLift ranges from 0.1 up to 0.54 (0.1 + 0.24 + 0.2) at a seam near the tip.
                float boneLift = 0.1F + 0.24F * chestSeam + nearTip * 0.2F;
                // sideDark stays 0 until |sin| passes 0.58 and reaches 0.28 at |sin| = 1. For
                // |sin| = 0.79: (0.21 / 0.42) × 0.28 = 0.14.
                float sideDark = Math.max(0.0F, (Math.abs((float)Math.sin((double)theta)) - 0.58F) / 0.42F) * 0.28F;
                // The target channel is c + 34 capped at 252, and the blue target is c + 30 capped
                // at 255. A red of 230 therefore aims at 252, not 264.
                color[0] = (int)Mth.m_14179_(boneLift, (float)color[0], (float)Math.min(252, color[0] + 34));
                color[1] = (int)Mth.m_14179_(boneLift, (float)color[1], (float)Math.min(252, color[1] + 34));
                color[2] = (int)Mth.m_14179_(boneLift, (float)color[2], (float)Math.min(255, color[2] + 30));
                // Side darkening is applied after the lift, so it scales the lifted value.
                color[0] = (int)((float)color[0] * (1.0F - sideDark));
                color[1] = (int)((float)color[1] * (1.0F - sideDark));
                color[2] = (int)((float)color[2] * (1.0F - sideDark));
            } else if (morphologyStyle == 3) {
                // The 14th power of the clamped cos(3θ) leaves three very thin columns, at θ = 0,
                // 2π/3 and 4π/3.
                float lateralColumn = (float)Math.pow(Math.max(0.0, Math.cos(theta * 3.0)), 14.0);
                // The glow weight goes from 0.1 up to at most 0.42 on a column, rising along the
                // limb from position 0.28 onward.
                float glow = lateralColumn * (0.1F + 0.32F * smoothstep(0.28F, 1.0F, limbT01));
                color[0] = (int)Mth.m_14179_(glow, (float)color[0], 244.0F);
                color[1] = (int)Mth.m_14179_(glow, (float)color[1], 247.0F);
                color[2] = (int)Mth.m_14179_(glow, (float)color[2], 250.0F);
            } else if (morphologyStyle == 6 && isWrappingFx) {
                float tipGlow = smoothstep(0.52F, 1.0F, limbT01);
                color[0] = (int)Mth.m_14179_(tipGlow, (float)color[0], 245.0F);
                color[1] = (int)Mth.m_14179_(tipGlow, (float)color[1], 248.0F);
                color[2] = (int)Mth.m_14179_(tipGlow, (float)color[2], 250.0F);
            } else if (morphologyStyle == 7) {
                // marks moves between 0 and 1 along the limb and over time, so darken is at most
                // 0.18. A channel of 100 drops to 82 at the peak.
                float marks = 0.5F + 0.5F * (float)Math.sin((double)(limbT01 * 18.0F + animationTime * 0.16F));
                float darken = 0.18F * marks;
                color[0] *= 1.0F - darken;
                color[1] *= 1.0F - darken;
                color[2] *= 1.0F - darken;
            } else if (morphologyStyle == 11) {
                // glow stays within 0 to 0.16, and the target is at most 18 above the channel,
                // capped at 255. The result is a gentle moving band.
                float bandGlow = 0.5F + 0.5F * (float)Math.sin((double)(animationTime * 0.05F + limbT01 * 5.0F));
                float glow = 0.16F * bandGlow;
                color[0] = (int)Mth.m_14179_(glow, (float)color[0], (float)Math.min(255, color[0] + 18));
                color[1] = (int)Mth.m_14179_(glow, (float)color[1], (float)Math.min(255, color[1] + 18));
                color[2] = (int)Mth.m_14179_(glow, (float)color[2], (float)Math.min(255, color[2] + 18));
            }

            return color;
        }
    }

    // Adds phenotype-specific spikes, barbs and claws near the tendril tip.
    private static void renderMorphologyDetails(Vec3[] points, Vec3[] tangents, Vec3[] frameNormals, Vec3[] frameBinormals, VertexConsumer vertices, PoseStack.Pose pose, int[] color, float alpha, int packedLight, int overlay, SymbioteVariant.MobPhenotype phenotype, int morphologyStyle) {
        // Needs at least 7 points, plus tangent and frame arrays at least as long, because the
        // indices below reach back up to 7 from the end. A null phenotype or a negative style
        // draws nothing.
        if (phenotype != null && morphologyStyle >= 0 && points.length >= 7) {
            int end = points.length - 1;
            // anchor is five points behind the tip. With 10 points, end = 9 and anchor = 4. With
            // exactly 7 points, anchor is 1.
            int anchor = Math.max(1, points.length - 6);
            Vec3 tip = points[end];
            Vec3 tangent = tangents[end];
            Vec3 normal = frameNormals[end];
            Vec3 binormal = frameBinormals[end];
            Vec3 anchorPoint = points[anchor];
            if (phenotype == SymbioteVariant.MobPhenotype.GUARDIAN) {
                if (morphologyStyle == 1) {
                    // Both spikes start at the point two behind the tip. Their ends are mirrored
                    // by +0.13 and -0.13 along the binormal.
                    renderSpikeRibbon(vertices, pose, points[Math.max(1, points.length - 3)], tip.m_82549_(binormal.m_82490_(0.13)), normal, 0.07F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, points[Math.max(1, points.length - 3)], tip.m_82549_(binormal.m_82490_(-0.13)), normal, 0.07F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 2) {
                    // Because of the 7-point guard, ribIndex is always 2 and the spike end uses
                    // point 4. These ribs sit near the root end, not at the tip.
                    int ribIndex = Math.min(points.length - 2, 2);

                    for(int i = 0; i < 4; ++i) {
                        // i × π/2 gives four directions, 90 degrees apart. Each direction weights
                        // the normal by cos and the binormal by sin.
                        double angle = (double)i * Math.PI * (double)0.5F;
                        Vec3 radial = frameNormals[ribIndex].m_82490_(Math.cos(angle) * 0.13).m_82549_(frameBinormals[ribIndex].m_82490_(Math.sin(angle) * 0.13));
                        renderSpikeRibbon(vertices, pose, points[ribIndex], points[Math.min(points.length - 1, ribIndex + 2)].m_82549_(radial), radial.m_82541_(), 0.04F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 5) {
                    for(int i = 0; i < 4; ++i) {
                        double angle = (double)i * Math.PI * (double)0.5F;
                        Vec3 radial = normal.m_82490_(Math.cos(angle) * 0.14).m_82549_(binormal.m_82490_(Math.sin(angle) * 0.14));
                        renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(radial).m_82549_(tangent.m_82490_(0.025)), radial.m_82541_(), 0.045F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 9) {
                    for(int i = 0; i < 4; ++i) {
                        double angle = (double)i * Math.PI * (double)0.5F;
                        Vec3 radial = normal.m_82490_(Math.cos(angle) * 0.12).m_82549_(binormal.m_82490_(Math.sin(angle) * 0.12));
                        renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(radial).m_82549_(tangent.m_82490_(0.055)), radial.m_82541_(), 0.052F, color, alpha, packedLight, overlay);
                    }
                }
            } else if (phenotype == SymbioteVariant.MobPhenotype.PREDATOR) {
                if (morphologyStyle == 0) {
                    for(int i = 0; i < 3; ++i) {
                        // Angles of -0.72, 0 and 0.72 radians give three spikes that fan out
                        // across the binormal. The middle one has no binormal weight and only the
                        // 0.08 normal weight.
                        double angle = (double)(i - 1) * 0.72;
                        Vec3 radial = binormal.m_82490_(Math.sin(angle) * 0.13).m_82549_(normal.m_82490_(Math.cos(angle) * 0.08));
                        // If m_82556_ of radial is below 1e-08, the frame normal is used in its
                        // place as the ribbon direction.
                        renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(radial).m_82549_(tangent.m_82490_(0.1)).m_82546_(normal.m_82490_(0.035)), radial.m_82556_() < 1e-08 ? normal : radial.m_82541_(), 0.028F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 1) {
                    Vec3 underside = points[Math.max(1, points.length - 4)];
                    renderSpikeRibbon(vertices, pose, underside, tip.m_82549_(tangent.m_82490_(0.2)), normal, 0.034F, color, alpha, packedLight, overlay);
                    Vec3 barb = points[Math.max(1, points.length - 3)];
                    renderSpikeRibbon(vertices, pose, barb, barb.m_82546_(tangent.m_82490_(0.12)).m_82549_(binormal.m_82490_(0.12)), normal, 0.03F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, barb, barb.m_82546_(tangent.m_82490_(0.12)).m_82549_(binormal.m_82490_(-0.12)), normal, 0.03F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 4) {
                    for(int i = 0; i < 5; ++i) {
                        // Walks back from the tip two points per spike. With 10 points the
                        // segments are 7, 5, 3, 1, 1. With 7 points they are 4, 2, 1, 1, 1, so
                        // short tendrils stack several spikes at index 1.
                        int segment = Math.max(1, points.length - 3 - i * 2);
                        // Even i takes the frame binormal and odd i takes its negation, so the
                        // spikes alternate sides.
                        Vec3 side = (i & 1) == 0 ? frameBinormals[segment] : frameBinormals[segment].m_82490_(-1.0);
                        renderSpikeRibbon(vertices, pose, points[segment], points[segment].m_82549_(side.m_82490_(0.1)).m_82546_(tangents[segment].m_82490_(0.055)), frameNormals[segment], 0.022F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 5) {
                    Vec3 shellBase = points[Math.max(1, points.length - 5)];
                    renderSpikeRibbon(vertices, pose, shellBase, tip.m_82549_(tangent.m_82490_(0.27)), normal, 0.026F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 6) {
                    Vec3 jawBase = points[Math.max(1, points.length - 4)];
                    renderSpikeRibbon(vertices, pose, jawBase, tip.m_82549_(binormal.m_82490_(0.18)).m_82546_(tangent.m_82490_(0.04)), normal, 0.036F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 7) {
                    Vec3 clawBase = points[Math.max(1, points.length - 6)];
                    renderSpikeRibbon(vertices, pose, clawBase, tip.m_82549_(binormal.m_82490_(0.24)).m_82546_(tangent.m_82490_(0.02)), normal, 0.065F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 8) {
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(tangent.m_82490_(0.08)).m_82549_(binormal.m_82490_(0.14)), normal, 0.035F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(tangent.m_82490_(0.08)).m_82549_(binormal.m_82490_(-0.14)), normal, 0.035F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 9) {
                    for(int i = 0; i < 5; ++i) {
                        int segment = Math.max(1, points.length - 3 - i * 2);
                        // Each spike's offset along the frame normal alternates between +0.11 and
                        // -0.11, and the ribbon direction is the binormal.
                        Vec3 nail = frameNormals[segment].m_82490_(((i & 1) == 0 ? (double)1.0F : (double)-1.0F) * 0.11);
                        renderSpikeRibbon(vertices, pose, points[segment], points[segment].m_82549_(nail).m_82546_(tangents[segment].m_82490_(0.025)), frameBinormals[segment], 0.024F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 10) {
                    for(int i = 0; i < 5; ++i) {
                        // 2π/5 steps place five small spikes 72 degrees apart around the tip.
                        double angle = (double)i * Math.PI * (double)2.0F / (double)5.0F;
                        Vec3 micro = normal.m_82490_(Math.cos(angle) * 0.085).m_82549_(binormal.m_82490_(Math.sin(angle) * 0.085));
                        renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(tangent.m_82490_(0.2)).m_82549_(micro), micro.m_82541_(), 0.014F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 11) {
                    Vec3 toothBase = points[Math.max(1, points.length - 6)];
                    renderSpikeRibbon(vertices, pose, toothBase, tip.m_82549_(tangent.m_82490_(0.3)), normal, 0.032F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 13) {
                    // points.length - 7 is 0 for a 7-point tendril, and the clamp raises it to 1.
                    // No spike base is ever at index 0.
                    Vec3 hookBase = points[Math.max(1, points.length - 7)];
                    renderSpikeRibbon(vertices, pose, hookBase, tip.m_82549_(binormal.m_82490_(0.26)).m_82546_(tangent.m_82490_(0.03)), normal, 0.078F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 14) {
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(binormal.m_82490_(0.12)).m_82549_(tangent.m_82490_(0.08)), normal, 0.034F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(binormal.m_82490_(-0.12)).m_82549_(tangent.m_82490_(0.08)), normal, 0.034F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 15) {
                    Vec3 goreBase = points[Math.max(1, points.length - 3)];
                    renderSpikeRibbon(vertices, pose, goreBase, tip.m_82549_(tangent.m_82490_(0.2)), normal, 0.021F, color, alpha, packedLight, overlay);
                }
            } else if (phenotype == SymbioteVariant.MobPhenotype.ROYAL) {
                if (morphologyStyle == 2) {
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(tangent.m_82490_(0.1)).m_82549_(binormal.m_82490_(0.12)), normal, 0.035F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(tangent.m_82490_(0.1)).m_82549_(binormal.m_82490_(-0.12)), normal, 0.035F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 7) {
                    renderSpikeRibbon(vertices, pose, points[Math.max(1, points.length - 4)], tip.m_82549_(tangent.m_82490_(0.24)), normal, 0.045F, color, alpha, packedLight, overlay);
                }
            } else if (phenotype == SymbioteVariant.MobPhenotype.ANOMALIES) {
                if (morphologyStyle == 1) {
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(binormal.m_82490_(0.14)).m_82549_(tangent.m_82490_(0.08)), normal, 0.03F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(binormal.m_82490_(-0.14)).m_82549_(tangent.m_82490_(0.08)), normal, 0.03F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 2) {
                    for(int i = 0; i < 4; ++i) {
                        double angle = (double)i * Math.PI * (double)0.5F;
                        Vec3 radial = normal.m_82490_(Math.cos(angle) * 0.1).m_82549_(binormal.m_82490_(Math.sin(angle) * 0.1));
                        // % binds tighter than +, so the base index alternates between length - 5
                        // and length - 4 as i goes even and odd.
                        renderSpikeRibbon(vertices, pose, points[Math.max(1, points.length - 5 + i % 2)], tip.m_82549_(tangent.m_82490_(0.08)).m_82549_(radial), normal, 0.018F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 6) {
                    for(int i = 0; i < 3; ++i) {
                        // 2π/3 steps give three spikes 120 degrees apart, all using the tip normal
                        // as their ribbon direction.
                        double angle = (double)i * Math.PI * (double)2.0F / (double)3.0F;
                        Vec3 radial = normal.m_82490_(Math.cos(angle) * 0.13).m_82549_(binormal.m_82490_(Math.sin(angle) * 0.13));
                        renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(tangent.m_82490_(0.1)).m_82549_(radial), normal, 0.027F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 9) {
                    Vec3 core = points[Math.max(1, points.length - 4)];
                    renderSpikeRibbon(vertices, pose, core, tip.m_82549_(tangent.m_82490_(0.28)), binormal, 0.026F, color, alpha, packedLight, overlay);
                }
            } else if (phenotype == SymbioteVariant.MobPhenotype.NEGATIVE) {
                if (morphologyStyle == 2) {
                    Vec3 block = points[Math.max(1, points.length - 4)];
                    renderSpikeRibbon(vertices, pose, block, tip.m_82549_(tangent.m_82490_(0.08)), normal, 0.032F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, block, tip.m_82549_(tangent.m_82490_(0.05)).m_82549_(binormal.m_82490_(0.16)), normal, 0.027F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, block, tip.m_82549_(tangent.m_82490_(0.05)).m_82549_(binormal.m_82490_(-0.16)), normal, 0.027F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 3) {
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(binormal.m_82490_(0.17)), normal, 0.074F, color, alpha, packedLight, overlay);
                    renderSpikeRibbon(vertices, pose, anchorPoint, tip.m_82549_(binormal.m_82490_(-0.17)), normal, 0.074F, color, alpha, packedLight, overlay);
                } else if (morphologyStyle == 4) {
                    for(int i = 0; i < 4; ++i) {
                        double angle = (double)i * Math.PI * (double)0.5F;
                        Vec3 radial = normal.m_82490_(Math.cos(angle) * 0.08).m_82549_(binormal.m_82490_(Math.sin(angle) * 0.08));
                        renderSpikeRibbon(vertices, pose, points[Math.max(1, points.length - 3)], tip.m_82549_(radial).m_82549_(tangent.m_82490_(0.04)), radial.m_82541_(), 0.018F, color, alpha, packedLight, overlay);
                    }
                } else if (morphologyStyle == 6) {
                    for(int i = 0; i < 3; ++i) {
                        // Angles of -0.55, 0 and 0.55 radians spread three spikes mostly along the
                        // binormal (weight 0.16), with a small normal weight (0.04).
                        double angle = (double)(i - 1) * 0.55;
                        Vec3 radial = binormal.m_82490_(Math.sin(angle) * 0.16).m_82549_(normal.m_82490_(Math.cos(angle) * 0.04));
                        renderSpikeRibbon(vertices, pose, points[Math.max(1, points.length - 4)], tip.m_82549_(tangent.m_82490_(0.07)).m_82549_(radial), normal, 0.026F, color, alpha, packedLight, overlay);
                    }
                }
            }

        }
    }

    // Sways the inner points sideways and curls the outer half upward; the end points stay fixed.
    private static Vec3[] applyVirelleLeafMotion(TendrilFxEntity tendril, Vec3[] points, Vec3 referenceA, Vec3 referenceB, double ageTicks) {
        Vec3[] animated = copy(points);

        for(int i = 1; i < animated.length - 1; ++i) {
            // t is the fraction along the chain. With 5 points, the inner points get 0.25, 0.5 and
            // 0.75.
            float t = (float)i / (float)(animated.length - 1);
            // sin(πt) is 0 at both ends and 1 in the middle, so the side sway is largest at
            // mid-length.
            double leafEnvelope = Math.sin(Math.PI * (double)t);
            double splitStart = smoothstep(0.48F, 1.0F, t);
            // splitCurve combines splitStart with a sine of it, so it only matters past t = 0.48,
            // where splitStart starts from 0.48.
            double splitCurve = Math.sin(splitStart * Math.PI * 0.92) * splitStart;
            // The wave runs about 2.05 half-turns along the length with amplitude 0.055,
            // phase-shifted per entity by variation01(470) and over time by ageTicks × 0.014. The
            // second term is a fixed per-entity bias between -0.05 and 0.05, scaled by splitCurve.
            double offset = Math.sin((double)t * Math.PI * 2.05 + tendril.variation01(470) * 3.5 + ageTicks * 0.014) * 0.055 * leafEnvelope + (tendril.variation01(472) - 0.5) * 0.1 * splitCurve;
            // The lift weight is 0.028 × envelope plus 0.145 × splitStart². The squared term keeps
            // the outer curl small until well past the start of the split.
            Vec3 lift = referenceB.m_82490_(0.028 * leafEnvelope + 0.145 * splitStart * splitStart);
            animated[i] = animated[i].m_82549_(referenceA.m_82490_(offset)).m_82549_(lift);
        }

        return animated;
    }

    private static float virelleRadiusAt(float t01) {
        // The blend argument reaches 1 at t ≈ 0.847 (1 / 1.18), where stemTaper settles at 0.0918,
        // down from 0.1632 at the root.
        float stemTaper = Mth.m_14179_(Math.min(1.0F, t01 * 1.18F), 0.16319999F, 0.091800004F);
        // From t = 0.3 onward the radius moves from the taper toward 0.0144.
        float petioleFade = Mth.m_14179_(smoothstep(0.3F, 1.0F, t01), stemTaper, 0.014400001F);
        // Adds two extra bulges of mass at positions 0.86 and 0.95 near the split end.
        float splitMass = triangularPulse(t01, 0.86F, 0.11F, 0.034F) + triangularPulse(t01, 0.95F, 0.05F, 0.018F);
        // The 0.0042 floor keeps every ring at a nonzero radius.
        return Math.max(0.0042F, petioleFade + splitMass);
    }

    private static Vec3 virelleRadial(Vec3 referenceA, Vec3 referenceB, float theta, int variant, float t01, float ageTicks) {
        double split = smoothstep(0.6F, 1.0F, t01);
        // Past t = 0.6 the cross-section flattens. At split = 1, the cosine part is scaled by 0.48
        // and the sine part (next line) by 1.78, so the ring stretches along referenceB.
        double primary = Math.cos((double)theta) * ((double)1.0F - 0.52 * split);
        double lateral = Math.sin((double)theta) * ((double)1.0F + 0.78 * split);
        // cos(2θ) adds a fold of up to 0.1 on the referenceA side, which appears only as the split
        // grows.
        double crease = Math.cos(theta * 2.0) * 0.1 * split;
        Vec3 dir = referenceA.m_82490_(primary + crease).m_82549_(referenceB.m_82490_(lateral));
        // If m_82556_ of dir is below 1e-08, referenceA is returned in its place.
        return dir.m_82556_() < 1e-08 ? referenceA : dir.m_82541_();
    }

}
