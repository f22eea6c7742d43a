/*
 * Draws render-only symbiote effects around a living host, driven by a HostedSymbioteFxEntity that
 * carries the host id, variant, owning mass id and armor stages. The render method resolves the
 * host and owner mass, then adds layers gated by host type and fx flags: sickness tendrils, a
 * fragment mantle, Blockbench pet and golem models, procedural guardian villager armor and glowing
 * eyes. Armor reveal progress for guardian villagers and Agent golems builds up across frames in
 * static maps keyed by entity id, and is dropped once its condition fails. Static readiness checks
 * let other code ask whether a pet or golem model replacement is ready.
 */
package com.obdenix.symbiotesunleashed.symbiote.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.client.AgentGolemBlockbenchModel;
import com.obdenix.symbiotesunleashed.client.SymbioteCatBlockbenchModel;
import com.obdenix.symbiotesunleashed.client.SymbioteDoggoBlockbenchModel;
import com.obdenix.symbiotesunleashed.client.SymbioteParrotBlockbenchModel;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.HostedSymbioteFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;

public final class HostedSymbioteFxRenderer extends EntityRenderer<HostedSymbioteFxEntity> {
    private static final ResourceLocation BLACK = new ResourceLocation("symbiotesunleashed", "textures/entity/host_black.png");
    private static final ResourceLocation GLOW = new ResourceLocation("symbiotesunleashed", "textures/entity/host_glow.png");
    private static final int POINTS = 14;
    /**
     * These maps are static, so every renderer instance shares them, and an entry lasts until the
     * matching reveal is called with active false. The guardian maps are keyed by the fx entity's
     * id, while the golem maps are keyed by the host golem's id.
     */
    private static final java.util.Map<Integer, Float> GUARDIAN_VILLAGER_REVEAL = new java.util.HashMap<>();
    private static final java.util.Map<Integer, Float> GUARDIAN_VILLAGER_LAST_AGE = new java.util.HashMap<>();
    private static final java.util.Map<Integer, Float> AGENT_GOLEM_REVEAL = new java.util.HashMap<>();
    private static final java.util.Map<Integer, Float> AGENT_GOLEM_LAST_AGE = new java.util.HashMap<>();

    public HostedSymbioteFxRenderer(EntityRendererProvider.Context ctx) { super(ctx); this.f_114477_ = 0.0F; }

