/*
 * The one shared loader and drawer behind every *BlockbenchModel and *BlockbenchOverlayModel class.
 * A model is read once from the mod's resources (a Blockbench .bbmodel JSON file, parsed with
 * Gson) and cached by location: its cubes, the outliner's bone tree and the named animations with
 * their rotation, position and scale keyframes. Drawing walks the bone tree on a PoseStack, poses
 * each bone from its rest rotation, the sampled animation and an optional driver (the vanilla
 * player part it follows), and emits every cube face as a quad whose normal comes from
 * BlockbenchRenderNormals. Reveal progress draws the cubes from the lowest up. A file that is
 * missing or unreadable gives the empty model, which draws nothing and reports not ready. The
 * per-species classes only name their model and texture and pick the entry point.
 */
package com.obdenix.symbiotesunleashed.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obdenix.symbiotesunleashed.SymbiotesUnleashed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

public final class BlockbenchModels {
    /**
     * Blockbench coordinates are in pixels; scaling by 1/16 turns sixteen pixels into one unit of
     * model space, so a cube 16 pixels wide spans one block.
     */
    private static final float PIXEL = 1.0F / 16.0F;
    /** Loaded models by location; a location is read at most once per session. */
    private static final Map<ResourceLocation, Model> CACHE = new ConcurrentHashMap<>();

    private BlockbenchModels() {
    }

    /**
     * Builds the location in the mod's namespace: "agent_golem_armor" gives
     * models/entity/agent_golem_armor.bbmodel; the species classes pass the same name to texture
     * for the matching png.
     */
    public static ResourceLocation model(String name) {
        return new ResourceLocation(SymbiotesUnleashed.MOD_ID, "models/entity/" + name + ".bbmodel");
    }

    public static ResourceLocation texture(String name) {
        return new ResourceLocation(SymbiotesUnleashed.MOD_ID, "textures/entity/" + name + ".png");
    }

    /** Stage texture inside a folder: progress 0.374 gives folder/stage_037.png. */
    public static ResourceLocation stage(ResourceLocation folder, float progress) {
        // Progress is held to 0..1 first, then scaled to a percentage, rounded and held to 0..100.
        // So 0.995 gives 100 and a negative value gives 0, and the index always fits the
        // zero-padded names stage_000 to stage_100.
        int stage = Mth.m_14045_(Math.round(Mth.m_14036_(progress, 0.0F, 1.0F) * 100.0F), 0, 100);
        // The namespace comes from the folder; only the path grows, by the three-digit stage file
        // name.
        return new ResourceLocation(folder.m_135827_(), folder.m_135815_() + String.format("/stage_%03d.png", stage));
    }

    /**
     * The model at this location. Before the client's resources exist nothing is cached, so a
     * later call still loads it.
     */
    public static Model get(ResourceLocation location) {
        // A null location gives the shared empty model instead of throwing, so callers draw
        // nothing.
        if (location == null) return Model.EMPTY;
        Model cached = CACHE.get(location);
        if (cached != null) return cached;
        Minecraft mc = Minecraft.m_91087_();
        // Without a client or its resource manager, EMPTY is returned and nothing is put in CACHE.
        // Caching it here would pin the empty model for the session.
        if (mc == null || mc.m_91098_() == null) return Model.EMPTY;
        // computeIfAbsent runs load only while the key is absent. A failed load stores EMPTY as
        // well, so a broken file is logged once and not read again.
        return CACHE.computeIfAbsent(location, BlockbenchModels::load);
    }

    private static Model load(ResourceLocation location) {
        // Try-with-resources closes both the stream and the reader whether parsing succeeds or
        // fails.
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(location);
             InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // The top-level JSON value must be an object; anything else throws and ends in the
            // catch below.
            return parse(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception ex) {
            // Any exception, from a missing resource, malformed JSON or a field of the wrong type
            // met during parse, becomes one warning and the empty model.
            SymbiotesUnleashed.LOGGER.warn("Blockbench model {} could not be loaded: {}", location, ex.toString());
            return Model.EMPTY;
        }
    }

