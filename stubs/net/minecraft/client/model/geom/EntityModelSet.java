// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.model.geom.EntityModelSet: only what the mod calls.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

/** Bakes model layers; every layer gets the humanoid/player part tree with the usual pivots (no cubes). */
public class EntityModelSet {
    public ModelPart m_171103_(ModelLayerLocation layer) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        part(parts, "head", 0, 0);
        part(parts, "hat", 0, 0);
        part(parts, "body", 0, 0);
        part(parts, "jacket", 0, 0);
        part(parts, "right_arm", -5, 2);
        part(parts, "right_sleeve", -5, 2);
        part(parts, "left_arm", 5, 2);
        part(parts, "left_sleeve", 5, 2);
        part(parts, "right_leg", -1.9F, 12);
        part(parts, "right_pants", -1.9F, 12);
        part(parts, "left_leg", 1.9F, 12);
        part(parts, "left_pants", 1.9F, 12);
        return new ModelPart(parts);
    }

    private static void part(Map<String, ModelPart> parts, String name, float x, float y) {
        ModelPart part = new ModelPart(Map.of());
        part.f_104200_ = x;
        part.f_104201_ = y;
        parts.put(name, part);
    }
}
