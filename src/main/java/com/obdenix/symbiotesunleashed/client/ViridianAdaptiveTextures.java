/*
 * Picks the armor, tendril and first-person textures from the adaptation type and progress
 * reported by VaelthornAdaptationClientCache. When no environment is known, or there is no
 * progress, it falls back to the fixed Viridian textures.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class ViridianAdaptiveTextures {
    private static final ResourceLocation BASE_ARMOR = id("textures/entity/viridian_symbiote.png");
    private static final ResourceLocation BASE_TENDRIL = id("textures/entity/tendril_fx_viridian.png");
    private static final ResourceLocation BASE_FP = id("textures/entity/living_armor_viridian.png");
    private static final ResourceLocation BASE_FP_EMISSIVE = id("textures/entity/living_armor_viridian_emissive.png");

    private ViridianAdaptiveTextures() {}

    public static ResourceLocation livingArmor(UUID playerId) {
        return select(playerId, "viridian_adapted", BASE_ARMOR);
    }

    public static ResourceLocation tendril(UUID playerId) {
        return select(playerId, "tendril_fx_viridian_adapted", BASE_TENDRIL);
    }

    public static ResourceLocation firstPerson(UUID playerId, boolean emissive) {
        return select(playerId,
                emissive ? "living_armor_viridian_adapted_emissive" : "living_armor_viridian_adapted",
                emissive ? BASE_FP_EMISSIVE : BASE_FP);
    }

    private static ResourceLocation select(UUID playerId, String folder, ResourceLocation fallback) {
        int type = VaelthornAdaptationClientCache.bioType(playerId);
        int progress = VaelthornAdaptationClientCache.bioProgress(playerId);
        String environment = environmentName(type);
        // Types outside 1 to 8 map to null, so they keep the fallback, as does any progress of 0
        // or less.
        if (environment == null || progress <= 0) return fallback;
        // Progress is rounded up to a multiple of 25 and clamped to 25..100: 1 gives 25, 30 gives
        // 50, and 130 gives 150 and then 100. %03d pads the number, as in stage_050.png.
        int stage = Mth.m_14045_(((progress + 24) / 25) * 25, 25, 100);
        return id(String.format("textures/entity/%s/%s/stage_%03d.png", folder, environment, stage));
    }

    private static String environmentName(int type) {
        return switch (type) {
            case 1 -> "thermal";
            case 2 -> "frost";
            case 3 -> "aquatic";
            case 4 -> "arid";
            case 5 -> "end";
            case 6 -> "cave";
            case 7 -> "sculk";
            case 8 -> "darkness";
            default -> null;
        };
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("symbiotesunleashed", path);
    }
}
