/*
 * Collects addon callbacks that attach layers to player renderers, then runs every callback on
 * each skin renderer when registerAll receives the AddLayers event. Both methods synchronize on
 * the class, and registerAll sets locked before anything else, so a register call after it throws
 * rather than going unapplied.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * Client-only registry of addon player-layer factories.
 *
 * <p>Each registered factory is applied to every player skin renderer when
 * layers are added; registration closes after that.</p>
 */
public final class AddonSymbioteClientLayers {
    private static final List<Consumer<PlayerRenderer>> FACTORIES =
            new ArrayList<>();
    private static boolean locked;

    private AddonSymbioteClientLayers() {}

    public static synchronized void register(
            Consumer<PlayerRenderer> attachLayer) {
        Objects.requireNonNull(attachLayer, "attachLayer");
        if (locked) {
            throw new IllegalStateException(
                    "Addon player layer registration already completed");
        }
        FACTORIES.add(attachLayer);
    }

    public static synchronized void registerAll(
            EntityRenderersEvent.AddLayers event) {
        // The lock is set before the loop, so it holds even if a factory throws.
        locked = true;
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            // A skin with no renderer is skipped, and for each skin the factories run in
            // registration order.
            if (renderer == null) continue;
            for (Consumer<PlayerRenderer> attach : FACTORIES) {
                attach.accept(renderer);
            }
        }
    }
}