    @Override
    public void m_7392_(HostedSymbioteFxEntity fx, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Stops at once when fx.hostId() does not resolve to a LivingEntity or the host fails
        // m_6084_, so no layer is drawn for a missing host.
        Entity raw = fx.m_9236_().m_6815_(fx.hostId());
        if (!(raw instanceof LivingEntity host) || !host.m_6084_()) return;
        // The host's tick counter plus partialTicks gives a continuous time value that drives
        // every animation phase and both reveal accumulators.
        float age = host.f_19797_ + partialTicks;
        double h = Math.max(0.55D, host.m_20206_());

        // Per-variant tendril texture, shared by the sickness tendrils and the fragment mantle.
        ResourceLocation tendrilTexture = new ResourceLocation("symbiotesunleashed", "textures/entity/tendril_fx_" + fx.variant().tendrilTextureId() + ".png");
        VertexConsumer tendril = buffers.m_6299_(RenderType.m_110473_(tendrilTexture));
        // Sickness tendrils are only drawn for hosts within 36 blocks of the camera.
        if (host.m_21023_(ModEffects.SYMBIOTE_SICKNESS.get()) && f_114476_.f_114358_.m_90583_().m_82557_(host.m_20182_()) <= 36.0D * 36.0D) renderSicknessTendrils(tendril, poseStack.m_85850_(), host, fx.variant(), age, packedLight);
        // Living fragments other than wolves, cats and parrots wear a thin ink mantle.
        if (fx.isLivingFragment() && !(host instanceof Wolf) && !(host instanceof Cat) && !(host instanceof net.minecraft.world.entity.animal.Parrot)) renderFragmentMantle(tendril, poseStack.m_85850_(), host, age, packedLight);
        // Wolf and cat armor models need a living fragment with a positive stage. The parrot
        // branch below does not check isLivingFragment and also passes parrotBiteUntil.
        if (fx.isLivingFragment() && host instanceof Wolf fragmentWolf && fx.fragmentDogArmorStage() > 0) SymbioteDoggoBlockbenchModel.render(poseStack, buffers, packedLight, fragmentWolf, partialTicks, fx.fragmentDogArmorStage());
        if (fx.isLivingFragment() && host instanceof Cat fragmentCat && fx.fragmentDogArmorStage() > 0) SymbioteCatBlockbenchModel.render(poseStack, buffers, packedLight, fragmentCat, partialTicks, fx.fragmentDogArmorStage());
        if (host instanceof net.minecraft.world.entity.animal.Parrot fragmentParrot && fx.parrotArmorStage() > 0) SymbioteParrotBlockbenchModel.render(poseStack, buffers, packedLight, fragmentParrot, partialTicks, fx.parrotArmorStage(), fx.parrotBiteUntil());
        // The owner may resolve to null or to a non-mass entity, and then both armor flags below
        // are false.
        Entity ownerMassEntity = fx.m_9236_().m_6815_(fx.ownerMassId());
        boolean guardianVillagerFamily = fx.variant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN || fx.variant() == SymbioteVariant.AGENT;
        boolean armoredGuardianEligibleVillager = host instanceof Villager && guardianVillagerFamily && ownerMassEntity instanceof SymbioteMassEntity guardianMass && guardianMass.isGuardianVillagerArmorActive();
        // Called every frame even when inactive, because the inactive branch clears this fx id's
        // cached progress; without that call a later activation would resume from a stale value.
        float guardianArmorProgress = guardianVillagerReveal(fx.m_19879_(), armoredGuardianEligibleVillager, age);
        // The 0.001 threshold skips building any geometry while the reveal is still effectively
        // zero.
        if (guardianArmorProgress > 0.001F) renderGuardianVillagerArmor(buffers.m_6299_(RenderType.m_110458_(guardianVillagerArmorTexture(fx.variant()))), poseStack.m_85850_(), host, guardianArmorProgress, packedLight);
        // Agent golems grow their armor model only while the owning mass reports golem armor as active.
        boolean agentGolemArmor = host instanceof IronGolem && fx.variant() == SymbioteVariant.AGENT && ownerMassEntity instanceof SymbioteMassEntity agentMass && agentMass.isAgentGolemArmorActive();
        // Keyed by the golem's own id rather than the fx id, so isAgentGolemReplacementReady can
        // find the progress from the golem alone.
        float golemArmorProgress = agentGolemReveal(host.m_19879_(), agentGolemArmor, age);
        if (golemArmorProgress > 0.001F && host instanceof IronGolem ironGolem) AgentGolemBlockbenchModel.render(poseStack, buffers, packedLight, ironGolem, partialTicks, golemArmorProgress);
        // Glowing eyes are skipped for dormant protected villagers, Agent golems and armored pets.
        boolean dormantProtectedVillager = host instanceof Villager && guardianVillagerFamily && !armoredGuardianEligibleVillager;
        boolean agentGolem = host instanceof IronGolem && fx.variant() == SymbioteVariant.AGENT;
        // Since && binds tighter than ||, this reads as (wolf or cat living fragment with a
        // positive stage) or (parrot with a positive parrot stage).
        boolean armoredEntityEyes = (host instanceof Wolf || host instanceof Cat) && fx.isLivingFragment() && fx.fragmentDogArmorStage() > 0
                || host instanceof net.minecraft.world.entity.animal.Parrot && fx.parrotArmorStage() > 0;
        if (!dormantProtectedVillager && !agentGolem && !armoredEntityEyes) renderEyes(buffers.m_6299_(RenderType.m_234338_(GLOW)), poseStack.m_85850_(), host, fx.variant(), age);
        // The base renderer's pass runs only after all effect geometry has been queued.
        super.m_7392_(fx, yaw, partialTicks, poseStack, buffers, packedLight);
    }

