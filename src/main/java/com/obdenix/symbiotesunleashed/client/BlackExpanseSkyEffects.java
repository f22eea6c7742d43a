/*
 * Replaces one dimension's sky on the client with a dark box, 180 fixed star quads and one
 * textured sun quad, all drawn each frame by renderSky with the current pose matrix. The sky
 * object is registered on the mod bus under EXPANSE_EFFECTS. A separate Forge-bus listener sets
 * the fog color to the same dark purple while the camera's entity is in the Black Expanse
 * dimension (symbiote_void, whose dimension type names EXPANSE_EFFECTS as its effects).
 * Stars are generated once when the class loads, from a fixed seed, so every client sees the same
 * pattern.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalEvents;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Black Expanse appearance: a near-black background box, sparse seeded stars and the
 * Eclipsed Sovereign sprite.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlackExpanseSkyEffects {
    /**
     * Texture bound in drawEclipsedSun for the single sun quad.
     */
    private static final ResourceLocation SUN = new ResourceLocation("symbiotesunleashed", "textures/environment/eclipsed_sovereign.png");
    /**
     * Registration key for VoidSky: the effects id that the symbiote_void dimension type names.
     * It is not the dimension's own id, so the fog listener checks the dimension key instead.
     */
    private static final ResourceLocation EXPANSE_EFFECTS = new ResourceLocation("symbiotesunleashed", "black_expanse");
    /**
     * The sun quad is centered along this direction, and createStars rejects star directions
     * tested against it.
     */
    private static final Vec3 SUN_DIRECTION = new Vec3(0.48, 0.58, -0.66).m_82541_();
    /**
     * Must stay declared after SUN_DIRECTION, because createStars reads that field during static
     * initialization and would find it still null if this line came first.
     */
    private static final Star[] STARS = createStars();

    private BlackExpanseSkyEffects() {}

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        // One VoidSky instance serves every level that uses this effects id.
        event.register(EXPANSE_EFFECTS, new VoidSky());
    }

    private static final class VoidSky extends DimensionSpecialEffects {
        /**
         * Passes NaN as the cloud level and sky type NONE; the sky is still drawn, because
         * renderSky is overridden and draws everything itself.
         */
        VoidSky() { super(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, false); }

        /**
         * Ignores both the incoming vector and the brightness, and always returns the same
         * constant.
         */
        @Override public Vec3 m_5927_(Vec3 incoming, float brightness) { return Vec3.f_82478_; }
        /**
         * Returns false for every x and z.
         */
        @Override public boolean m_5781_(int x, int z) { return false; }

        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, Camera camera,
                                 Matrix4f projectionMatrix, boolean foggy, Runnable setupFog) {
            // The push is paired with the pop in the finally block, so the pose stack stays
            // balanced even if a draw call throws.
            poseStack.m_85836_();
            try {
                FogRenderer.m_109017_();
                // With depth testing and depth writes off, the layers stack in call order
                // (background, then stars, then sun), and the depth buffer is left for terrain.
                // Culling is off so the box faces show whatever their winding.
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                // One matrix is taken here and reused by all three passes.
                Matrix4f matrix = poseStack.m_85850_().m_252922_();
                drawBlackBackground(matrix);
                drawStars(matrix);
                drawEclipsedSun(matrix);
            } finally {
                // Restores every state changed above, even after an exception, and reruns setupFog
                // so the world is drawn with the fog that was set up before the sky.
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                RenderSystem.disableBlend();
                RenderSystem.enableCull();
                RenderSystem.depthMask(true);
                RenderSystem.enableDepthTest();
                setupFog.run();
                poseStack.m_85849_();
            }
            // Returning true tells the renderer the sky is handled, so the default sky is not
            // drawn.
            return true;
        }

        @Override
        public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                    double camX, double camY, double camZ, Matrix4f projectionMatrix) {
            // Returns true without drawing, so this dimension shows no clouds.
            return true;
        }
    }

    /**
     * Blending is off while the opaque box is drawn and is turned back on at the end, because the
     * star and sun passes that follow depend on it.
     */
    private static void drawBlackBackground(Matrix4f matrix) {
        RenderSystem.disableBlend();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // The half-extent is 105, while stars and sun sit 110 units out. A star straight up lands
        // at y=110, beyond the top face at y=105, yet it still shows, because depth testing is off
        // and stars are drawn after the box.
        float r = 105f;
        // Six faces of a box around the camera.
        backgroundFace(b, matrix, -r, -r, -r, r, -r, -r, r, -r, r, -r, -r, r);
        backgroundFace(b, matrix, -r,  r, -r, -r,  r,  r, r,  r,  r, r,  r, -r);
        backgroundFace(b, matrix, -r, -r, -r, -r,  r, -r, r,  r, -r, r, -r, -r);
        backgroundFace(b, matrix,  r, -r,  r,  r,  r,  r, -r,  r,  r, -r, -r,  r);
        backgroundFace(b, matrix, -r, -r,  r, -r,  r,  r, -r,  r, -r, -r, -r, -r);
        backgroundFace(b, matrix,  r, -r, -r,  r,  r, -r, r,  r,  r, r, -r,  r);
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    private static void backgroundFace(BufferBuilder b, Matrix4f matrix,
                                       float ax, float ay, float az, float bx, float by, float bz,
                                       float cx, float cy, float cz, float dx, float dy, float dz) {
        backgroundVertex(b, matrix, ax, ay, az);
        backgroundVertex(b, matrix, bx, by, bz);
        backgroundVertex(b, matrix, cx, cy, cz);
        backgroundVertex(b, matrix, dx, dy, dz);
    }

    private static void backgroundVertex(BufferBuilder b, Matrix4f matrix, float x, float y, float z) {
        // The color 2,0,5 is the same value the fog listener sets (2/255, 0, 5/255), so fogged
        // terrain blends into the background.
        b.m_252986_(matrix, x, y, z).m_6122_(2, 0, 5, 255).m_5752_();
    }

    @Mod.EventBusSubscriber(modid = "symbiotesunleashed", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class FogEvents {
        private FogEvents() {}

        /**
         * LOWEST priority makes this listener run after the others, so its color is the one that
         * stays.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onFogColor(ViewportEvent.ComputeFogColor event) {
            // The camera may have no entity, so null is checked before the level is read.
            Entity entity = event.getCamera().m_90592_();
            if (entity == null
                    || !entity.m_9236_().m_46472_().equals(SymbiotePortalEvents.SYMBIOTE_VOID)
                    || event.getCamera().m_167685_() != FogType.NONE) {
                return;
            }

            event.setRed(2f / 255f);
            event.setGreen(0f);
            event.setBlue(5f / 255f);
        }
    }

    /**
     * Each star becomes a square facing the camera, placed 110 units along its direction, with
     * sides 2*halfSize long. The right vector comes from basisRight and the up vector is derived
     * from forward and right. Corners go around the square from (-h,-h) to (-h,+h) to (+h,+h) to
     * (+h,-h).
     */
    private static void drawStars(Matrix4f matrix) {
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (Star star : STARS) {
            Vec3 forward = star.direction;
            Vec3 right = basisRight(forward);
            Vec3 up = forward.m_82537_(right).m_82541_();
            Vec3 center = forward.m_82490_(110.0);
            double h = star.halfSize;
            Vec3 v0 = center.m_82549_(right.m_82490_(-h)).m_82549_(up.m_82490_(-h));
            Vec3 v1 = center.m_82549_(right.m_82490_(-h)).m_82549_(up.m_82490_(h));
            Vec3 v2 = center.m_82549_(right.m_82490_(h)).m_82549_(up.m_82490_(h));
            Vec3 v3 = center.m_82549_(right.m_82490_(h)).m_82549_(up.m_82490_(-h));
            starVertex(b, matrix, v0, star);
            starVertex(b, matrix, v1, star);
            starVertex(b, matrix, v2, star);
            starVertex(b, matrix, v3, star);
        }
        // All 180 quads are sent in one upload.
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void starVertex(BufferBuilder b, Matrix4f matrix, Vec3 v, Star star) {
        b.m_252986_(matrix, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
         .m_6122_(star.red, star.green, star.blue, star.alpha).m_5752_();
    }

    /**
     * Builds one textured square 36 units across (right and up each scaled by 18 on both sides),
     * centered 110 units along SUN_DIRECTION.
     */
    private static void drawEclipsedSun(Matrix4f matrix) {
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, SUN);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        Vec3 center = SUN_DIRECTION.m_82490_(110.0);
        Vec3 right = basisRight(SUN_DIRECTION).m_82490_(18.0);
        Vec3 up = SUN_DIRECTION.m_82537_(basisRight(SUN_DIRECTION)).m_82541_().m_82490_(18.0);
        Vec3 t0 = center.m_82546_(right).m_82546_(up);
        Vec3 t1 = center.m_82546_(right).m_82549_(up);
        Vec3 t2 = center.m_82549_(right).m_82549_(up);
        Vec3 t3 = center.m_82549_(right).m_82546_(up);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The corner at -right/-up gets texture coordinates (0,1) and the one at +right/+up gets
        // (1,0), so texture v grows toward -up.
        sunVertex(b, matrix, t0, 0, 1);
        sunVertex(b, matrix, t1, 0, 0);
        sunVertex(b, matrix, t2, 1, 0);
        sunVertex(b, matrix, t3, 1, 1);
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void sunVertex(BufferBuilder b, Matrix4f matrix, Vec3 v, float u, float fv) {
        b.m_252986_(matrix, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_).m_7421_(u, fv).m_5752_();
    }

    /**
     * When the value built from the Y axis falls below 0.0001, the X axis is used instead, so a
     * forward along Y still yields a usable vector.
     */
    private static Vec3 basisRight(Vec3 forward) {
        Vec3 basis = new Vec3(0, 1, 0).m_82537_(forward);
        if (basis.m_82556_() < 0.0001) basis = new Vec3(1, 0, 0).m_82537_(forward);
        return basis.m_82541_();
    }

    private static Star[] createStars() {
        // The fixed seed makes the star layout identical on every launch and every client.
        Random random = new Random(763102124657L);
        Star[] stars = new Star[180];
        for (int i = 0; i < stars.length; i++) {
            // y lies in [-0.12, 1.0), and ring = sqrt(1 - y*y) makes the direction unit length.
            // For example, y = 0.6 gives ring = 0.8, so the direction is (0.8cos, 0.6, 0.8sin).
            // Most stars land above the horizon and a few just below it.
            double y = -0.12 + random.nextDouble() * 1.12;
            double azimuth = random.nextDouble() * Math.PI * 2.0;
            double ring = Math.sqrt(1.0 - y * y);
            Vec3 direction = new Vec3(Math.cos(azimuth) * ring, y, Math.sin(azimuth) * ring);
            // Keep stars out of the area around the sun; retry this slot.
            if (direction.m_82526_(SUN_DIRECTION) > 0.91) { i--; continue; }
            // A rejected slot retries with fresh random draws. family 0 (one chance in seven)
            // gives the reddish 148,41,57, and every other value gives 189,173,165.
            int family = random.nextInt(7);
            int red = family == 0 ? 148 : 189, green = family == 0 ? 41 : 173, blue = family == 0 ? 57 : 165;
            // nextInt(93) returns 0 to 92, so alpha spans 78 to 170.
            int alpha = 78 + random.nextInt(93);
            // Half-size spans 0.07 to just under 0.26, so star squares are about 0.14 to 0.52
            // units wide at distance 110.
            double half = 0.07 + random.nextDouble() * 0.19;
            stars[i] = new Star(direction, half, red, green, blue, alpha);
        }
        return stars;
    }

    private record Star(Vec3 direction, double halfSize, int red, int green, int blue, int alpha) {}
}
