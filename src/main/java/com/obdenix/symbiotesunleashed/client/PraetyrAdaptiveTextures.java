/*
 * Chooses the Praetyr armor or tendril texture for a player from adaptation data in
 * VaelthornAdaptationClientCache. A change between two known environments that has not reached
 * progress 100 uses a transition folder named previous_to_current. Otherwise, a known environment
 * with positive progress uses its adapted stage texture, and anything else falls back to the base
 * texture. Both public methods share select and differ only in folder roots.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class PraetyrAdaptiveTextures {
    private static final ResourceLocation BASE_ARMOR = id("textures/entity/praetyr_symbiote.png");

    private static final ResourceLocation BASE_TENDRIL = id("textures/entity/tendril_fx_praetyr.png");


    private PraetyrAdaptiveTextures() {
    }

    public static ResourceLocation livingArmor(UUID playerId) {
        return select(playerId, false);
    }

    public static ResourceLocation tendril(UUID playerId) {
        return select(playerId, true);
    }

    private static ResourceLocation select(UUID playerId, boolean tendril) {
        int type = VaelthornAdaptationClientCache.bioType(playerId);
        int progress = VaelthornAdaptationClientCache.bioProgress(playerId);
        String environment = environmentName(type);
        int previous = VaelthornAdaptationClientCache.previousBioType(playerId);
        String previousEnvironment = environmentName(previous);
        // Requiring previous != type keeps a same-environment pair off the transition path, and an
        // unknown previous or current type skips it too.
        if (previousEnvironment != null && environment != null && previous != type && progress < 100) {
            // Progress is rounded up to the next 25% texture stage
            int transitionStage = Mth.m_14045_(((progress + 24) / 25) * 25, 25, 100);
            String root = tendril
                    ? "textures/entity/tendril_fx_praetyr_transitions/"
                    : "textures/entity/praetyr_transitions/";
            return id(root + previousEnvironment + "_to_" + environment + "/stage_"
                    + String.format("%03d", transitionStage) + ".png");
        }
        if (environment != null && progress > 0) {
            // Progress 1 gives (25/25)*25 = 25, progress 30 gives (54/25)*25 = 50, and progress
            // 100 gives (124/25)*25 = 100.
            int stage = Mth.m_14045_(((progress + 24) / 25) * 25, 25, 100);
            String path = tendril
                    ? String.format("textures/entity/tendril_fx_praetyr_adapted/%s/stage_%03d.png", environment, stage)
                    : String.format("textures/entity/praetyr_adapted/%s/stage_%03d.png", environment, stage);
            return id(path);
        }
        return tendril ? BASE_TENDRIL : BASE_ARMOR;
    }

    /**
     * Type codes 1 to 8 name environment folders; any other code yields null, and a null current
     * environment always leads to the base texture.
     */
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
