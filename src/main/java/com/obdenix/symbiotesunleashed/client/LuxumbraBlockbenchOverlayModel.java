/*
 * Blockbench overlay of the Luxumbra transformation (models/entity/luxumbra_overlay.bbmodel), loaded
 * through the shared BlockbenchModels loader. The fallback living-armor layer asks whether it is
 * available and stays out of Luxumbra's way only when it is.
 */
package com.obdenix.symbiotesunleashed.client;

import net.minecraft.resources.ResourceLocation;

public final class LuxumbraBlockbenchOverlayModel {
    private static final ResourceLocation MODEL = BlockbenchModels.model("luxumbra_overlay");

    private LuxumbraBlockbenchOverlayModel() {
    }

    public static boolean isAvailable() {
        return !BlockbenchModels.get(MODEL).isEmpty();
    }
}
