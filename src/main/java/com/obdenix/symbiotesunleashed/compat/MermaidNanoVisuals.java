package com.obdenix.symbiotesunleashed.compat;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * Bridges the Mermaids Unleashed tail state into Symbiote Unleashed's
 * nano-armor leg visibility.
 *
 * <p>The optional bridge is reflective so the mermaid addon is not required.
 * Players without a mermaid form keep fully visible legs.
 */
public final class MermaidNanoVisuals {

    private MermaidNanoVisuals() {}

    /**
     * Returns a 0-100 leg visibility stage. The value is the inverse of the
     * mermaid-tail progress. A missing or incompatible addon yields 100.
     */
    public static int legVisibilityStage(AbstractClientPlayer player) {
        // Players who are not mermaids, and an absent addon, both get full leg visibility.
        if (player == null || !ModList.get().isLoaded("mermaidsunleashed")) return 100;
        try {
            Class<?> power = Class.forName("com.obdenix.mermaidsunleashed.MermaidPower");
            boolean mermaid = (Boolean) power.getMethod("hasPower", Player.class).invoke(null, player);
            if (!mermaid) return 100;

            Class<?> stateType = Class.forName("com.obdenix.mermaidsunleashed.client.MermaidTailState");
            Object state = stateType.getMethod("update", Player.class)
                    .invoke(null, player);
            // Reads the public float field "progress" from the returned state.
            float tailProgress = stateType.getDeclaredClasses().length > 0
                    ? state.getClass().getField("progress").getFloat(state)
                    : 0.0F;
            // Progress 0 gives 100, 0.25 gives 75 and 1 gives 0. Clamping keeps a progress outside
            // 0..1 within 0..100.
            return Math.max(0, Math.min(100, Math.round((1.0F - tailProgress) * 100.0F)));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // An incompatible optional addon leaves the legs fully visible.
            return 100;
        }
    }
}
