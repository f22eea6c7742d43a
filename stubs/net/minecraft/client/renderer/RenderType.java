// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.RenderType: only what the mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** A named draw setup (kind + texture); equal arguments give the same instance. */
public class RenderType {
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    private static final RenderType TRANSLUCENT = new RenderType("translucent", null);

    private final String name;
    private final ResourceLocation texture;

    /**
     * Stub types carry only a name and texture, whereas Minecraft's render types also set up the
     * shader, blending, culling and vertex format.
     */
    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    private static RenderType of(String name, ResourceLocation texture) {
        return CACHE.computeIfAbsent(name + "[" + texture + "]", k -> new RenderType(name, texture));
    }

    public static RenderType m_110458_(ResourceLocation texture) { return of("entity_cutout_no_cull", texture); }

    public static RenderType m_110473_(ResourceLocation texture) { return of("entity_translucent", texture); }

    public static RenderType m_110488_(ResourceLocation texture) { return of("eyes", texture); }

    public static RenderType m_234338_(ResourceLocation texture) { return of("entity_translucent_emissive", texture); }

    public static RenderType m_110466_() { return TRANSLUCENT; }

    @Override public String toString() { return texture == null ? name : name + "[" + texture + "]"; }
}
