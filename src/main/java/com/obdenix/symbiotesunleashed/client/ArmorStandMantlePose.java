/*
 * Builds and draws tendril strands for a symbiote mantle on an armor stand. render picks a species
 * key: either the caller's id or, when the vial carries an addon species whose definition is
 * found, its parent strain name. createPose turns that key into Strand curves through slots, root
 * and tip. The result is kept per key in a static cache, so each species is computed once. Each
 * strand is a sampled cubic Bezier from a root near the torso to a tip beyond it. drawStrand
 * sweeps an eight-sided tapered tube along it, emitting quads in the pose of the model's body
 * part.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteStandDisplayEvents;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import dev.obdelor.blockytendrils.BrightTextures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ArmorStandMantlePose {
    /**
     * model() subtracts a height above the feet from this neck height; together with PLAYER_HEIGHT
     * and PLAYER_WIDTH, it places roots in player proportions.
     */
    private static final double HUMANOID_NECK_HEIGHT = 1.5d;
    private static final double PLAYER_HEIGHT = 1.8d;
    private static final double PLAYER_WIDTH = 0.6d;
    /**
     * Nineteen points give eighteen tube segments per strand.
     */
    private static final int CURVE_SAMPLES = 19;
    /**
     * Each segment is an eight-sided ring, so one strand emits 18 × 8 = 144 quads.
     */
    private static final int SIDES = 8;
    /**
     * Keyed by species string and filled lazily by render; this class never removes an entry.
     */
    private static final Map<String, List<Strand>> CACHE = new HashMap<>();

    private ArmorStandMantlePose() {
    }

    /**
     * The uuid argument is used as a species or variant id, not parsed. Addon vials map to one of
     * three strain keys, and an unrecognised parent strain falls back to guardian. The texture
     * normally comes from the caller's id through textureName. When an addon species id is
     * present, it comes from id instead, which is the strain key if the definition was found.
     */
    public static void render(PoseStack p, MultiBufferSource b, int light, ArmorStandArmorModel body, ItemStack vial, String uuid) {
        String id = uuid;
        ResourceLocation addon = SymbioteStandDisplayEvents.addonSpeciesId(vial);
        if (addon != null) {
            AddonSymbioteDefinition def = AddonSymbioteRegistry.find(addon);
            if (def != null) id = switch (def.parentStrain()) {
                case GUARDIAN -> "guardian";
                case PREDATOR -> "predator";
                case ROYAL -> "royal";
                default -> "guardian";
            };
        }
        final String species = id;
        List<Strand> pose = CACHE.computeIfAbsent(species, ArmorStandMantlePose::createPose);
        if (pose.isEmpty()) return;
        String texture = textureName(uuid);
        if (addon != null) texture = textureName(id);
        ResourceLocation tex = new ResourceLocation("symbiotesunleashed", "textures/entity/tendril_fx_" + texture + ".png");
        // The texture passes through BrightTextures.select before the render type is built.
        VertexConsumer out = b.m_6299_(RenderType.m_110473_(BrightTextures.select(tex)));
        // The pushed pose is popped in finally, so the body-part transform applied next cannot
        // leak into later rendering even if drawing throws.
        p.m_85836_();
        try {
            // Strand coordinates from model() are relative to this body part, so they follow its
            // transform.
            body.f_102810_.m_104299_(p);
            PoseStack.Pose pose2 = p.m_85850_();
            for (Strand s : pose) drawStrand(pose2, out, light, s);
        } finally { p.m_85849_(); }
    }

    /**
     * The parameter is a species key despite its name. side is -1 for even slots and +1 for odd
     * ones, so slot pairs mirror left and right. arch grows with root-to-tip length and is capped
     * at 0.70: a strand 2.0 long gives 0.24 + 0.22 = 0.46, while one 5.0 long gives 0.79, which is
     * clipped to 0.70.
     */
    private static List<Strand> createPose(String uuid) {
        int[] slots = slots(uuid);
        List<Strand> out = new ArrayList<>(slots.length);
        for (int slot : slots) {
            Vec3 start = root(uuid, slot);
            Vec3 end = tip(uuid, slot);
            int side = (slot & 1) == 0 ? -1 : 1;
            Vec3 delta = end.m_82546_(start);
            double len = delta.m_82553_();
            double arch = Math.min(0.70d, 0.24d + len * 0.11d);
            // The first control point shifts from the root by arch on y, 0.55 on z and 0.16 toward
            // the strand's own side.
            Vec3 c1 = start.m_82520_(side * 0.16d, -arch, 0.55d);
            // The second control point lies 68% of the way from root to tip, offset on y by up to
            // 0.42.
            Vec3 c2 = start.m_82549_(delta.m_82490_(0.68d)).m_82520_(side * 0.12d, -Math.min(0.42d, len * 0.11d), 0.32d);
            Vec3[] pts = new Vec3[CURVE_SAMPLES];
            // sample a cubic Bezier curve from root to tip
            for (int i = 0; i < pts.length; i++) {
                // t runs from 0 to 1 in eighteen steps, so pts[0] is exactly start and pts[18] is
                // exactly end.
                double t = i / (double)(pts.length - 1);
                double omt = 1.0d - t;
                pts[i] = start.m_82490_(omt * omt * omt)
                        .m_82549_(c1.m_82490_(3.0d * omt * omt * t))
                        .m_82549_(c2.m_82490_(3.0d * omt * t * t))
                        .m_82549_(end.m_82490_(t * t * t));
            }
            // all_black strands get a thinner base radius, 0.095 against 0.115.
            out.add(new Strand(pts, "all_black".equals(uuid) ? 0.095d : 0.115d));
        }
        // Returned as an unmodifiable list, since the cache shares it across every render.
        return List.copyOf(out);
    }

    /**
     * Slot numbers choose which root and tip rules apply. Named keys are matched first; any other
     * key falls back to its SymbioteVariant phenotype, with predator getting fifteen slots and an
     * unknown key four.
     */
    private static int[] slots(String s) {
        return switch (s) {
            case "vaelthorn", "guardian", "agent" -> new int[]{4,5,6,7};
            case "negative", "vespera", "ravok", "maul", "golden_knight", "orryx" -> new int[]{4,5,6,7,8,9};
            case "faesaral" -> new int[]{0,1,2,3,4,5,6,7,8,9};
            case "luxumbra" -> new int[]{4,5,6,7,8,9,10,11};
            case "vharaxis", "praetyr" -> new int[]{0,1,2,3,4,5};
            case "all_black" -> new int[]{0,1,2,3,4,5,6,7,8,9,10,11};
            default -> {
                var variant = variant(s);
                yield variant != null && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR
                        ? new int[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14}
                        : variant != null && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL
                        ? new int[]{4,5,6,7,8,9}
                        : variant != null && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE
                        ? new int[]{4,5,6,7,8,9}
                        : new int[]{4,5,6,7};
            }
        };
    }

    private static SymbioteVariant variant(String id) {
        for (SymbioteVariant v : SymbioteVariant.values()) if (v.id().equals(id)) return v;
        return null;
    }

    /**
     * Rules are checked in order, so a negative key uses the negative table for every slot, even 0
     * to 3. Praetyr and guardian-like keys ignore the slot except for its side.
     */
    private static Vec3 root(String s, int slot) {
        double side = (slot & 1) == 0 ? -1.0d : 1.0d;
        boolean negative = isNegative(s);
        boolean royal = isRoyal(s);
        // level is (slot - 4) / 2 clamped to 0..2, which pairs slots 4-5, 6-7 and 8-9 into tiers;
        // slot 0 gives -2 and clamps to 0. For negative slot 7: level 1, x = 0.6 × 0.20 = 0.12,
        // height 1.8 × 0.62 = 1.116, model y 1.5 - 1.116 = 0.384.
        if (negative) return model(side * PLAYER_WIDTH * new double[]{0.16d,0.20d,0.23d}[Mth.m_14045_((slot-4)/2,0,2)], PLAYER_HEIGHT * new double[]{0.79d,0.62d,0.45d}[Mth.m_14045_((slot-4)/2,0,2)], 0.10d);
        // Luxumbra clamps to four tiers, so slots 10 and 11 share the top tier at 0.80 of height.
        if ("luxumbra".equals(s)) return model(side * PLAYER_WIDTH * new double[]{0.17d,0.25d,0.22d,0.14d}[Mth.m_14045_((slot-4)/2,0,3)], PLAYER_HEIGHT * new double[]{0.43d,0.56d,0.69d,0.80d}[Mth.m_14045_((slot-4)/2,0,3)], 0.12d);
        else if ("praetyr".equals(s)) return model(side * PLAYER_WIDTH * 0.25d, PLAYER_HEIGHT * 0.76d, -0.04d);
        else if (isGuardian(s)) return model(side * PLAYER_WIDTH * 0.22d, PLAYER_HEIGHT * 0.79d, 0.095d);
        else if (royal && slot >= 4 && slot <= 9) { int level = Mth.m_14045_((slot-4)/2,0,2); return model(side * PLAYER_WIDTH * new double[]{0.24d,0.20d,0.13d}[level], PLAYER_HEIGHT * new double[]{0.45d,0.62d,0.80d}[level], 0.165d); }
        else if (slot >= 10) { double[] inward = {-0.30d, 0.30d, -0.18d, 0.18d, 0.00d}; int level = Mth.m_14045_(slot - 10,0,4); return model(PLAYER_WIDTH * inward[level], PLAYER_HEIGHT * (level == 4 ? 0.70d : 0.58d), 0.16d); }
        else if (slot >= 4 && slot <= 7) { double[] height = {0.46d,0.55d,0.38d,0.64d}; double[] depth = {0.20d,0.18d,0.23d,0.16d}; return model(side * PLAYER_WIDTH * depth[slot-4], PLAYER_HEIGHT * height[slot-4], 0.16d); }
        else {
            // Reached for slots 0 to 3 and 8 to 9 only: slots 8 and 9 root over the shoulders at
            // 0.88 of height, slots 0 and 1 at the front at 0.76, and slots 2 and 3 at 0.46.
            boolean overshoulder = slot == 8 || slot == 9; boolean front = slot < 2 || overshoulder;
            double height = overshoulder ? 0.88d : (front ? 0.76d : 0.46d);
            double depth = overshoulder ? 0.10d : (front ? 0.25d : 0.18d);
            return model(side * PLAYER_WIDTH * depth, PLAYER_HEIGHT * height, 0.165d);
        }
    }

    /**
     * Luxumbra is tested before negative here, the reverse of root. For slot 10 and above on the
     * fallback path, tips sit on a circle with x = sin(yaw)·r and z = cos(yaw)·r, where r = 3.05 +
     * 0.21·level. Slot 10 has yaw -1.10 and r 3.05, so it lands near x -2.72, z 1.38. Slots 4 to 7
     * use the same circle form with their own yaw and reach tables.
     */
    private static Vec3 tip(String s, int slot) {
        double side = (slot & 1) == 0 ? -1.0d : 1.0d;
        if ("luxumbra".equals(s)) { int level = Mth.m_14045_((slot - 4)/2,0,3); return model(side * new double[]{1.38d,1.82d,1.62d,1.26d}[level], new double[]{0.8700000000000001d,1.354d,1.8200000000000003d,2.42d}[level], -new double[]{0.22d,0.48d,0.66d,0.46d}[level]); }
        else if (isNegative(s)) { int level = Mth.m_14045_((slot-4)/2,0,2); return model(side * new double[]{1.18d,2.02d,1.72d}[level], new double[]{2.46d,1.4040000000000001d,0.456d}[level], -new double[]{0.74d,0.34d,-0.12d}[level] + new double[]{0.08d,0.0d,0.36d}[level]); }
        else if (isRoyal(s) && slot >= 4 && slot <= 9) { int level = Mth.m_14045_((slot-4)/2,0,2); return model(side * new double[]{1.72d,1.34d,0.68d}[level], new double[]{1.3940000000000001d,1.98d,2.62d}[level], -new double[]{0.16d,0.52d,0.74d}[level]); }
        else if (slot == 8 || slot == 9) return model(side * 0.36d, 2.8200000000000003d, -0.84d);
        else if (slot <= 3) { boolean front = slot < 2; return model(side * (front ? 0.84d : 0.98d), PLAYER_HEIGHT + (front ? 0.38d : 0.12d), front ? -1.22d : -1.05d); }
        else if (slot >= 10) { int level = Mth.m_14045_(slot-10,0,4); double[] y={-1.10d,1.10d,-0.72d,0.72d,0.00d}; return model(Math.sin(y[level]) * (3.05d + level * 0.21d), PLAYER_HEIGHT * (0.66d + level * 0.04d) + 0.36d, Math.cos(y[level]) * (3.05d + level * 0.21d)); }
        else { int level = Mth.m_14045_(slot - 4,0,3); double[] yaw={-0.92d,0.30d,-0.30d,0.92d}; double[] reach={3.10d,2.95d,3.65d,3.35d}; return model(Math.sin(yaw[level]) * reach[level], PLAYER_HEIGHT * new double[]{0.42d,0.51d,0.38d,0.48d}[level], Math.cos(yaw[level]) * reach[level]); }
    }

    // converts a height above the feet into the body part's model space, measured down from the neck
    private static Vec3 model(double x, double worldY, double z) { return new Vec3(x, HUMANOID_NECK_HEIGHT - worldY, z); }
    /**
     * variant() scans every SymbioteVariant on each call, but the cache means this runs only when
     * a key is first posed.
     */
    private static boolean isNegative(String s) { if ("negative".equals(s)) return true; var v = variant(s); return v != null && v.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE; }
    /**
     * all_black is rejected before the phenotype lookup, so it never takes the royal root or tip
     * rules.
     */
    private static boolean isRoyal(String s) { if ("all_black".equals(s)) return false; if ("royal".equals(s)) return true; var v = variant(s); return v != null && v.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL; }
    private static boolean isGuardian(String s) { if ("guardian".equals(s)) return true; var v = variant(s); return v != null && v.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN; }
    /**
     * A few keys are renamed to other texture names; every other key is its own texture name.
     */
    private static String textureName(String uuid) { return switch (uuid) { case "hyperion" -> "rayquaza"; case "blight" -> "rook"; case "faesaral" -> "cyan_apex"; case "luxumbra" -> "negative"; default -> uuid; }; }

    /**
     * Each segment builds a frame. ax runs along the segment and u is its cross with world up.
     * When the segment is nearly vertical and that cross vanishes, world z is used instead. v
     * completes the frame. The radius tapers as radius·(1-t)^0.8 + 0.014: with 0.115 it is 0.129
     * at the root, about 0.080 at i = 9, and 0.014 at the tip.
     */
    private static void drawStrand(PoseStack.Pose p, VertexConsumer c, int light, Strand s) {
        Vec3[] pts = s.path();
        for (int i=0;i<pts.length-1;i++) {
            Vec3 a=pts[i], b=pts[i+1]; Vec3 ax=b.m_82546_(a).m_82541_();
            Vec3 u=ax.m_82537_(new Vec3(0,1,0));
            if (u.m_82556_()<1.0E-8d) u=ax.m_82537_(new Vec3(0,0,1));
            u=u.m_82541_(); Vec3 v=ax.m_82537_(u).m_82541_();
            double t0=i/(double)(pts.length-1), t1=(i+1.0d)/(pts.length-1.0d);
            double r0=s.radius()*Math.pow(1.0d-t0,0.80d)+0.014d, r1=s.radius()*Math.pow(1.0d-t1,0.80d)+0.014d;
            for(int side=0;side<SIDES;side++) {
                double a0=Math.PI*2.0d*side/SIDES,a1=Math.PI*2.0d*(side+1)/SIDES;
                Vec3 n0=u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
                Vec3 n1=u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));
                // Two corners are taken on the ring at the segment start and two at its end, in
                // order, forming one quad. n points at the middle of the face, so each face is
                // flat-shaded.
                Vec3 p0=a.m_82549_(n0.m_82490_(r0)),p1=a.m_82549_(n1.m_82490_(r0)),p2=b.m_82549_(n1.m_82490_(r1)),p3=b.m_82549_(n0.m_82490_(r1));
                Vec3 n=n0.m_82549_(n1).m_82541_();
                // The u coordinate wraps once around the ring, and the v coordinate runs from 0 at
                // the root to 1 at the tip.
                vertex(p,c,light,p0,n,side/(float)SIDES,(float)t0);vertex(p,c,light,p1,n,(side+1)/(float)SIDES,(float)t0);
                vertex(p,c,light,p2,n,(side+1)/(float)SIDES,(float)t1);vertex(p,c,light,p3,n,side/(float)SIDES,(float)t1);
            }
        }
    }
    /**
     * Position and normal are transformed by the pose's matrices. Colour is opaque white, overlay
     * is the default, and light is passed through unchanged.
     */
    private static void vertex(PoseStack.Pose p,VertexConsumer c,int light,Vec3 v,Vec3 n,float u,float vv){c.m_252986_(p.m_252922_(),(float)v.f_82479_,(float)v.f_82480_,(float)v.f_82481_).m_6122_(255,255,255,255).m_7421_(u,vv).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(p.m_252943_(),(float)n.f_82479_,(float)n.f_82480_,(float)n.f_82481_).m_5752_();}
    /**
     * The cached pose shares the path array, and nothing here writes to it after creation.
     */
    private record Strand(Vec3[] path,double radius){}
}
