/*
 * Reshapes a tendril's tube according to its symbiote variant and a morphology family and style
 * pair. applyMorphologyMotion bends the sampled centreline points. morphologyRadius scales the
 * tube radius at a position t along the tendril, and morphologyRadial gives the normal/binormal
 * offset of one cross-section vertex at a given angle. All three pick their case from the family
 * and style number; a negative style selects the default shape. Offsets are mostly weighted by
 * functions of t that fade toward the ends, and the point loops here leave the first and last
 * points where they were.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class TendrilFxRenderer extends EntityRenderer<TendrilFxEntity> {
    /**
     * Cached once so the ordinal stored on the entity can be turned back into a variant without
     * calling values() on every frame.
     */
    private static final SymbioteVariant[] VARIANTS_BY_ORDINAL = SymbioteVariant.values();

    /**
     * Returns the input array itself when nothing applies; otherwise the offsets go into the array
     * from copy(points). Callers must therefore use the returned array. Only the interior indices
     * 1 to length-2 are changed by the loops here.
     */
    private static Vec3[] applyMorphologyMotion(TendrilFxEntity tendril, Vec3[] points, Vec3 normal, Vec3 binormal, double animationTime) {
        int visualOrdinal = tendril.getVisualVariantOrdinal();
        // An ordinal outside the enum's range leaves the points untouched instead of throwing.
        if (visualOrdinal < 0 || visualOrdinal >= VARIANTS_BY_ORDINAL.length) return points;
        SymbioteVariant visual = VARIANTS_BY_ORDINAL[visualOrdinal];
        if (visual == SymbioteVariant.VHARAXIS) return points;
        // Vaelthorn arches along the binormal: rise is sin(pi*t)*0.28, so with 5 points i=2
        // (t=0.5) gets 0.28 and i=1 (t=0.25) gets about 0.198.
        if (visual == SymbioteVariant.VAELTHORN) {
            Vec3[] out = copy(points);
            for (int i = 1; i < out.length - 1; i++) {
                float t = i / (float)(out.length - 1);
                double rise = Math.sin(Math.PI * t) * 0.28D;
                out[i] = out[i].m_82549_(binormal.m_82490_(rise));
            }
            return out;
        }
        if (visual == SymbioteVariant.PRAETYR) {
            return applyPraetyrVineMotion(tendril, points, normal, binormal, animationTime);
        }
        // With a negative style only Virelle gets its leaf motion, and every other variant keeps
        // its straight points.
        if (tendril.getMorphologyStyle() < 0) {
            if (visual == SymbioteVariant.VIRELLE) return applyVirelleLeafMotion(tendril, points, normal, binormal, animationTime);
            return points;
        }

        // Luxumbra always uses the ROYAL rules, whatever its own mobPhenotype() returns.
        SymbioteVariant.MobPhenotype family = visual == SymbioteVariant.LUXUMBRA ? SymbioteVariant.MobPhenotype.ROYAL : visual.mobPhenotype();
        int style = tendril.getMorphologyStyle();
        boolean mobLine = family == SymbioteVariant.MobPhenotype.GUARDIAN
                || family == SymbioteVariant.MobPhenotype.PREDATOR
                || family == SymbioteVariant.MobPhenotype.ROYAL
                || family == SymbioteVariant.MobPhenotype.ANOMALIES
                || family == SymbioteVariant.MobPhenotype.NEGATIVE;
        // Families outside these five have no style motions and return the original array.
        if (!mobLine) return points;
        Vec3[] out = copy(points);
        for (int i = 1; i < out.length - 1; i++) {
            float t = i / (float)(out.length - 1);
            // bell is 0 at both ends and 1 at the midpoint, so most offsets below fade out toward
            // the anchored ends.
            double bell = Math.sin(Math.PI * t);
            if (family == SymbioteVariant.MobPhenotype.GUARDIAN) {
                if (style == 2) {
                    // The phase shift from variation01(410) has no animationTime term, so this
                    // wave is fixed per tendril and does not move.
                    double wave = Math.sin(t * Math.PI * 2.0D + tendril.variation01(410) * 4.0D) * 0.055D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(wave)).m_82549_(binormal.m_82490_(-0.06D * bell));
                } else if (style == 4) {
                    out[i] = out[i].m_82549_(binormal.m_82490_(0.05D * bell));
                } else if (style == 6 && tendril.getMode() == 3) {
                    // Mantle slot parity chooses the side: even slots go to -1 and odd slots to
                    // +1, so slot 3 at the midpoint gets +0.11. Paired slots therefore splay
                    // apart.
                    double side = ((tendril.getMantleSlot() & 1) == 0 ? -1.0D : 1.0D) * (0.11D * bell);
                    out[i] = out[i].m_82549_(binormal.m_82490_(0.30D * bell)).m_82549_(normal.m_82490_(side));
                } else if (style == 10 && tendril.getMode() == 3) {
                    double side = ((tendril.getMantleSlot() & 1) == 0 ? -1.0D : 1.0D) * (0.18D * bell);
                    out[i] = out[i].m_82549_(binormal.m_82490_(0.18D * bell)).m_82549_(normal.m_82490_(side));
                } else if (style == 11) {
                    // The small time factor 0.018 makes this a slow sway.
                    double whip = Math.sin(t * Math.PI * 1.5D + animationTime * 0.018D) * 0.055D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(whip));
                }
            } else if (family == SymbioteVariant.MobPhenotype.PREDATOR) {
                if (style == 3 || style == 15) {
                    // Style 15 is the faster and wider variant, using frequency 5.4 and amplitude
                    // 0.18 where style 3 uses 4.2 and 0.14.
                    double frequency = style == 15 ? 5.4D : 4.2D;
                    double amplitude = style == 15 ? 0.18D : 0.14D;
                    double wave = Math.sin(t * Math.PI * frequency + animationTime * 0.095D) * amplitude * bell;
                    // The counter wave has 0.45 of the amplitude, a frequency lower by 0.7 and a
                    // different speed, so the two axes drift out of phase and the tip traces a
                    // loop instead of a line.
                    double counterWave = Math.cos(t * Math.PI * (frequency - 0.7D) + animationTime * 0.075D) * amplitude * 0.45D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(wave)).m_82549_(binormal.m_82490_(counterWave));
                } else if (style == 6) {
                    // No bell factor here, so the flick grows toward the tip end rather than
                    // fading. It is squared to keep the rise sharp.
                    double flick = smoothstep(0.58F, 0.96F, t);
                    out[i] = out[i].m_82549_(normal.m_82490_(0.25D * flick * flick));
                } else if (style == 8) {
                    out[i] = out[i].m_82549_(normal.m_82490_(Math.sin(t * Math.PI * 2.0D + animationTime * 0.050D) * 0.06D * bell));
                } else if (style == 12) {
                    // floor(t*7) keeps the phase constant across each seventh of the length, so
                    // points shake in blocks rather than as a smooth wave.
                    double tremble = Math.sin(Math.floor(t * 7.0D) * 1.35D + animationTime * 0.075D);
                    out[i] = out[i].m_82549_(normal.m_82490_(tremble * 0.08D * bell));
                } else if (style == 13) {
                    out[i] = out[i].m_82549_(binormal.m_82490_(-0.08D * smoothstep(0.42F, 0.90F, t) * bell));
                }
            } else if (family == SymbioteVariant.MobPhenotype.ROYAL) {
                if (style == 0) {
                    out[i] = out[i].m_82549_(binormal.m_82490_(0.28D * bell));
                } else if (style == 5 && tendril.getMode() == 3) {
                    double side = ((tendril.getMantleSlot() & 1) == 0 ? -1.0D : 1.0D) * (0.24D * bell);
                    out[i] = out[i].m_82549_(normal.m_82490_(side)).m_82549_(binormal.m_82490_(0.12D * bell));
                }
            } else if (family == SymbioteVariant.MobPhenotype.ANOMALIES) {
                if (style == 0) {
                    double sweep = (0.07D + tendril.variation01(301) * 0.12D) * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(sweep));
                } else if (style == 3) {
                    // This gives a step of -1, 0 or 1 that changes every 7 units of animationTime.
                    // For t=0.5 and animationTime=14 it is floor((3.5+2)%3)-1 = 1.
                    double step = Math.floor((t * 7.0D + Math.floor(animationTime / 7.0D)) % 3.0D) - 1.0D;
                    out[i] = out[i].m_82549_(normal.m_82490_(step * 0.055D * bell)).m_82549_(binormal.m_82490_(-step * 0.035D * bell));
                } else if (style == 5) {
                    // The two triangularPulse calls enter with opposite signs and no bell factor,
                    // so this offset comes from those calls alone.
                    double kink = triangularPulse(t, 0.34F, 0.055F, 1.0F) - triangularPulse(t, 0.68F, 0.055F, 1.0F);
                    out[i] = out[i].m_82549_(normal.m_82490_(kink * 0.22D));
                } else if (style == 10) {
                    double whip = Math.sin(t * Math.PI * 6.0D + animationTime * 0.11D) * 0.24D * bell;
                    double rise = Math.cos(t * Math.PI * 5.0D + animationTime * 0.085D) * 0.13D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(whip)).m_82549_(binormal.m_82490_(rise));
                } else if (style == 11) {
                    // Each tendril gets its own sweep speed between 0.035 and 0.035 plus 0.12
                    // times the value from variation01(306).
                    double sawSpeed = 0.035D + tendril.variation01(306) * 0.12D;
                    double sweep = Math.sin(t * Math.PI * 4.0D + animationTime * sawSpeed) * 0.15D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(sweep));
                }
            } else if (family == SymbioteVariant.MobPhenotype.NEGATIVE) {
                if (style == 0) {
                    double glitch = Math.sin(t * Math.PI * 2.2D + animationTime * 0.020D) * 0.055D * bell;
                    double blocky = Math.sin(t * Math.PI * 6.0D + animationTime * 0.030D) * 0.028D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(glitch)).m_82549_(binormal.m_82490_(blocky));
                } else if (style == 2) {
                    out[i] = out[i].m_82549_(normal.m_82490_(-0.05D * smoothstep(0.58F, 0.92F, t) * bell));
                } else if (style == 3) {
                    out[i] = out[i].m_82549_(normal.m_82490_(Math.sin(t * Math.PI * 3.0D + animationTime * 0.024D) * 0.09D * bell));
                } else if (style == 5) {
                    double seal = Math.sin(t * Math.PI * 5.0D + animationTime * 0.045D) * 0.13D * bell;
                    double lock = Math.cos(t * Math.PI * 5.0D + animationTime * 0.045D) * 0.10D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(seal)).m_82549_(binormal.m_82490_(lock));
                } else if (style == 6) {
                    double echo = Math.sin(t * Math.PI * 4.0D + animationTime * 0.030D) * 0.05D * bell;
                    out[i] = out[i].m_82549_(normal.m_82490_(echo)).m_82549_(binormal.m_82490_(0.05D * smoothstep(0.55F, 1.0F, t) * bell));
                } else if (style == 8 && tendril.getMode() == 3) {
                    out[i] = out[i].m_82549_(binormal.m_82490_(-0.30D * bell));
                } else if (style == 11) {
                    out[i] = out[i].m_82549_(normal.m_82490_(Math.sin(t * Math.PI * 2.0D + animationTime * 0.018D) * 0.07D * bell));
                }
            }
        }
        // Royal style 4: one [1, 2, 1] / 4 smoothing pass over the interior points.
        if (family == SymbioteVariant.MobPhenotype.ROYAL && style == 4) {
            // The average reads from out while writing into smooth, so every point is averaged
            // with unsmoothed neighbours. For example, neighbours at 0 and a middle point at 1
            // give 0.5.
            Vec3[] smooth = copy(out);
            for (int i = 1; i < out.length - 1; i++) {
                // The weights 1, 2, 1 sum to 4, so the 0.25 factor leaves straight, evenly spaced
                // runs unchanged.
                smooth[i] = out[i - 1].m_82549_(out[i].m_82490_(2.0D)).m_82549_(out[i + 1]).m_82490_(0.25D);
            }
            out = smooth;
        }
        // Virelle's leaf motion is layered on top of the family offsets already applied.
        if (visual == SymbioteVariant.VIRELLE) return applyVirelleLeafMotion(tendril, out, normal, binormal, animationTime);
        return out;
    }

    /**
     * Returns base times a profile that starts at 1. Some styles multiply it, scaling the whole
     * length; others add bumps to it. Styles not listed keep profile 1, and a null family or
     * negative style returns base unchanged, without the floor at the end.
     */
    private static float morphologyRadius(float base, SymbioteVariant.MobPhenotype family, int style, float t, int seed, float animationTime) {
        if (family == null || style < 0) return base;
        float profile = 1.0F;
        if (family == SymbioteVariant.MobPhenotype.GUARDIAN) {
            // Guardian style 4 shows the scale of these factors: base 0.05 becomes 0.071. Style 3
            // adds rectified sin(9*pi*t) bumps, so only the positive half-waves raise the radius,
            // by up to 0.25.
            if (style == 0) profile *= 1.0F + 0.55F * smoothstep(0.58F, 0.90F, t) - 0.20F * smoothstep(0.93F, 1.0F, t);
            else if (style == 1) profile *= 1.0F + 0.72F * triangularPulse(t, 0.91F, 0.09F, 1.0F);
            else if (style == 3) profile += 0.25F * Math.max(0.0F, (float)Math.sin(t * Math.PI * 9.0D));
            else if (style == 4) profile *= 1.42F;
            else if (style == 7) profile *= 1.18F;
            else if (style == 8) profile += 0.50F * (triangularPulse(t, 0.26F, 0.07F, 1.0F) + triangularPulse(t, 0.50F, 0.07F, 1.0F) + triangularPulse(t, 0.73F, 0.07F, 1.0F));
            else if (style == 10) profile *= 1.28F + 0.28F * smoothstep(0.46F, 0.88F, t);
            else if (style == 11) profile *= 1.62F;
        } else if (family == SymbioteVariant.MobPhenotype.PREDATOR) {
            // Predator styles mostly thin the tendril, for example 0.57 for style 3, and several
            // taper it toward the tip with a falling smoothstep term.
            if (style == 2) profile *= 1.05F + 0.20F * smoothstep(0.50F, 0.88F, t);
            else if (style == 3) profile *= 0.57F;
            else if (style == 5) profile *= 1.0F - 0.72F * smoothstep(0.66F, 1.0F, t);
            else if (style == 9) profile *= 0.90F;
            else if (style == 10) profile *= 0.78F - 0.25F * smoothstep(0.72F, 1.0F, t);
            else if (style == 11) profile *= 0.92F - 0.60F * smoothstep(0.62F, 1.0F, t);
            else if (style == 12) profile *= 0.78F + 0.34F * Math.max(0.0F, (float)Math.sin(t * Math.PI * 12.0D));
            else if (style == 13) profile *= 1.0F + 0.48F * triangularPulse(t, 0.72F, 0.18F, 1.0F);
            else if (style == 15) profile *= 0.46F + 0.55F * triangularPulse(t, 0.94F, 0.07F, 1.0F);
        } else if (family == SymbioteVariant.MobPhenotype.ROYAL) {
            // The negative half-waves of sin(8*pi*t) are dropped, so the radius swells to 1.22
            // times base at t=1/16 and stays at base between bumps.
            if (style == 3) profile += 0.22F * Math.max(0.0F, (float)Math.sin(t * Math.PI * 8.0D));
            else if (style == 7) profile *= 1.0F - 0.62F * smoothstep(0.72F, 1.0F, t);
        } else if (family == SymbioteVariant.MobPhenotype.ANOMALIES) {
            // floor(t*9) and floor(animationTime/8) make the radius jump in steps along the length
            // and over time, within 0.44 to 1.12 of base. Style 4 is the only case here that reads
            // seed.
            if (style == 3) profile *= 0.78F + 0.34F * (float)Math.sin((float)Math.floor(t * 9.0F) * 2.17F + (float)Math.floor(animationTime / 8.0F));
            else if (style == 4) profile *= 0.82F + 0.28F * Math.abs((float)Math.sin(t * 17.0F + seed * 0.01F));
            else if (style == 7) profile += 0.42F * (triangularPulse(t, 0.24F, 0.07F, 1.0F) + triangularPulse(t, 0.52F, 0.07F, 1.0F) + triangularPulse(t, 0.78F, 0.06F, 1.0F));
            else if (style == 9) profile *= 0.92F - 0.30F * smoothstep(0.72F, 1.0F, t);
        } else if (family == SymbioteVariant.MobPhenotype.NEGATIVE) {
            if (style == 0) {
                // The bumps are added first, so the tip swell multiplied in next also enlarges any
                // bump near the tip.
                profile += 0.22F * (triangularPulse(t, 0.22F, 0.05F, 1.0F) + triangularPulse(t, 0.48F, 0.05F, 1.0F) + triangularPulse(t, 0.74F, 0.05F, 1.0F));
                profile *= 1.0F + 0.34F * smoothstep(0.74F, 0.98F, t);
            }
            else if (style == 2) profile *= 1.10F - 0.18F * smoothstep(0.80F, 1.0F, t);
            else if (style == 3) profile *= 1.02F + 0.44F * smoothstep(0.68F, 0.97F, t);
            else if (style == 4) profile *= 1.0F - 0.32F * triangularPulse(t, 0.88F, 0.07F, 1.0F) + 0.38F * triangularPulse(t, 0.97F, 0.035F, 1.0F);
            else if (style == 6) profile *= 1.02F + 0.26F * smoothstep(0.58F, 0.92F, t);
            else if (style == 10) profile *= 1.0F + 0.36F * smoothstep(0.75F, 0.98F, t);
            else if (style == 11) profile *= 0.84F;
        }
        // The lower limit of 0.0035 keeps every ring a nonzero size, even where a taper such as
        // Predator style 5 drives the profile close to zero.
        return Math.max(0.0035F, base * profile);
    }

    /**
     * Scales cos(angle) and sin(angle) for the normal and binormal parts of one ring vertex, then
     * combines them with normal and binormal. Styles either stretch the two axes into an ellipse
     * or change the radius with cosine lobes around the ring. A null family or negative style uses
     * radial instead.
     */
    private static Vec3 morphologyRadial(Vec3 normal, Vec3 binormal, float angle, int seed, float t, float animationTime, SymbioteVariant.MobPhenotype family, int style) {
        if (family == null || style < 0) return radial(normal, binormal, angle, seed, t, animationTime);
        double sourceX = Math.cos(angle);
        double sourceY = Math.sin(angle);
        double radius = 1.0D;
        if (family == SymbioteVariant.MobPhenotype.GUARDIAN) {
            if (style == 0) {
                double streak = smoothstep(0.48F, 0.92F, t);
                sourceX *= 1.0D + 0.75D * streak;
                sourceY *= 1.0D - 0.42D * streak;
            } else if (style == 2) {
                // Raising the positive part of cos(4*angle) to the 4th power gives four narrow
                // ridges. The t*2 term twists them slowly along the length.
                radius = 1.0D + 0.18D * Math.pow(Math.max(0.0D, Math.cos(angle * 4.0D + t * 2.0D)), 4.0D);
            } else if (style == 3) {
                // The 8th power makes these four ridges narrower than those of style 2, and there
                // is no twist.
                radius = 1.0D + 0.17D * Math.pow(Math.max(0.0D, Math.cos(angle * 4.0D)), 8.0D);
            } else if (style == 7) {
                // With t*15 the three lobes rotate quickly along the tube, which gives a spiral
                // surface.
                radius = 1.0D + 0.22D * Math.cos(angle * 3.0D + t * 15.0D);
            } else if (style == 10) {
                // This stretches the cross-section to 1.55 along the normal and 0.62 along the
                // binormal, flattening it into a blade.
                sourceX *= 1.55D;
                sourceY *= 0.62D;
            } else if (style == 11) {
                radius = 1.0D + 0.08D * Math.cos(angle * 3.0D + t * 6.0D);
            }
        } else if (family == SymbioteVariant.MobPhenotype.PREDATOR) {
            if (style == 2) {
                double hook = smoothstep(0.46F, 0.92F, t);
                sourceX *= 1.0D + 0.82D * hook;
                sourceY *= 1.0D - 0.52D * hook;
            } else if (style == 4) {
                radius = 1.0D + 0.16D * Math.pow(Math.max(0.0D, Math.cos(angle * 2.0D)), 7.0D);
            } else if (style == 9) {
                // The absolute value of cos(5*angle) gives ten lobes, with the radius ranging from
                // 0.92 to 1.17.
                radius = 0.92D + 0.25D * Math.abs(Math.cos(angle * 5.0D + t * 8.0D));
            } else if (style == 11) {
                radius = 1.0D + 0.20D * Math.cos(angle * 3.0D);
            } else if (style == 12) {
                // floor(t*8) changes the lobe phase in steps along the length instead of twisting
                // it smoothly.
                radius = 0.95D + 0.14D * Math.cos(angle * 4.0D + Math.floor(t * 8.0D));
            } else if (style == 13) {
                double delayedBarb = smoothstep(0.45F, 0.88F, t);
                sourceX *= 1.0D + 1.05D * delayedBarb;
                sourceY *= 1.0D - 0.58D * delayedBarb;
            }
        } else if (family == SymbioteVariant.MobPhenotype.ROYAL) {
            if (style == 1) {
                radius = 1.0D + 0.20D * Math.pow(Math.max(0.0D, Math.cos(angle * 4.0D)), 6.0D);
            } else if (style == 6) {
                radius = 1.0D + 0.13D * Math.pow(Math.max(0.0D, Math.cos(angle * 2.0D + 0.25D)), 8.0D);
            }
        } else if (family == SymbioteVariant.MobPhenotype.ANOMALIES) {
            if (style == 0) {
                sourceX *= 1.32D;
                sourceY *= 0.72D;
            } else if (style == 4) {
                radius = 0.88D + 0.34D * Math.abs(Math.cos(angle * 5.0D + t * 11.0D));
            } else if (style == 8) {
                // This is the only Anomalies cross-section that depends on animationTime, so its
                // lobes keep turning over time.
                radius = 1.0D + 0.16D * Math.cos(angle * 3.0D + t * 13.0D + animationTime * 0.045D);
            }
        } else if (family == SymbioteVariant.MobPhenotype.NEGATIVE) {
            if (style == 0) {
                radius = 0.96D + 0.14D * Math.cos(angle * 3.0D + Math.floor(t * 9.0D));
            } else if (style == 2) {
                radius = 1.0D + 0.16D * Math.cos(angle * 3.0D);
            } else if (style == 3) {
                sourceX *= 1.42D;
                sourceY *= 0.58D;
            } else if (style == 7) {
                // The t term has the opposite sign to animationTime, so the ripple appears to
                // travel along the tube as time passes.
                radius = 1.0D + 0.11D * Math.cos(angle * 3.0D - t * 12.0D + animationTime * 0.060D);
            } else if (style == 9) {
                // The strongest flattening here, 1.78 against 0.38, makes a thin ribbon.
                sourceX *= 1.78D;
                sourceY *= 0.38D;
            } else if (style == 10 || style == 11) {
                // Styles 10 and 11 keep the default circular section.
                radius = 1.0D;
            }
        }
        // Royal tips blend toward a diamond-shaped cross-section before rounding off at the very end.
        if (family == SymbioteVariant.MobPhenotype.ROYAL) {
            double tipCut = smoothstep(0.64F, 0.84F, t);
            double roundedTip = 1.0D - smoothstep(0.86F, 1.0F, t);
            // sharp is the product of a ramp up starting near 0.64 and a ramp down ending at 1.0,
            // times 0.55, so it never exceeds 0.55 and the diamond blend is strongest between the
            // two ramps.
            double sharp = tipCut * roundedTip * 0.55D;
            // The expression 1/(|cos|+|sin|) is 1 on the axes and 0.7071 on the diagonals. After
            // subtracting 0.70710678 and dividing by 0.29289322 it maps to 1 and 0, so the target
            // factor is 1.08 at angle 0 and 0.88 at 45 degrees. Below sharp 0.001 the factor is
            // exactly 1.
            double cross = sharp <= 0.001D ? 1.0D : Mth.m_14179_((float)sharp, 1.0F, (float)(0.88D + 0.20D * Mth.m_14008_((1.0D / Math.max(0.0001D, Math.abs(Math.cos(angle)) + Math.abs(Math.sin(angle))) - 0.70710678D) / 0.29289322D, 0.0D, 1.0D)));
            sourceX *= cross;
            sourceY *= cross;
        }
        return normal.m_82490_(sourceX * radius).m_82549_(binormal.m_82490_(sourceY * radius));
    }

}