    /** Normalised bone key: lower case letters and digits only, so "Right_Arm" gives "rightarm". */
    public static String key(String name) {
        // "Left Arm 2" gives "leftarm2", which no part set below contains. Null and the loose-cube
        // bone both end up with the key "".
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    // ---- Entry points shared by the species classes -------------------------------------------

    /**
     * Draws a model on a player from a living-armor render layer: the pose is the player model's
     * space. A forced animation plays at its time; otherwise "walk" or "idle" loops when present.
     */
    public static void renderOnPlayer(ResourceLocation model, ResourceLocation texture, PoseStack pose,
                                      MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                      float partialTick, float limbSwingAmount, float netHeadYaw, float headPitch,
                                      float progress, String forcedAnimation, double forcedAnimationTime) {
        // One model serves as both geometry and animation source. The tint 0xFFFFFF keeps the
        // texture colours unchanged, and a null filter draws every bone.
        renderOnPlayer(get(model), get(model), texture, pose, buffers, light, player, partialTick, limbSwingAmount,
                netHeadYaw, headPitch, progress, forcedAnimation, forcedAnimationTime, 0xFFFFFF, null);
    }

    public static void renderOnPlayer(Model model, Model animations, ResourceLocation texture, PoseStack pose,
                                      MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                      float partialTick, float limbSwingAmount, float netHeadYaw, float headPitch,
                                      float progress, String forcedAnimation, double forcedAnimationTime,
                                      int tintRgb, Predicate<String> only) {
        if (model.isEmpty() || player == null || progress <= 0.0001F) return;
        String animation = forcedAnimation;
        double time = forcedAnimationTime;
        if (animation == null) {
            // "walk" is chosen only when the limb swing exceeds 0.15 and the source has it.
            // Otherwise "idle" is named even if absent, and then pose finds no animation and the
            // bones keep their rest pose.
            animation = limbSwingAmount > 0.15F && animations.hasAnimation("walk") ? "walk" : "idle";
            // The entity's counter plus the partial tick, divided by 20 so twenty counts make one
            // second: 100 plus 0.5 gives 5.025 s, which pose wraps when the animation loops.
            time = (player.f_19797_ + partialTick) / 20.0D;
        }
        // The driver comes after the animation in pose, so bones named like vanilla parts add that
        // part's angles. When modelOf gives null, only a head bone turns, from netHeadYaw and
        // headPitch.
        Draw draw = new Draw().progress(progress).tint(tintRgb).animation(animations, animation, time)
                .driver(driverFor(modelOf(player), netHeadYaw, headPitch)).only(only);
        drawPlayerSpace(model, texture, pose, buffers, light, draw);
    }

    /** Draws a model in a player model's space (layers, armor stands), following that model's parts. */
    public static void renderOnModel(Model model, ResourceLocation texture, PoseStack pose, MultiBufferSource buffers,
                                     int light, PlayerModel<?> playerModel, Draw draw) {
        // No progress check here: the Draw's own progress decides, and progress 0 leaves zero
        // cubes visible.
        if (model.isEmpty()) return;
        // This driver is added after any driver the caller already set on the Draw, so the
        // caller's rotation wins for each bone it covers. With a null playerModel, the fallback
        // turns the head by zero.
        drawPlayerSpace(model, texture, pose, buffers, light, draw.driver(driverFor(playerModel, 0.0F, 0.0F)));
    }

    /** Draws a model on a mob whose renderer left the pose at its feet, turned by its body yaw. */
    public static void renderOnMob(Model model, ResourceLocation texture, PoseStack pose, MultiBufferSource buffers,
                                   int light, LivingEntity mob, float partialTick, Draw draw) {
        if (model.isEmpty() || mob == null) return;
        // The body yaw is blended by partialTick between the mob's two stored yaw fields, so the
        // turn stays smooth between ticks.
        float bodyYaw = Mth.m_14189_(partialTick, mob.f_20884_, mob.f_20883_);
        pose.m_85836_();
        try {
            // Rotation about y by 180 minus the yaw: a yaw of 0 gives a half turn, and a yaw of 90
            // gives a turn of 90 degrees.
            pose.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180.0F - bodyYaw)));
            // Unlike player space there is no sign flip here, because the pose at the mob's feet
            // is already y-up like Blockbench.
            pose.m_85841_(PIXEL, PIXEL, PIXEL);
            model.draw(pose, buffers.m_6299_(RenderType.m_110473_(texture)), light, draw);
        } finally {
            // Popping in finally keeps the caller's pose stack balanced even when a draw throws.
            pose.m_85849_();
        }
    }

    /** Draws a model at the current pose, which a renderer has already turned; only the pixel scale is applied. */
    public static void renderHere(Model model, ResourceLocation texture, PoseStack pose, MultiBufferSource buffers,
                                  int light, Draw draw) {
        // The caller's pose must already hold the position and turn, since only the pixel scale is
        // added below.
        if (model.isEmpty()) return;
        pose.m_85836_();
        try {
            pose.m_85841_(PIXEL, PIXEL, PIXEL);
            model.draw(pose, buffers.m_6299_(RenderType.m_110473_(texture)), light, draw);
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Draws one bone (the first whose key passes) on a vanilla model part, its pivot placed on the
     * part's pivot; used for first-person arms. Returns false when the bone is absent.
     */
    public static boolean renderBoneOnPart(Model model, ResourceLocation texture, PoseStack pose,
                                           MultiBufferSource buffers, int light, ModelPart part,
                                           Predicate<String> keys, Draw draw) {
        // The search runs over the roots in order, depth first. RIGHT_ARM::contains takes the
        // first bone keyed "rightarm" or "armright".
        Bone bone = model.find(keys);
        // Nothing is pushed on the pose when false is returned, so the caller's stack is
        // untouched.
        if (bone == null || part == null) return false;
        pose.m_85836_();
        try {
            // The part's own transform is applied to the pose first, so the bone moves and turns
            // with the posed vanilla arm.
            part.m_104299_(pose);
            // The same y-down flip as player space: x and y are negated and scaled to pixels.
            pose.m_85841_(-PIXEL, -PIXEL, PIXEL);
            // Shifting by minus the bone's origin places its pivot on the part's pivot. An origin
            // of (5, 22, 0) moves the drawing by (-5, -22, 0) pixels.
            pose.m_252880_(-bone.origin[0], -bone.origin[1], -bone.origin[2]);
            // The visible count still comes from the whole model's cube count, so the arm's cubes
            // appear at the same reveal as in the body pass.
            model.drawBone(bone, pose, buffers.m_6299_(RenderType.m_110473_(texture)), light, draw);
        } finally {
            pose.m_85849_();
        }
        return true;
    }

    private static void drawPlayerSpace(Model model, ResourceLocation texture, PoseStack pose,
                                        MultiBufferSource buffers, int light, Draw draw) {
        pose.m_85836_();
        try {
            // Player model space has y down with the feet 1.501 below the origin; the flip turns it
            // back into Blockbench's y-up pixel space.
            pose.m_252880_(0.0F, 1.501F, 0.0F);
            // The later Blockbench translations and cube corners are all in pixels inside this
            // flipped, scaled space.
            pose.m_85841_(-PIXEL, -PIXEL, PIXEL);
            model.draw(pose, buffers.m_6299_(RenderType.m_110473_(texture)), light, draw);
        } finally {
            pose.m_85849_();
        }
    }

    private static PlayerModel<?> modelOf(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.m_91087_();
        // With no client or no entity render dispatcher there is no model, and callers fall back
        // to the head-only driver.
        if (mc == null || mc.m_91290_() == null) return null;
        // Only a PlayerRenderer yields a model; any other renderer for this player gives null.
        return mc.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer ? renderer.m_7200_() : null;
    }

    /**
     * Each set is matched against normalised keys, so "Right_Arm" and "arm-right" both land in
     * RIGHT_ARM.
     */
    public static final Set<String> HEAD = Set.of("head");
    public static final Set<String> BODY = Set.of("body", "torso", "chest");
    public static final Set<String> RIGHT_ARM = Set.of("rightarm", "armright");
    public static final Set<String> LEFT_ARM = Set.of("leftarm", "armleft");
    public static final Set<String> RIGHT_LEG = Set.of("rightleg", "legright");
    public static final Set<String> LEFT_LEG = Set.of("leftleg", "legleft");

    /**
     * Bones named like the vanilla player parts copy those parts' rotations; without a model only
     * the head turns, by the given yaw and pitch (degrees). The y-down flip negates x and y.
     */
    public static Driver driverFor(PlayerModel<?> model, float netHeadYaw, float headPitch) {
        if (model == null) {
            // Degrees become radians: a headPitch of 30 gives about 0.5236, applied to x as
            // -0.5236 by the flip.
            float yaw = (float) Math.toRadians(netHeadYaw);
            float pitch = (float) Math.toRadians(headPitch);
            // Every key but "head" gives null, which leaves that bone with its animation and rest
            // rotation only.
            return key -> HEAD.contains(key) ? new float[]{-pitch, -yaw, 0.0F} : null;
        }
        return key -> {
            // The part's angles are read on each call, that is while drawing, so the driver
            // follows the vanilla pose of the current frame rather than the pose at creation.
            ModelPart part = HEAD.contains(key) ? model.f_102808_ : BODY.contains(key) ? model.f_102810_
                    : RIGHT_ARM.contains(key) ? model.f_102811_ : LEFT_ARM.contains(key) ? model.f_102812_
                    : RIGHT_LEG.contains(key) ? model.f_102813_ : LEFT_LEG.contains(key) ? model.f_102814_ : null;
            // x and y are negated for the flip and z is kept. A key outside every set gives null,
            // and so no extra rotation.
            return part == null ? null : new float[]{-part.f_104203_, -part.f_104204_, part.f_104205_};
        };
    }

    /** Extra rotation (radians, Blockbench axes) for a bone by its key; null for none. */
    public interface Driver {
        float[] rotation(String key);
    }

    /** What to draw and how: reveal, tint, bone filters, animation and driver. */
    public static final class Draw {
        /**
         * The default of 1 shows every cube; progress() clamps any value to 0..1.
         */
        float progress = 1.0F;
        /**
         * The tint starts white and fully opaque; no setter shown changes alpha.
         */
        float red = 1.0F, green = 1.0F, blue = 1.0F, alpha = 1.0F;
        Predicate<String> only;
        Predicate<String> skip;
        Model animations;
        String animation;
        double time;
        Driver driver;

        public Draw progress(float value) { progress = Mth.m_14036_(value, 0.0F, 1.0F); return this; }
        public Draw tint(int rgb) {
            // Each byte of the packed colour becomes a fraction: 0xFF8000 gives red 1.0, green
            // about 0.502 and blue 0.
            red = ((rgb >> 16) & 0xFF) / 255.0F; green = ((rgb >> 8) & 0xFF) / 255.0F; blue = (rgb & 0xFF) / 255.0F;
            return this;
        }
        /**
         * The factor multiplies the current tint, so shade must come after tint; a later tint call
         * replaces the shaded colour.
         */
        public Draw shade(float factor) { red *= factor; green *= factor; blue *= factor; return this; }
        /** Only bones whose key passes (with their whole subtree) are drawn. */
        public Draw only(Predicate<String> filter) { only = filter; return this; }
        /** Bones whose key passes are left out with their subtree. */
        public Draw skip(Predicate<String> filter) { skip = filter; return this; }
        public Draw animation(Model source, String name, double seconds) {
            // The name is only stored here; pose looks it up lower-cased in the source model for
            // every bone.
            animations = source; animation = name; time = seconds; return this;
        }
        public Draw driver(Driver value) {
            // A null value keeps the current driver. Otherwise the first driver set answers first
            // for each bone, and the new one only fills the bones it returns null for.
            Driver previous = driver;
            // A later driver only fills the bones an earlier one left alone.
            driver = previous == null || value == null ? (value == null ? previous : value) : key -> {
                float[] first = previous.rotation(key);
                return first != null ? first : value.rotation(key);
            };
            return this;
        }
    }

    // ---- Model data ---------------------------------------------------------------------------

    public static final class Model {
        /**
         * EMPTY has no bones and no cubes, so isEmpty is true and every draw entry point returns
         * at once.
         */
        static final Model EMPTY = new Model(List.of(), 0, Map.of(), 16.0F, 16.0F);

        final List<Bone> roots;
        /**
         * The number of cubes placed in the tree; ranks run from 0 to cubeCount - 1.
         */
        final int cubeCount;
        /**
         * The keys are lower-cased animation names, so every lookup lower-cases the name it is
         * given.
         */
        final Map<String, Animation> animations;
        /**
         * The texture size in pixels, used to turn each face's pixel uv into 0..1 coordinates.
         */
        final float textureWidth;
        final float textureHeight;

        Model(List<Bone> roots, int cubeCount, Map<String, Animation> animations, float textureWidth,
              float textureHeight) {
            this.roots = roots;
            this.cubeCount = cubeCount;
            this.animations = animations;
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
        }

        public boolean isEmpty() {
            // Empty means no cubes, even when bones or animations were read; a file with only
            // groups reports itself empty.
            return cubeCount == 0;
        }

        public boolean hasAnimation(String name) {
            // "Walk" matches an animation saved as "walk", since both sides are lower-cased.
            return name != null && animations.containsKey(name.toLowerCase(Locale.ROOT));
        }

        /** Authored length in seconds; 0 for an unknown name. */
        public double animationLength(String name) {
            Animation animation = name == null ? null : animations.get(name.toLowerCase(Locale.ROOT));
            // Gives the parsed "length" value, so a file without one also reports 0.
            return animation == null ? 0.0D : animation.length;
        }

        /**
         * Roots are tried in their list order, and the loose-cube bone, when present, comes first.
         */
        Bone find(Predicate<String> keys) {
            for (Bone root : roots) {
                Bone found = root.find(keys);
                if (found != null) return found;
            }
            return null;
        }

        void draw(PoseStack pose, VertexConsumer out, int light, Draw draw) {
            // Using ceil means any positive reveal shows at least one cube: 10 cubes at 0.25 give
            // 3, the ranks 0 to 2, which are the three lowest cubes.
            int visible = (int) Math.ceil(draw.progress * cubeCount);
            // Without an only filter every root starts included; with one, each root waits until a
            // key in its subtree passes.
            for (Bone root : roots) drawTree(root, pose, out, light, draw, visible, draw.only == null);
        }

        void drawBone(Bone bone, PoseStack pose, VertexConsumer out, int light, Draw draw) {
            // The bone starts included, so it and its subtree draw even when an only filter is
            // set.
            drawTree(bone, pose, out, light, draw, (int) Math.ceil(draw.progress * cubeCount), true);
        }

        private void drawTree(Bone bone, PoseStack pose, VertexConsumer out, int light, Draw draw, int visible,
                              boolean included) {
            // skip is tested first, so a skipped bone's children are neither visited nor posed.
            if (draw.skip != null && draw.skip.test(bone.key)) return;
            // included is false only when an only filter exists, so this test never meets a null
            // filter. Once a bone passes, all of its descendants draw.
            boolean drawn = included || draw.only.test(bone.key);
            pose.m_85836_();
            try {
                // Bones that are not drawn are still posed, so a drawn child inherits its parents'
                // animation and driver rotations.
                pose(bone, pose, draw);
                if (drawn) {
                    for (Cube cube : bone.cubes) {
                        // The reveal filter: a cube shows only when its height rank is below the
                        // visible count.
                        if (cube.rank < visible) cube.emit(pose, out, light, draw, textureWidth, textureHeight);
                    }
                }
                // Children see this bone's pose, and the pop in finally takes it off again before
                // the next sibling.
                for (Bone child : bone.children) drawTree(child, pose, out, light, draw, visible, drawn);
            } finally {
                pose.m_85849_();
            }
        }

        private void pose(Bone bone, PoseStack pose, Draw draw) {
            // The rest rotation, already in radians from the Bone constructor.
            float rx = bone.rotation[0], ry = bone.rotation[1], rz = bone.rotation[2];
            float px = 0.0F, py = 0.0F, pz = 0.0F, sx = 1.0F, sy = 1.0F, sz = 1.0F;
            // The animation is looked up again for every bone. A missing source or name leaves the
            // rest rotation, no offset and unit scale.
            Animation animation = draw.animations == null || draw.animation == null ? null
                    : draw.animations.animations.get(draw.animation.toLowerCase(Locale.ROOT));
            if (animation != null) {
                // A looping animation wraps its time: 2.5 s into a 1.0 s loop gives 0.5 s.
                // Otherwise time runs on, and sample holds the last keyframe once time passes it.
                double time = animation.loop && animation.length > 0.0D ? draw.time % animation.length : draw.time;
                // A bone that the animation does not name keeps its rest pose.
                Map<String, List<Keyframe>> channels = animation.bones.get(bone.key);
                if (channels != null) {
                    // A missing channel samples to its neutral value: 0 for rotation and position,
                    // 1 for scale.
                    float[] r = sample(channels.get("rotation"), time, 0.0F);
                    float[] p = sample(channels.get("position"), time, 0.0F);
                    float[] s = sample(channels.get("scale"), time, 1.0F);
                    // Keyframe rotations are in degrees and are added to the rest rotation in
                    // radians.
                    rx += (float) Math.toRadians(r[0]); ry += (float) Math.toRadians(r[1]); rz += (float) Math.toRadians(r[2]);
                    // Position and scale replace the defaults rather than adding to them; the
                    // position is in pixels.
                    px = p[0]; py = p[1]; pz = p[2]; sx = s[0]; sy = s[1]; sz = s[2];
                }
            }
            if (draw.driver != null) {
                float[] extra = draw.driver.rotation(bone.key);
                // The driver's radians add on top of the rest rotation and any animated rotation.
                if (extra != null) { rx += extra[0]; ry += extra[1]; rz += extra[2]; }
            }
            // The animated offset comes before the pivot steps, so it moves the bone and its pivot
            // together.
            pose.m_252880_(px, py, pz);
            pose.m_252880_(bone.origin[0], bone.origin[1], bone.origin[2]);
            // Rotation and scale act about the bone's origin: the pose moves to the origin,
            // rotates, scales, then moves back. A zero rotation or unit scale is skipped.
            if (rx != 0.0F || ry != 0.0F || rz != 0.0F) pose.m_252781_(new Quaternionf().rotationZYX(rz, ry, rx));
            if (sx != 1.0F || sy != 1.0F || sz != 1.0F) pose.m_85841_(sx, sy, sz);
            pose.m_252880_(-bone.origin[0], -bone.origin[1], -bone.origin[2]);
        }

        private static float[] sample(List<Keyframe> frames, double time, float neutral) {
            // With no frames the neutral triple is returned, so the caller always gets three
            // values.
            if (frames == null || frames.isEmpty()) return new float[]{neutral, neutral, neutral};
            Keyframe first = frames.get(0);
            // Before the first keyframe its value holds, so an animation starting at 0.5 s shows
            // its first frame from 0 s.
            if (time <= first.time) return first.value;
            for (int i = 1; i < frames.size(); i++) {
                Keyframe next = frames.get(i);
                if (time <= next.time) {
                    Keyframe prev = frames.get(i - 1);
                    // A step keyframe holds its value until the next keyframe's time, with no
                    // blending.
                    if (prev.step) return prev.value;
                    double span = next.time - prev.time;
                    // Keyframes at 0.0 s (0) and 1.0 s (90) give a = 0.25 and 22.5 at 0.25 s. Two
                    // keyframes at the same time give a = 1, the later value.
                    float a = span <= 0.0D ? 1.0F : (float) ((time - prev.time) / span);
                    return new float[]{prev.value[0] + (next.value[0] - prev.value[0]) * a,
                            prev.value[1] + (next.value[1] - prev.value[1]) * a,
                            prev.value[2] + (next.value[2] - prev.value[2]) * a};
                }
            }
            // Past the last keyframe its value holds.
            return frames.get(frames.size() - 1).value;
        }
    }

    static final class Bone {
        /**
         * The key is normalised through key(), so drivers, filters and animators all compare
         * normalised names.
         */
        final String key;
        /**
         * The pivot in pixels; the array is kept as passed.
         */
        final float[] origin;
        final float[] rotation;
        final List<Cube> cubes = new ArrayList<>();
        final List<Bone> children = new ArrayList<>();

        Bone(String name, float[] origin, float[] rotationDegrees) {
            this.key = key(name);
            this.origin = origin;
            // Degrees from the file become radians once, here, so pose can add them to animated
            // and driver angles directly.
            this.rotation = new float[]{(float) Math.toRadians(rotationDegrees[0]),
                    (float) Math.toRadians(rotationDegrees[1]), (float) Math.toRadians(rotationDegrees[2])};
        }

        Bone find(Predicate<String> keys) {
            // The check is pre-order: a passing parent is returned before any of its children are
            // tried.
            if (keys.test(key)) return this;
            for (Bone child : children) {
                Bone found = child.find(keys);
                if (found != null) return found;
            }
            return null;
        }
    }

    static final class Cube {
        /** Face name, outward normal and the corner order top-left, bottom-left, bottom-right, top-right. */
        private static final String[] FACES = {"north", "south", "east", "west", "up", "down"};
        /**
         * Outward normals in the same order as FACES: north is -z, south +z, east +x, west -x, up
         * +y and down -y.
         */
        private static final float[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
        /** Corner picks per face: index 0 = min and 1 = max on x, y, z. */
        private static final int[][][] CORNERS = {
                {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}},
                {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}},
                {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}},
                {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}},
                {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}},
                {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}}};

        final float[] min;
        final float[] max;
        final float[] origin;
        final float[] rotation;
        /** uv[face] = {u1, v1, u2, v2} in texture pixels, or null when the face is not drawn. */
        final float[][] uv = new float[6][];
        /**
         * Set by parse after every cube is placed: the position in ascending order of min y.
         */
        int rank;

        Cube(float[] from, float[] to, float inflate, float[] origin, float[] rotationDegrees) {
            // Sorting each axis makes the order of from and to irrelevant, and inflate widens
            // every side. From (0,0,0) to (4,8,4) with inflate 0.5 gives min (-0.5,-0.5,-0.5) and
            // max (4.5,8.5,4.5).
            this.min = new float[]{Math.min(from[0], to[0]) - inflate, Math.min(from[1], to[1]) - inflate,
                    Math.min(from[2], to[2]) - inflate};
            this.max = new float[]{Math.max(from[0], to[0]) + inflate, Math.max(from[1], to[1]) + inflate,
                    Math.max(from[2], to[2]) + inflate};
            this.origin = origin;
            this.rotation = new float[]{(float) Math.toRadians(rotationDegrees[0]),
                    (float) Math.toRadians(rotationDegrees[1]), (float) Math.toRadians(rotationDegrees[2])};
        }

        void emit(PoseStack pose, VertexConsumer out, int light, Draw draw, float texW, float texH) {
            // The cube's own rotation turns about its own origin, and a pose is pushed only when
            // some angle is nonzero.
            boolean rotated = rotation[0] != 0.0F || rotation[1] != 0.0F || rotation[2] != 0.0F;
            if (rotated) {
                pose.m_85836_();
                pose.m_252880_(origin[0], origin[1], origin[2]);
                pose.m_252781_(new Quaternionf().rotationZYX(rotation[2], rotation[1], rotation[0]));
                pose.m_252880_(-origin[0], -origin[1], -origin[2]);
            }
            try {
                // The current pose transforms the corner positions, and BlockbenchRenderNormals
                // gets it for the normal.
                PoseStack.Pose last = pose.m_85850_();
                // The tint fractions become 0..255 colour bytes; a white tint gives 255 for each
                // channel.
                int r = (int) (draw.red * 255.0F), g = (int) (draw.green * 255.0F);
                int b = (int) (draw.blue * 255.0F), a = (int) (draw.alpha * 255.0F);
                for (int face = 0; face < 6; face++) {
                    float[] faceUv = uv[face];
                    // A face without uv is not drawn: it is missing from the file or hidden by a
                    // null texture.
                    if (faceUv == null) continue;
                    float[][] corners = new float[4][];
                    for (int c = 0; c < 4; c++) {
                        int[] pick = CORNERS[face][c];
                        corners[c] = new float[]{pick[0] == 0 ? min[0] : max[0], pick[1] == 0 ? min[1] : max[1],
                                pick[2] == 0 ? min[2] : max[2]};
                    }
                    // The normal comes from BlockbenchRenderNormals, given the pose, the four
                    // corners and the face's outward axis from NORMALS.
                    float[] n = BlockbenchRenderNormals.faceNormal(last, corners,
                            NORMALS[face][0], NORMALS[face][1], NORMALS[face][2]);
                    // Pixel uv divided by texture size: (0, 0, 16, 16) on a 64 by 64 texture gives
                    // 0 to 0.25 on both axes.
                    float u1 = faceUv[0] / texW, v1 = faceUv[1] / texH, u2 = faceUv[2] / texW, v2 = faceUv[3] / texH;
                    // The uv pairs follow the corner order of CORNERS, so top-left takes (u1, v1)
                    // and bottom-right takes (u2, v2).
                    float[][] uvs = {{u1, v1}, {u1, v2}, {u2, v2}, {u2, v1}};
                    for (int c = 0; c < 4; c++) {
                        // Each face becomes one quad of four vertices, all with the same colour,
                        // light and normal.
                        out.m_252986_(last.m_252922_(), corners[c][0], corners[c][1], corners[c][2])
                                .m_6122_(r, g, b, a)
                                .m_7421_(uvs[c][0], uvs[c][1])
                                .m_86008_(OverlayTexture.f_118083_)
                                .m_85969_(light)
                                .m_5601_(n[0], n[1], n[2])
                                .m_5752_();
                    }
                }
            } finally {
                // The pose is popped only when the rotation branch pushed one.
                if (rotated) pose.m_85849_();
            }
        }
    }

    /**
     * value holds x, y and z: degrees for rotation, pixels for position and factors for scale.
     */
    record Keyframe(double time, float[] value, boolean step) {
    }

    /**
     * bones maps a bone key to channel names and their keyframes, sorted by time.
     */
    record Animation(double length, boolean loop, Map<String, Map<String, List<Keyframe>>> bones) {
    }

    // ---- Parsing ------------------------------------------------------------------------------

    static Model parse(JsonObject root) {
        // Without a resolution object the uv is read against a 16 by 16 texture.
        float texW = 16.0F, texH = 16.0F;
        if (root.has("resolution") && root.get("resolution").isJsonObject()) {
            JsonObject resolution = root.getAsJsonObject("resolution");
            texW = number(resolution.get("width"), 16.0F);
            texH = number(resolution.get("height"), 16.0F);
        }
        Map<String, Cube> cubes = new LinkedHashMap<>();
        if (root.has("elements")) {
            for (JsonElement element : root.getAsJsonArray("elements")) {
                JsonObject e = element.getAsJsonObject();
                // Elements with any type other than "cube" are skipped; an element without a type
                // counts as a cube.
                if (e.has("type") && !"cube".equals(e.get("type").getAsString())) continue;
                Cube cube = new Cube(vec(e.get("from"), 0.0F), vec(e.get("to"), 0.0F),
                        number(e.get("inflate"), 0.0F), vec(e.get("origin"), 0.0F), vec(e.get("rotation"), 0.0F));
                // With no faces object the cube keeps all six uv entries null and draws nothing,
                // although it still counts toward the reveal.
                JsonObject faces = e.has("faces") ? e.getAsJsonObject("faces") : new JsonObject();
                for (int face = 0; face < 6; face++) {
                    JsonElement f = faces.get(Cube.FACES[face]);
                    if (f == null || !f.isJsonObject()) continue;
                    JsonObject fo = f.getAsJsonObject();
                    // A face whose texture is explicitly null is hidden in Blockbench.
                    if (fo.has("texture") && fo.get("texture").isJsonNull()) continue;
                    JsonArray uv = fo.has("uv") ? fo.getAsJsonArray("uv") : null;
                    // A face with fewer than four uv numbers gets all zeros, so it samples the
                    // texture at its corner.
                    cube.uv[face] = uv == null || uv.size() < 4 ? new float[]{0, 0, 0, 0}
                            : new float[]{uv.get(0).getAsFloat(), uv.get(1).getAsFloat(), uv.get(2).getAsFloat(),
                            uv.get(3).getAsFloat()};
                }
                // Cubes are keyed by uuid so outliner entries can find them. Without one the key
                // is "cubeN", which no outliner entry names, so the cube ends up loose; the
                // LinkedHashMap keeps leftovers in file order.
                cubes.put(e.has("uuid") ? e.get("uuid").getAsString() : "cube" + cubes.size(), cube);
            }
        }
        Map<String, String> boneNames = new HashMap<>();
        List<Bone> roots = new ArrayList<>();
        // The loose bone has an empty key, a zero origin and no rotation. It holds top-level cubes
        // and any the outliner never names.
        Bone loose = new Bone("", new float[3], new float[3]);
        if (root.has("outliner")) {
            for (JsonElement child : root.getAsJsonArray("outliner")) {
                if (child.isJsonPrimitive()) {
                    // Removing the cube means a second reference to it finds nothing, so each cube
                    // is placed once.
                    Cube cube = cubes.remove(child.getAsString());
                    if (cube != null) loose.cubes.add(cube);
                } else if (child.isJsonObject()) {
                    roots.add(group(child.getAsJsonObject(), cubes, boneNames));
                }
            }
        }
        // Cubes the outliner never names still belong to the model.
        loose.cubes.addAll(cubes.values());
        // The loose bone is inserted at the front, so drawing and find visit it before the groups.
        if (!loose.cubes.isEmpty()) roots.add(0, loose);

        List<Cube> all = new ArrayList<>();
        for (Bone bone : roots) collect(bone, all);
        // The list sort is stable, so cubes with the same min y keep tree order when ranks are
        // given out; the lowest cubes appear first as the reveal grows.
        all.sort(Comparator.comparingDouble(c -> c.min[1]));
        for (int i = 0; i < all.size(); i++) all.get(i).rank = i;

        Map<String, Animation> animations = new HashMap<>();
        if (root.has("animations")) {
            for (JsonElement a : root.getAsJsonArray("animations")) {
                JsonObject anim = a.getAsJsonObject();
                // Names are lower-cased when stored, so a later animation with the same name, in
                // any case, replaces the earlier one.
                String name = anim.has("name") ? anim.get("name").getAsString() : "";
                Map<String, Map<String, List<Keyframe>>> bones = new HashMap<>();
                JsonObject animators = anim.has("animators") ? anim.getAsJsonObject("animators") : new JsonObject();
                for (Map.Entry<String, JsonElement> entry : animators.entrySet()) {
                    JsonObject animator = entry.getValue().getAsJsonObject();
                    // The animator's own name wins. Otherwise its key is looked up among group
                    // uuids, and an unmatched key files the channels under "".
                    String bone = animator.has("name") ? key(animator.get("name").getAsString())
                            : boneNames.getOrDefault(entry.getKey(), "");
                    // The entry is made before checking for keyframes, so a bone named by an empty
                    // animator still gets a channel map and samples its neutral values.
                    Map<String, List<Keyframe>> channels = bones.computeIfAbsent(bone, k -> new HashMap<>());
                    if (!animator.has("keyframes")) continue;
                    for (JsonElement k : animator.getAsJsonArray("keyframes")) {
                        JsonObject kf = k.getAsJsonObject();
                        // A keyframe without a channel counts as rotation.
                        String channel = kf.has("channel") ? kf.get("channel").getAsString() : "rotation";
                        float neutral = "scale".equals(channel) ? 1.0F : 0.0F;
                        JsonArray points = kf.has("data_points") ? kf.getAsJsonArray("data_points") : new JsonArray();
                        float[] value = {neutral, neutral, neutral};
                        // Only the first data point is read; a missing point or axis takes the
                        // channel's neutral value.
                        if (points.size() > 0 && points.get(0).isJsonObject()) {
                            JsonObject p = points.get(0).getAsJsonObject();
                            value = new float[]{number(p.get("x"), neutral), number(p.get("y"), neutral),
                                    number(p.get("z"), neutral)};
                        }
                        boolean step = kf.has("interpolation") && "step".equals(kf.get("interpolation").getAsString());
                        channels.computeIfAbsent(channel, c -> new ArrayList<>())
                                .add(new Keyframe(number(kf.get("time"), 0.0F), value, step));
                    }
                    // Each channel is sorted by time, which sample needs to find the pair around a
                    // given time.
                    for (List<Keyframe> frames : channels.values()) frames.sort(Comparator.comparingDouble(Keyframe::time));
                }
                // Only the exact value "loop" wraps time; any other value, or none, plays once.
                boolean loop = anim.has("loop") && "loop".equals(anim.get("loop").getAsString());
                // A missing length gives 0, and a looping animation of length 0 is not wrapped in
                // pose.
                animations.put(name.toLowerCase(Locale.ROOT), new Animation(number(anim.get("length"), 0.0F), loop, bones));
            }
        }
        // The cube count equals the number of ranked cubes, so the reveal and the ranks agree.
        return new Model(roots, all.size(), animations, texW, texH);
    }

    /**
     * Builds a bone from a group, recursing into nested groups. Cube ids are removed from the
     * shared map as they are placed, and group uuids go to boneNames for the animators.
     */
    private static Bone group(JsonObject group, Map<String, Cube> cubes, Map<String, String> boneNames) {
        String name = group.has("name") ? group.get("name").getAsString() : "";
        Bone bone = new Bone(name, vec(group.get("origin"), 0.0F), vec(group.get("rotation"), 0.0F));
        if (group.has("uuid")) boneNames.put(group.get("uuid").getAsString(), bone.key);
        if (group.has("children")) {
            for (JsonElement child : group.getAsJsonArray("children")) {
                if (child.isJsonPrimitive()) {
                    Cube cube = cubes.remove(child.getAsString());
                    if (cube != null) bone.cubes.add(cube);
                } else if (child.isJsonObject()) {
                    bone.children.add(group(child.getAsJsonObject(), cubes, boneNames));
                }
            }
        }
        return bone;
    }

    private static void collect(Bone bone, List<Cube> out) {
        // Pre-order collection: a bone's own cubes come before its children's, which fixes the tie
        // order in the rank sort.
        out.addAll(bone.cubes);
        for (Bone child : bone.children) collect(child, out);
    }

    private static float[] vec(JsonElement element, float fallback) {
        float[] out = {fallback, fallback, fallback};
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            // A missing element or a non-array gives the fallback on all three axes; a short array
            // fills the rest with it, and extra entries are ignored.
            for (int i = 0; i < 3 && i < array.size(); i++) out[i] = number(array.get(i), fallback);
        }
        return out;
    }

    /** Numbers may be written as JSON numbers or strings; an expression that is no number reads as the fallback. */
    private static float number(JsonElement element, float fallback) {
        // JSON null, arrays and objects all read as the fallback.
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) return fallback;
        try {
            // Numbers and numeric strings both parse, with surrounding spaces trimmed: " 1.5"
            // gives 1.5.
            return Float.parseFloat(element.getAsString().trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }
}