    /**
     * True once a living fragment on this wolf has reached the full armor stage and the dog model is loaded.
     */
    public static boolean isSymbioteDogReplacementReady(Wolf dog) {
        if (dog == null || !dog.m_6084_()) return false;
        // Scans HostedSymbioteFxEntity instances within the dog's box expanded by 4.0 whose hostId
        // matches and which are living fragments. The first one at stage 100 or more returns true,
        // provided the dog model reports ready.
        for (HostedSymbioteFxEntity fx : dog.m_9236_().m_6443_(HostedSymbioteFxEntity.class, dog.m_20191_().m_82400_(4.0D), e -> e.hostId() == dog.m_19879_() && e.isLivingFragment())) {
            if (fx.fragmentDogArmorStage() >= 100 && SymbioteDoggoBlockbenchModel.isModelReady()) return true;
        }
        return false;
    }

    public static boolean isSymbioteCatReplacementReady(Cat cat) {
        if (cat == null || !cat.m_6084_()) return false;
        for (HostedSymbioteFxEntity fx : cat.m_9236_().m_6443_(HostedSymbioteFxEntity.class, cat.m_20191_().m_82400_(4.0D), e -> e.hostId() == cat.m_19879_() && e.isLivingFragment())) {
            if (fx.fragmentDogArmorStage() >= 100 && SymbioteCatBlockbenchModel.isModelReady()) return true;
        }
        return false;
    }

    public static boolean isSymbioteParrotReplacementReady(net.minecraft.world.entity.animal.Parrot parrot) {
        // Model readiness is checked before the search here. Any fx bound to the parrot qualifies,
        // whether or not it is a living fragment.
        if (parrot == null || !parrot.m_6084_() || !SymbioteParrotBlockbenchModel.isModelReady()) return false;
        for (HostedSymbioteFxEntity fx : parrot.m_9236_().m_6443_(HostedSymbioteFxEntity.class, parrot.m_20191_().m_82400_(4.0D), e -> e.hostId() == parrot.m_19879_())) {
            if (fx.parrotArmorStage() >= 100) return true;
        }
        return false;
    }
    public static boolean isAgentGolemReplacementReady(IronGolem golem) {
        if (golem == null || !golem.m_6084_()) return false;
        // Reads only the cache that render fills, so this stays false until the golem has been
        // drawn with active armor for about 40 client ticks. A null value means the reveal never
        // ran or was cleared.
        Float progress = AGENT_GOLEM_REVEAL.get(golem.m_19879_());
        // A fully cached reveal is not enough on its own; an owning mass must still have golem armor active.
        return progress != null && progress >= 0.999F && hasActiveAgentGolemArmor(golem);
    }

    private static boolean hasActiveAgentGolemArmor(IronGolem golem) {
        // Walks every AGENT fx bound to this golem and resolves each one's owner mass. It returns
        // true for the first owner whose golem armor is active.
        for (HostedSymbioteFxEntity fx : golem.m_9236_().m_6443_(HostedSymbioteFxEntity.class, golem.m_20191_().m_82400_(4.0D),
                e -> e.hostId() == golem.m_19879_() && e.variant() == SymbioteVariant.AGENT)) {
            Entity owner = golem.m_9236_().m_6815_(fx.ownerMassId());
            if (owner instanceof SymbioteMassEntity mass && mass.isAgentGolemArmorActive()) return true;
        }
        return false;
    }

    /**
     * Deactivation clears both entries, so a later activation restarts from zero.
     */
    private static float agentGolemReveal(int hostId, boolean active, float age) {
        if (!active) {
            AGENT_GOLEM_REVEAL.remove(hostId);
            AGENT_GOLEM_LAST_AGE.remove(hostId);
            return 0.0F;
        }
        float current = AGENT_GOLEM_REVEAL.getOrDefault(hostId, 0.0F);
        // On the first active frame the last age defaults to the current age, so dt is 0 and that
        // frame adds nothing.
        float last = AGENT_GOLEM_LAST_AGE.getOrDefault(hostId, age);
        // Clamping to 0..2 ignores backward jumps and caps a long pause to two ticks of growth.
        // Example: last 100.0 and age 100.5 give dt 0.5, so 0.5 progress becomes 0.5125.
        float dt = Mth.m_14036_(age - last, 0.0F, 2.0F);
        current = Mth.m_14036_(current + dt * 0.025F, 0.0F, 1.0F); // 40 client ticks to a full reveal.
        AGENT_GOLEM_REVEAL.put(hostId, current);
        AGENT_GOLEM_LAST_AGE.put(hostId, age);
        return current;
    }

