/*
 * Returns the texture to draw for seven Vaelthorn parts as a player moves from the base look
 * toward an adapted look. select takes the mode and progress from the adaptation cache's bio
 * values when those are active, and otherwise uses the umbral variant with the given progress. At
 * 0% or 100% it returns a static texture and frees that player's dynamic copy. Between those, it
 * builds or reuses a Source per part and mode, meaning the two images as pixel arrays plus a
 * per-pixel switch threshold. It then paints a per-player DynamicTexture in which each pixel whose
 * threshold is at or below the current stage shows the adapted colour. Sources and per-player
 * textures live in plain HashMaps with no locking. A resource reload, prune and clear free them.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.obdenix.symbiotesunleashed.SymbiotesUnleashed;

import dev.obdelor.blockytendrils.RenderOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;

public final class VaelthornAdaptiveTextures
{
    /**
     * Each part has a base texture, an umbral texture used when no bio type applies, and a short
     * id. The id names both the cached source and the dynamic texture path.
     */
    private enum Kind
    {
        ARMOR("textures/entity/vaelthorn_symbiote_model.png", "textures/entity/vaelthorn_symbiote_model_umbral.png", "armor"),
        TENDRIL("textures/entity/tendril_fx_vaelthorn.png", "textures/entity/tendril_fx_vaelthorn_umbral.png", "tendril"),
        BLADE("textures/entity/vaelthorn_tip_blade.png", "textures/entity/vaelthorn_tip_blade_umbral.png", "blade"),
        LANCE("textures/entity/vaelthorn_lance_tip.png", "textures/entity/vaelthorn_lance_tip_umbral.png", "lance"),
        FIRST_PERSON("textures/entity/vaelthorn_transform_fp/stage_100.png", "textures/entity/vaelthorn_transform_fp_umbral.png", "fp"),
        LEGACY_ARMOR("textures/entity/living_armor_vaelthorn.png", "textures/entity/living_armor_vaelthorn_umbral.png", "legacy"),
        LEGACY_EMISSIVE("textures/entity/living_armor_vaelthorn_emissive.png", "textures/entity/living_armor_vaelthorn_emissive_umbral.png", "emissive");

        final ResourceLocation base;
        final ResourceLocation dark;
        final String id;
        Kind(String base, String dark, String id)
        {
            this.base = new ResourceLocation("symbiotesunleashed", base);
            this.dark = new ResourceLocation("symbiotesunleashed", dark);
            this.id = id;
        }
    }

    /**
     * Pixel data copied out of the loaded images, stored row by row at index y * width + x. The
     * threshold array holds one unsigned stage per pixel, from 1 to 100, or 101 for fully
     * transparent pixels.
     */
    private static final class Source
    {
        final int width, height;
        final int[] base, dark;
        final byte[] threshold;
        Source(int width, int height, int[] base, int[] dark, byte[] threshold)
        {
            this.width = width;
            this.height = height;
            this.base = base;
            this.dark = dark;
            this.threshold = threshold;
        }
    }

    /**
     * One registered dynamic texture per player and part. pixels is the image behind texture and
     * is edited in place by update. stage records which threshold split is currently painted.
     */
    private static final class Instance
    {
        final ResourceLocation id;
        final DynamicTexture texture;
        final NativeImage pixels;
        final Source source;
        final int mode;
        int stage;

        Instance(ResourceLocation id, DynamicTexture texture, NativeImage pixels,
                 Source source, int mode, int stage)
        {
            this.id = id;
            this.texture = texture;
            this.pixels = pixels;
            this.source = source;
            this.mode = mode;
            this.stage = stage;
        }
    }

    /**
     * Sources are shared by all players and keyed by "<kind id>:<mode>". ACTIVE holds only the
     * parts that currently have a dynamic texture.
     */
    private static final Map<String, Source> SOURCES = new HashMap<>();
    private static final Map<UUID, EnumMap<Kind, Instance>> ACTIVE = new HashMap<>();
    private static boolean reloadListenerInstalled;

    private VaelthornAdaptiveTextures()
    {
    }

    public static ResourceLocation armor(UUID playerId, int progress)
    {
        return select(Kind.ARMOR, playerId, progress);
    }

    public static ResourceLocation tendril(UUID playerId, int progress)
    {
        return select(Kind.TENDRIL, playerId, progress);
    }

    public static ResourceLocation blade(UUID playerId, int progress)
    {
        return select(Kind.BLADE, playerId, progress);
    }

    public static ResourceLocation lance(UUID playerId, int progress)
    {
        return select(Kind.LANCE, playerId, progress);
    }

    public static ResourceLocation firstPerson(UUID playerId, int progress)
    {
        return select(Kind.FIRST_PERSON, playerId, progress);
    }

    public static ResourceLocation legacyArmor(UUID playerId, int progress)
    {
        return select(Kind.LEGACY_ARMOR, playerId, progress);
    }

    public static ResourceLocation legacyEmissive(UUID playerId, int progress)
    {
        return select(Kind.LEGACY_EMISSIVE, playerId, progress);
    }

    /**
     * Mode 0 means the umbral variant driven by the progress argument. Modes 1-8 come from the
     * cache's bio type, and then the bio progress replaces the argument.
     */
    private static ResourceLocation select(Kind kind, UUID playerId, int progress)
    {
        int mode = 0;
        int p = Mth.m_14045_(progress, 0, 100);

        if (playerId != null) {
            int bioType = VaelthornAdaptationClientCache.bioType(playerId);
            int bioProgress = VaelthornAdaptationClientCache.bioProgress(playerId);
            if (bioType > 0 && bioProgress > 0) {
                mode = Mth.m_14045_(bioType, 1, 8);
                p = Mth.m_14045_(bioProgress, 0, 100);
            }
        }

        // The target is worked out before the edge checks, because 100% returns it directly
        // without building any dynamic texture.
        ResourceLocation target = adaptedTarget(kind, mode);

        // A null player gets the base texture. release already ignores a null id, so nothing is
        // freed in that case.
        if (playerId == null || p <= 0) {
            release(playerId, kind);
            return kind.base;
        }
        if (p >= 100) {
            release(playerId, kind);
            return target;
        }

        // Progress is quantised to even steps so the texture is only rebuilt every 2%.
        int stage = Math.max(2, (p / 2) * 2);
        // Installs the reload listener before the first source is cached, so a resource reload can
        // drop sources built from the old resources.
        Minecraft mc = Minecraft.m_91087_();
        installReloadListener(mc);
        try {
            String sourceKey = kind.id + ":" + mode;
            // HashMap.computeIfAbsent stores nothing when loadSource returns null, so a failed
            // load is tried again on the next call instead of being cached.
            Source source = SOURCES.computeIfAbsent(sourceKey,
                    k -> loadSource(mc.m_91098_(), kind, target));
            if (source == null) {
                return kind.base;
            }

            EnumMap<Kind, Instance> playerTextures =
                    ACTIVE.computeIfAbsent(playerId, id -> new EnumMap<>(Kind.class));
            Instance instance = playerTextures.get(kind);
            // A change of mode needs a different source, so the old texture is unregistered and a
            // new one is built. release may remove the player's now-empty map from ACTIVE, which
            // is why the map is fetched again before the new instance is put in.
            if (instance == null || instance.mode != mode) {
                release(playerId, kind);
                playerTextures = ACTIVE.computeIfAbsent(playerId, id -> new EnumMap<>(Kind.class));
                instance = create(mc, playerId, kind, source, mode, stage);
                if (instance == null) {
                    return kind.base;
                }
                playerTextures.put(kind, instance);
            } else if (instance.stage != stage) {
                update(instance, stage);
            }
            return instance.id;
        } catch (RuntimeException ex) {
            SymbiotesUnleashed.LOGGER.warn("Vaelthorn adaptive texture unavailable for {}", kind.id, ex);
            release(playerId, kind);
            return kind.base;
        }
    }

    /**
     * Adapted textures follow "<base name>_<suffix>.png", with the suffix taken from the mode.
     * Note that the first-person base is stage_100.png inside a folder, while its adapted file
     * sits beside that folder.
     */
    private static ResourceLocation adaptedTarget(Kind kind, int mode)
    {
        if (mode <= 0) return kind.dark;
        String suffix = switch (mode) {
            case 1 -> "thermal";
            case 2 -> "frost";
            case 3 -> "aquatic";
            case 4 -> "arid";
            case 5 -> "end";
            case 6 -> "cave";
            case 7 -> "sculk";
            case 8 -> "darkness";
            default -> "thermal";
        };
        String texturePath = switch (kind) {
            case ARMOR -> "textures/entity/vaelthorn_symbiote_model_" + suffix + ".png";
            case TENDRIL -> "textures/entity/tendril_fx_vaelthorn_" + suffix + ".png";
            case BLADE -> "textures/entity/vaelthorn_tip_blade_" + suffix + ".png";
            case LANCE -> "textures/entity/vaelthorn_lance_tip_" + suffix + ".png";
            case FIRST_PERSON -> "textures/entity/vaelthorn_transform_fp_" + suffix + ".png";
            case LEGACY_ARMOR -> "textures/entity/living_armor_vaelthorn_" + suffix + ".png";
            case LEGACY_EMISSIVE -> "textures/entity/living_armor_vaelthorn_emissive_" + suffix + ".png";
        };
        return new ResourceLocation("symbiotesunleashed", texturePath);
    }

    /**
     * Both images must exist and share the same size. A missing resource or a size mismatch raises
     * IOException, which is logged and turned into null. The images are always closed in finally,
     * because their pixels have already been copied into the arrays.
     */
    private static Source loadSource(ResourceManager resources, Kind kind, ResourceLocation target)
    {
        NativeImage baseImage = null;
        NativeImage darkImage = null;
        try {
            Resource baseResource = resources.m_213713_(kind.base)
                    .orElseThrow(() -> new IOException("Missing " + kind.base));
            Resource darkResource = resources.m_213713_(target)
                    .orElseThrow(() -> new IOException("Missing " + target));
            try (InputStream in = baseResource.m_215507_()) {
                baseImage = NativeImage.m_85058_(in);
            }
            try (InputStream in = darkResource.m_215507_()) {
                darkImage = NativeImage.m_85058_(in);
            }
            if (baseImage.m_84982_() != darkImage.m_84982_() || baseImage.m_85084_() != darkImage.m_85084_()) {
                throw new IOException("Adaptive texture dimensions do not match for " + kind.id);
            }

            int w = baseImage.m_84982_();
            int h = baseImage.m_85084_();
            int count = w * h;
            int[] base = new int[count];
            int[] dark = new int[count];
            byte[] threshold = new byte[count];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    int normal = baseImage.m_84985_(x, y);
                    int adapted = darkImage.m_84985_(x, y);
                    // For tendrils in blocky render mode, both images are lightened before being
                    // copied, so the cached source already holds the lighter colours.
                    if (kind == Kind.TENDRIL && RenderOptions.blocky()) {
                        normal = brightenBlocky(normal);
                        adapted = brightenBlocky(adapted);
                    }
                    base[i] = normal;
                    dark[i] = adapted;
                    int alpha = (normal >>> 24) & 0xFF;
                    // Transparent pixels get a threshold above any stage, so they never switch.
                    threshold[i] = (byte) (alpha == 0 ? 101 : organicThreshold(x, y));
                }
            }
            return new Source(w, h, base, dark, threshold);
        } catch (IOException ex) {
            SymbiotesUnleashed.LOGGER.warn("Could not load Vaelthorn adaptive texture source {}", kind.id, ex);
            return null;
        } finally {
            if (baseImage != null) {
                baseImage.close();
            }
            if (darkImage != null) {
                darkImage.close();
            }
        }
    }

    // Stage (1-100) at which a pixel flips to the adapted texture; layered noise gives patchy spread.
    private static int organicThreshold(int x, int y)
    {
        // Three noise layers add up. coarse sets a stage of 1..100 for each 16x16 block, medium
        // shifts it by -10..10 per 4x4 block, and grain shifts it by -3..3 per pixel. For example,
        // 50 - 4 + 2 gives 48, so that pixel switches once the stage reaches 48. Whole areas
        // therefore change together, with ragged edges.
        int coarse = Math.floorMod(hash(x >> 4, y >> 4, 0x53A91), 100) + 1;
        int medium = Math.floorMod(hash(x >> 2, y >> 2, 0x19C37), 21) - 10;
        int grain = Math.floorMod(hash(x, y, 0x7F4A7), 7) - 3;
        return Mth.m_14045_(coarse + medium + grain, 1, 100);
    }

    /**
     * Mixes the coordinates and a salt through xor-shift and multiply rounds, so neighbouring
     * cells give unrelated values. The result can be negative, which is why callers use floorMod.
     */
    private static int hash(int x, int y, int salt)
    {
        int h = x * 0x1F1F1F1F ^ y * 0x045D9F3B ^ salt;
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        h ^= h >>> 16;
        return h;
    }

    /**
     * Paints the full image for the starting stage and registers it under a per-player, per-part
     * id. Re-registering the same part therefore reuses the same id. On failure, the texture is
     * closed if it was built, otherwise just the image, and null tells select to use the base
     * texture.
     */
    private static Instance create(Minecraft mc, UUID playerId, Kind kind, Source source, int mode, int stage)
    {
        NativeImage image = null;
        DynamicTexture texture = null;
        try {
            image = new NativeImage(source.width, source.height, false);
            for (int y = 0; y < source.height; y++) {
                for (int x = 0; x < source.width; x++) {
                    int i = y * source.width + x;
                    image.m_84988_(x, y, unsigned(source.threshold[i]) <= stage
                            ? source.dark[i] : source.base[i]);
                }
            }
            ResourceLocation id = new ResourceLocation(
                    "symbiotesunleashed_dynamic",
                    "vael/" + kind.id + "/" + playerId.toString().replace("-", ""));
            texture = new DynamicTexture(image);
            mc.m_91097_().m_118495_(id, texture);
            return new Instance(id, texture, image, source, mode, stage);
        } catch (RuntimeException ex) {
            if (texture != null) {
                texture.close();
            } else if (image != null) {
                image.close();
            }
            SymbiotesUnleashed.LOGGER.warn("Could not create Vaelthorn dynamic texture {}", kind.id, ex);
            return null;
        }
    }

    /**
     * Works in both directions. Going from stage 20 to 24 turns pixels with thresholds 21-24
     * adapted, and going from 24 to 20 turns them back. Only the changed pixels are written before
     * the image is uploaded again.
     */
    private static void update(Instance instance, int newStage)
    {
        int oldStage = instance.stage;
        if (oldStage == newStage) {
            return;
        }
        Source source = instance.source;
        for (int y = 0; y < source.height; y++) {
            for (int x = 0; x < source.width; x++) {
                int i = y * source.width + x;
                int threshold = unsigned(source.threshold[i]);
                boolean wasDark = threshold <= oldStage;
                boolean nowDark = threshold <= newStage;
                if (wasDark != nowDark) {
                    instance.pixels.m_84988_(x, y, nowDark ? source.dark[i] : source.base[i]);
                }
            }
        }
        instance.stage = newStage;
        instance.texture.m_117985_();
    }

    /**
     * Keeps the alpha byte and passes each of the three colour bytes through channel.
     */
    private static int brightenBlocky(int pixel)
    {
        return (pixel & 0xFF000000)
                | (channel(pixel & 0xFF))
                | (channel((pixel >>> 8) & 0xFF) << 8)
                | (channel((pixel >>> 16) & 0xFF) << 16);
    }

    /**
     * Gamma curve with exponent 0.94 that lifts mid-tones while leaving 0 and 255 unchanged. For
     * example, 128 becomes round(255 * 0.502^0.94), which is 133.
     */
    private static int channel(int c)
    {
        return (int) Math.round(255.0 * Math.pow(c / 255.0, 0.94));
    }

    /**
     * Reads a stored threshold back as 0..255, so values such as 101 compare correctly against the
     * stage.
     */
    private static int unsigned(byte value)
    {
        return value & 0xFF;
    }

    /**
     * Registers the listener at most once. If the resource manager is not reloadable, the flag
     * stays false and the check repeats on the next call. The listener hands clear to mc.execute
     * instead of running it inside the reload callback.
     */
    private static void installReloadListener(Minecraft mc)
    {
        if (reloadListenerInstalled) {
            return;
        }
        ResourceManager resources = mc.m_91098_();
        if (resources instanceof ReloadableResourceManager reloadable) {
            reloadable.m_7217_((ResourceManagerReloadListener) manager ->
                    mc.execute(VaelthornAdaptiveTextures::clear));
            reloadListenerInstalled = true;
        }
    }

    /**
     * Unregisters one part's texture and drops the player's map once it is empty, so ACTIVE only
     * holds players that have a live texture.
     */
    private static void release(UUID playerId, Kind kind)
    {
        if (playerId == null) {
            return;
        }
        EnumMap<Kind, Instance> playerTextures = ACTIVE.get(playerId);
        if (playerTextures == null) {
            return;
        }
        Instance instance = playerTextures.remove(kind);
        if (instance != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(instance.id);
        }
        if (playerTextures.isEmpty()) {
            ACTIVE.remove(playerId);
        }
    }

    /**
     * Frees every texture of players that can no longer be found in the current level. It does
     * nothing when no level is loaded. Sources are kept, since other players may still use them.
     */
    public static void prune()
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, EnumMap<Kind, Instance>>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, EnumMap<Kind, Instance>> entry = it.next();
            if (mc.f_91073_.m_46003_(entry.getKey()) != null) {
                continue;
            }
            for (Instance instance : entry.getValue().values()) {
                mc.m_91097_().m_118513_(instance.id);
            }
            it.remove();
        }
    }

    /**
     * Unregisters every dynamic texture and drops all sources, so the next select reloads its
     * images from the current resources.
     */
    public static void clear()
    {
        Minecraft mc = Minecraft.m_91087_();
        for (EnumMap<Kind, Instance> playerTextures : ACTIVE.values()) {
            for (Instance instance : playerTextures.values()) {
                mc.m_91097_().m_118513_(instance.id);
            }
        }
        ACTIVE.clear();
        SOURCES.clear();
    }
}
