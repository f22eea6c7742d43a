/*
 * Builds a brightened copy of tendril textures when blocky rendering is on. On a cache miss it
 * reads the original image, applies a per-channel gamma curve to every pixel, registers the result
 * as a dynamic texture under a new location in the sov_blocky_tendrils namespace, and memoises the
 * mapping. The first miss also registers a reload listener that runs clear, which releases every
 * registered twin and empties the cache so the next select rebuilds from reloaded pixels. Failures
 * are cached as identity mappings, so a broken texture is not re-read on every call.
 */
package dev.obdelor.blockytendrils;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Produces a shared brighter twin of each tendril texture without converting
 * RGB to grayscale. Each twin is registered once and cached until the next
 * resource reload; on failure the original texture is used. */
public final class BrightTextures {
    /**
     * An entry whose value equals its key records a failed build; clear skips releasing those.
     */
    private static final Map<ResourceLocation, ResourceLocation> CACHE = new HashMap<>();
    private static boolean listening;
    private BrightTextures() {}

    public static ResourceLocation select(ResourceLocation original) {
        // With blocky rendering off, the original is returned before any cache lookup.
        if (!RenderOptions.blocky()) return original;
        // Only locations whose two checked parts match these literals get a twin; anything else
        // passes through unchanged.
        if (!original.m_135827_().equals("symbiotesunleashed")
                || !original.m_135815_().startsWith("textures/entity/tendril_fx_"))
            return original;
        ResourceLocation known = CACHE.get(original);
        if (known != null) return known;
        Minecraft client = Minecraft.m_91087_();
        ResourceManager resources = client.m_91098_();
        // The listener is added only when the manager is reloadable; otherwise reloads never empty
        // the cache.
        if (!listening && resources instanceof ReloadableResourceManager manager) {
            // Hands clear to the client's executor instead of running it inside the reload
            // callback.
            manager.m_7217_((ResourceManagerReloadListener) current -> client.execute(BrightTextures::clear));
            listening = true;
        }
        NativeImage pixels = null;
        DynamicTexture texture = null;
        try {
            Resource resource = resources.m_213713_(original)
                    .orElseThrow(() -> new IOException("Missing tendril texture"));
            try (InputStream input = resource.m_215507_()) { pixels = NativeImage.m_85058_(input); }
            for (int y = 0; y < pixels.m_85084_(); y++)
                for (int x = 0; x < pixels.m_84982_(); x++)
                    pixels.m_84988_(x, y, brighten(pixels.m_84985_(x, y)));
            ResourceLocation replacement = new ResourceLocation("sov_blocky_tendrils",
                    "bright/" + original.m_135827_() + "/" + original.m_135815_());
            texture = new DynamicTexture(pixels);
            // Each local is nulled once ownership passes on, first to the texture and then to the
            // texture manager, so the catch block closes only what has not been handed off.
            pixels = null;
            client.m_91097_().m_118495_(replacement, texture);
            texture = null;
            CACHE.put(original, replacement);
            return replacement;
        } catch (IOException | RuntimeException error) {
            if (texture != null) texture.close();
            if (pixels != null) pixels.close();
            CACHE.put(original, original);
            System.err.println("[Blocky Tendrils] Bright texture unavailable; using original: " + original);
            return original;
        }
    }

    /** Gamma lift per color channel: blacks stay near zero, existing color
     * detail remains intact, and alpha is untouched. */
    static int brighten(int abgr) {
        // Red is read from bits 0 to 7, green from 8 to 15 and blue from 16 to 23; the mask keeps
        // alpha in bits 24 to 31 unchanged.
        int red = channel(abgr & 0xff), green = channel(abgr >>> 8 & 0xff),
            blue = channel(abgr >>> 16 & 0xff);
        return abgr & 0xff000000 | red | green << 8 | blue << 16;
    }

    private static int channel(int value) {
        // An exponent below 1 lifts mid values while 0 and 255 map to themselves, e.g. 128 becomes
        // round(255 × 0.50196^0.94) = 133.
        return (int) Math.round(255.0 * Math.pow(value / 255.0, 0.94));
    }

    static void clear() {
        TextureManager manager = Minecraft.m_91087_().m_91097_();
        for (Map.Entry<ResourceLocation, ResourceLocation> entry : CACHE.entrySet())
            if (!entry.getKey().equals(entry.getValue())) manager.m_118513_(entry.getValue());
        CACHE.clear();
    }
}