    private static ResourceLocation guardianVillagerArmorTexture(SymbioteVariant variant) {
        // A null variant falls back to the "guardian" id when building the texture path.
        String id = variant == null ? "guardian" : variant.id();
        return new ResourceLocation("symbiotesunleashed", "textures/entity/living_armor_" + id + ".png");
    }

    private static float guardianVillagerReveal(int fxId, boolean active, float age) {
        if (!active) { GUARDIAN_VILLAGER_REVEAL.remove(fxId); GUARDIAN_VILLAGER_LAST_AGE.remove(fxId); return 0.0F; }
        float current = GUARDIAN_VILLAGER_REVEAL.getOrDefault(fxId, 0.0F);
        float last = GUARDIAN_VILLAGER_LAST_AGE.getOrDefault(fxId, age);
        // As in the golem reveal, dt is capped at 2, so one frame can add at most 0.11 here.
        float dt = Mth.m_14036_(age - last, 0.0F, 2.0F);
        // Roughly 18 ticks for the full transformation; render partial ticks keep the reveal monotonic and smooth.
        current = Mth.m_14036_(current + dt * 0.055F, 0.0F, 1.0F);
        GUARDIAN_VILLAGER_REVEAL.put(fxId, current);
        GUARDIAN_VILLAGER_LAST_AGE.put(fxId, age);
        return current;
    }

    /**
     * Wraps the villager in two cylindrical armor bands plus four front chest plates; each piece appears once the
     * reveal passes its own threshold, so the armor visibly grows over the body.
     */
    private static void renderGuardianVillagerArmor(VertexConsumer out, PoseStack.Pose pose, LivingEntity host, float reveal, int light) {
        // Minimum sizes keep the armor large enough to see on small hosts.
        double h = Math.max(1.2D, host.m_20206_()), w = Math.max(0.45D, host.m_20205_());
        double yaw = Math.toRadians(host.m_146908_());
        // Horizontal unit vectors from the host yaw: back is (sin, 0, -cos) and side is
        // perpendicular to it; front is their negation.
        Vec3 back = new Vec3(Math.sin(yaw), 0.0D, -Math.cos(yaw)).m_82541_();
        Vec3 side = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw)).m_82541_();
        renderVillagerArmorBand(out, pose, back, side, w * 0.57D, h * 0.20D, h * 0.72D, 14, 9, reveal, light, 0.00F); // torso
        // The 0.06 delay makes the upper band start after the torso band at the same facing.
        renderVillagerArmorBand(out, pose, back, side, w * 0.52D, h * 0.70D, h * 1.01D, 14, 6, reveal, light, 0.06F); // headgear/shoulders
        Vec3 front = back.m_82490_(-1.0D);
        for (int i = 0; i < 4; i++) { // frontal chest plating
            // Chest plate i appears once the reveal reaches 0.55, 0.62, 0.69 or 0.76, so the
            // plates fill in from the lowest up.
            float chestStart = 0.55F + i * 0.07F;
            if (reveal < chestStart) continue;
            // Plates are 0.06h tall but spaced 0.055h apart, so neighbours overlap by 0.005h.
            double y0 = h * (0.39D + i * 0.055D), y1 = y0 + h * 0.060D;
            // Pushed out to 0.60w, just beyond the torso band's 0.57w radius, with a half-width of
            // 0.42w along side.
            Vec3 mid = front.m_82490_(w * 0.60D).m_82520_(0.0D, (y0 + y1) * 0.5D, 0.0D), s = side.m_82490_(w * 0.42D);
            Vec3 a = mid.m_82546_(s).m_82520_(0, -(y1-y0)*.5, 0), b = mid.m_82549_(s).m_82520_(0, -(y1-y0)*.5, 0), c = mid.m_82549_(s).m_82520_(0, (y1-y0)*.5, 0), d = mid.m_82546_(s).m_82520_(0, (y1-y0)*.5, 0);
            // Each plate maps to its own quarter of the texture in v, and every corner uses front
            // as its normal.
            armorVertex(out, pose, a,0,i/4f,light,front); armorVertex(out,pose,b,1,i/4f,light,front); armorVertex(out,pose,c,1,(i+1)/4f,light,front); armorVertex(out,pose,d,0,(i+1)/4f,light,front);
        }
    }

    /**
     * Builds a ring of segments by rows quads between yMin and yMax. Each quad appears once reveal
     * passes its own threshold, so the ring fills from the back toward the front.
     */
    private static void renderVillagerArmorBand(VertexConsumer out, PoseStack.Pose pose, Vec3 back, Vec3 side, double radius, double yMin, double yMax, int segments, int rows, float reveal, int light, float delay) {
        for (int row = 0; row < rows; row++) {
            double y0 = yMin + (yMax-yMin)*row/rows, y1 = yMin + (yMax-yMin)*(row+1)/rows;
            for (int seg = 0; seg < segments; seg++) {
                double a0 = (float) (Math.PI*2.0D)*seg/segments, a1 = (float) (Math.PI*2.0D)*(seg+1)/segments;
                double facing = (a0+a1)*0.5D; // 0 = back, PI = front; back plates reveal first, front plates last
                // Angular distance from the back, normalised to 0..1. For 14 segments, segment 0
                // has facing of about 0.224 and oblique about 0.071, so row 0 appears at about
                // 0.094 plus the delay. Segment 7 has oblique about 0.929 and appears near 0.75
                // plus noise.
                double oblique = Math.min(facing, (float) (Math.PI*2.0D)-facing) / Math.PI;
                // Masking row*17+seg*31 to 0..7 gives a fixed per-plate stagger of up to 0.08, so
                // neighbouring plates do not appear together. Even the latest plate, about 0.886
                // with the 0.06 delay, appears before the reveal reaches 1.
                float noise = (((row*17 + seg*31) & 7) / 7.0F) * 0.08F;
                float plate = delay + 0.04F + (float) oblique * 0.76F + noise;
                if (reveal < plate) continue;
                // Angle 0 points along back and angle PI along front, matching the facing scale
                // above.
                Vec3 ray0 = back.m_82490_(Math.cos(a0)).m_82549_(side.m_82490_(Math.sin(a0)));
                Vec3 ray1 = back.m_82490_(Math.cos(a1)).m_82549_(side.m_82490_(Math.sin(a1)));
                Vec3 b0 = ray0.m_82490_(radius).m_82520_(0,y0,0), b1 = ray1.m_82490_(radius).m_82520_(0,y0,0), t1 = ray1.m_82490_(radius).m_82520_(0,y1,0), t0 = ray0.m_82490_(radius).m_82520_(0,y1,0);
                // The sum of the two edge rays, normalised, is the outward normal at the segment's
                // middle.
                Vec3 n = ray0.m_82549_(ray1).m_82541_();
                // u wraps the whole texture once around the ring, and v runs down the rows.
                float u0=(float)seg/segments,u1=(float)(seg+1)/segments,v0=(float)row/rows,v1=(float)(row+1)/rows;
                armorVertex(out,pose,b0,u0,v1,light,n); armorVertex(out,pose,b1,u1,v1,light,n); armorVertex(out,pose,t1,u1,v0,light,n); armorVertex(out,pose,t0,u0,v0,light,n);
            }
        }
    }
    /**
     * Emits one vertex: the pose-transformed position, opaque white colour, uv, the default
     * overlay constant, the given packed light, and the normal through the pose's normal matrix.
     */
    private static void armorVertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, float u, float v, int light, Vec3 n) {
        out.m_252986_(pose.m_252922_(), (float)p.f_82479_, (float)p.f_82480_, (float)p.f_82481_).m_6122_(255,255,255,255).m_7421_(u,v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), (float)n.f_82479_, (float)n.f_82480_, (float)n.f_82481_).m_5752_();
    }

    /**
     * Thin, render-only mantle for living fragments: six ribbons wrapped around the body and two sashes trailing
     * behind the host.
     */
    private static void renderFragmentMantle(VertexConsumer out, PoseStack.Pose pose, LivingEntity host, float age, int light) {
        double h = Math.max(0.55D, host.m_20206_()), w = Math.max(0.3D, host.m_20205_());
        // Six ribbons sit at 60-degree steps. Their heights cycle through 0.28h, 0.355h and 0.43h
        // by b%3.
        for (int b = 0; b < 6; b++) {
            double a = (float) (Math.PI * 2.0D) * b / 6.0D;
            // tangent is the radial direction turned 90 degrees in the horizontal plane.
            Vec3 radial = new Vec3(Math.cos(a), 0.0D, Math.sin(a)), tangent = new Vec3(-radial.f_82481_, 0, radial.f_82479_);
            Vec3 base = radial.m_82490_(w * 0.43D).m_82520_(0.0D, h * (0.28D + 0.075D * (b % 3)), 0.0D);
            Vec3 prev = base;
            for (int i = 1; i < 9; i++) {
                // Along t each ribbon sweeps the tangent from about -0.31w to +0.31w. It bulges
                // outward by up to 0.08w at the middle and rises 0.12h overall. It also carries a
                // travelling wave of 0.045w, offset by b*1.7 so the ribbons do not move in step.
                double t = i / 8.0D, wave = Math.sin(age * 0.10D + b * 1.7D + t * Math.PI * 2.0D) * w * 0.045D;
                Vec3 p = base.m_82549_(tangent.m_82490_((t - 0.5D) * w * 0.62D + wave)).m_82549_(radial.m_82490_(Math.sin(Math.PI*t) * w * 0.08D)).m_82520_(0, (t - 0.5D)*h*0.12D, 0);
                renderRibbon(out, pose, prev, p, 0.021F, light, (float)t); prev = p;
            }
        }
        for (int side = 0; side < 2; side++) {
            // This direction formula points the sashes opposite the host's facing, splayed 0.45 radians
            // to each side.
            double ang = Math.toRadians(host.m_146908_()) + (side == 0 ? -0.45D : 0.45D);
            // The 0.25 y component before normalising tilts each sash slightly upward. lateral is
            // the horizontal perpendicular along which the wave swings.
            Vec3 dir = new Vec3(Math.sin(ang), 0.25D, -Math.cos(ang)).m_82541_(), lateral = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82541_();
            Vec3 base = new Vec3(0, h * 0.68D, 0), prev = base;
            for (int i = 1; i < 12; i++) {
                // Scaling by sin(PI*t) keeps the wave at zero at both the root and the tip.
                double t = i / 11.0D, wave = Math.sin(age*0.18D + side*2.4D + t*Math.PI*3.0D)*0.07D*Math.sin(Math.PI*t);
                // Sash length is 0.65h capped at 1.25. For example, h 1.8 gives 1.17, while h 2.9
                // is capped to 1.25.
                Vec3 p = base.m_82549_(dir.m_82490_(Math.min(1.25D,h*0.65D)*t)).m_82549_(lateral.m_82490_(wave));
                renderRibbon(out, pose, prev, p, 0.015F, light, (float)t); prev = p;
            }
        }
    }
    /** Thirty wriggling tendrils rooted around the host's body, each drawn as a chain of 13 ribbon segments. */
    private static void renderSicknessTendrils(VertexConsumer out, PoseStack.Pose pose, LivingEntity host, SymbioteVariant variant, float age, int light) {
        int roots = 30; double h = Math.max(0.60D, host.m_20206_()), w = Math.max(0.30D, host.m_20205_());
        for (int r = 0; r < roots; r++) {
            // Roots are evenly spaced around the body, then jittered by up to 0.52 radians with a
            // fixed sine of r.
            double yaw = (float) (Math.PI*2.0D)*r/roots + Math.sin(r*1.73D)*0.52D;
            // The radius factor ranges from 0.22 to 0.36 of the width, by r%5.
            double ring = 0.22D + (r%5)*0.035D;
            // Root heights step through nine levels from 0.12h to 0.84h, by r%9.
            double rootY = h * (0.12D + 0.72D * ((r%9)/8.0D));
            Vec3 origin = new Vec3(Math.cos(yaw)*w*ring, rootY, Math.sin(yaw)*w*ring);
            // (r*37)%100 spreads the upward tilt from -0.05 to about 0.89; r=1 gives 37, so
            // vertical is about 0.30.
            double vertical = -0.05D + ((r*37)%100)/100.0D * 0.95D;
            Vec3 away = new Vec3(Math.cos(yaw)*(0.68D+(r%4)*0.06D), vertical, Math.sin(yaw)*(0.68D+(r%3)*0.07D)).m_82541_();
            Vec3 right = new Vec3(-away.f_82481_, 0.0D, away.f_82479_).m_82541_();
            // Falls back to the x axis if away has no horizontal part, since right must be
            // non-zero to build a frame.
            if (right.m_82556_() < 1.0e-5D) right = new Vec3(1,0,0);
            Vec3 normal = away.m_82537_(right).m_82541_();
            // Length is clamped to 0.16..0.55. For example, h 1.8 with r%6 of 5 gives 1.8*0.27 =
            // 0.486.
            double length = Math.max(0.16D, Math.min(0.55D, h * (0.15D + (r%6)*0.024D)));
            Vec3 prev = origin;
            for (int i=1;i<14;i++) {
                double d=i/13.0D;
                // falloff is zero at d=0 and d=1, so each tendril's root and tip stay on its
                // straight axis and only the middle wriggles.
                double falloff = Math.sin(Math.PI*d);
                double reach = (0.038D + 0.052D*d) * Math.min(1.35D,h) * falloff;
                double phase = age*0.24D + r*2.17D;
                // The two bends use frequencies that vary by root (r%4, r%5) and phases that move
                // in opposite directions, which gives a three-dimensional writhe rather than a
                // flat wave.
                double sideBend = Math.sin(d*(float) (Math.PI*2.0D)*(3.0D+(r%4)*0.42D)+phase)*reach;
                double upBend = Math.cos(d*(float) (Math.PI*2.0D)*(2.5D+(r%5)*0.36D)-phase*0.82D)*reach*0.92D;
                Vec3 p = origin.m_82549_(away.m_82490_(length*d)).m_82549_(right.m_82490_(sideBend)).m_82549_(normal.m_82490_(upBend));
                // The half-width pulses between 0.80 and 1.04 times 0.0105, and v follows the
                // segment index out of 14.
                renderRibbon(out,pose,prev,p,(0.0105F * (0.92F + 0.12F*(float)Math.sin(age*0.34F))),light,i/14.0F); prev=p;
            }
        }
    }

    /** Per-variant glowing eyes: two small pulsing emissive quads on the host's face. */
    private static void renderEyes(VertexConsumer out, PoseStack.Pose pose, LivingEntity host, SymbioteVariant variant, float age) {
        // forward is (-sin, 0, cos), the negation of the armor's back vector.
        double yaw = Math.toRadians(host.m_146908_()); Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)), side = new Vec3(Math.cos(yaw),0,Math.sin(yaw));
        double h = Math.max(0.60D, host.m_20206_()), w = Math.max(0.30D, host.m_20205_());
        // Eye size is clamped so very large or very small hosts keep compact eyes fixed to the face.
        double eyeY = h * 0.83;
        // Eyes sit 0.48w in front of the axis at 0.83h, one on each side of centre at plus or
        // minus 0.15w.
        Vec3 center = forward.m_82490_(w * 0.48).m_82520_(0, eyeY, 0);
        // Brightness pulses between 0.82 and 1.0.
        float pulse = 0.82F + 0.18F*(float)Math.sin(age*0.31F);
        // Half-width and half-height clamp to 0.025..0.09 and 0.018..0.06. For example, w 0.6
        // gives 0.051, and h 1.95 gives about 0.049.
        int[] c = eyeColor(variant); float eyeW = (float)Math.max(0.025D, Math.min(0.090D, w * 0.085D)), eyeH = (float)Math.max(0.018D, Math.min(0.060D, h * 0.025D));
        for (int s : new int[]{-1,1}) {
            Vec3 e=center.m_82549_(side.m_82490_(s*w*0.15D)), sd=side.m_82490_(eyeW); Vec3 a=e.m_82546_(sd).m_82520_(0,-eyeH,0), b=e.m_82549_(sd).m_82520_(0,-eyeH,0), d=e.m_82549_(sd).m_82520_(0,eyeH,0), g=e.m_82546_(sd).m_82520_(0,eyeH,0);
            glowVertex(out,pose,a,0,1,c,pulse); glowVertex(out,pose,b,1,1,c,pulse); glowVertex(out,pose,d,1,0,c,pulse); glowVertex(out,pose,g,0,0,c,pulse);
        }
    }
    /** Eye colour by mob phenotype, with fixed colours for Vharaxis and Mirra. */
    private static int[] eyeColor(SymbioteVariant v) {
        // The variant checks come first. The switch expression has no default, so it must name
        // every MobPhenotype constant.
        if (v == SymbioteVariant.VHARAXIS) return new int[]{255,30,48}; if (v == SymbioteVariant.MIRRA) return new int[]{235,45,80};
        return switch (v.mobPhenotype()) { case PREDATOR -> new int[]{255,55,45}; case GUARDIAN -> new int[]{205,215,220}; case ROYAL -> new int[]{255,200,70}; case ANOMALIES -> new int[]{190,90,255}; case NEGATIVE -> new int[]{235,235,245}; };
    }
    private static void glowVertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, float u, float v, int[] c, float pulse) {
        // Colour is scaled by pulse; for example, GUARDIAN red 205 at pulse 0.82 becomes 168.
        // Alpha is fixed at 240, and the light is fixed full-bright, so the eyes ignore the host's
        // packed light.
        out.m_252986_(pose.m_252922_(), (float)p.f_82479_, (float)p.f_82480_, (float)p.f_82481_).m_6122_((int)(c[0]*pulse), (int)(c[1]*pulse), (int)(c[2]*pulse), 240).m_7421_(u,v).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(pose.m_252943_(), 0,1,0).m_5752_();
    }

    private static void renderRibbon(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b, float radius, int light, float v) {
        // The quad's width axis is the segment crossed with up. A vertical segment would give a
        // zero vector, so it is crossed with x instead. The result is scaled so the ribbon is
        // 2*radius wide.
        Vec3 d = b.m_82546_(a), side = d.m_82537_(new Vec3(0,1,0)); if (side.m_82556_() < 1.0E-6D) side = d.m_82537_(new Vec3(1,0,0)); side = side.m_82541_().m_82490_(radius);
        Vec3 aL=a.m_82549_(side), aR=a.m_82546_(side), bL=b.m_82549_(side), bR=b.m_82546_(side);
        // Each segment spans v to v+0.06 of the texture, starting at the caller's fraction along
        // the strand.
        ribbonVertex(out,pose,aL,0,v,light); ribbonVertex(out,pose,aR,1,v,light); ribbonVertex(out,pose,bR,1,v+0.06F,light); ribbonVertex(out,pose,bL,0,v+0.06F,light);
    }
    private static void ribbonVertex(VertexConsumer out, PoseStack.Pose pose, Vec3 p, float u, float v, int light) {
        out.m_252986_(pose.m_252922_(), (float)p.f_82479_,(float)p.f_82480_,(float)p.f_82481_).m_6122_(255,255,255,255).m_7421_(u,v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(),0,1,0).m_5752_();
    }
    @Override public ResourceLocation m_5478_(HostedSymbioteFxEntity entity) { return BLACK; }
}
