/*
 * Does the same trimming for the world map's player-tracker collector: once update returns and the
 * hide flag is on, every entry whose UUID key differs from the local player's is dropped. Other
 * players are then absent from the world map, not just from the minimap.
 */
package com.obdenix.symbiotesunleashed.mixin.xaero;

import com.obdenix.symbiotesunleashed.compat.xaero.XaeroCompatibilityClientState;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "xaero.map.radar.tracker.PlayerTrackerMapElementCollector", remap = false)
public abstract class XaeroWorldMapPlayerCollectorMixin {

    @Shadow(remap = false)
    private Map<UUID, Object> elements;

    /**
     * Runs at RETURN, after update has rebuilt elements, so the trimmed map is what the world map
     * renders.
     */
    @Inject(method = "update", at = @At("RETURN"), remap = false)
    private void symbiotesunleashed$hideRemoteTrackedPlayers(net.minecraft.client.Minecraft minecraft, CallbackInfo ci) {
        // The null checks cover a missing shadowed map and minecraft.f_91074_ being unset, as
        // before a world is joined.
        if (!XaeroCompatibilityClientState.hideOtherPlayers() || this.elements == null || minecraft.f_91074_ == null) {
            return;
        }
        // Keep only the local player's tracked entry
        UUID local = minecraft.f_91074_.m_20148_();
        this.elements.entrySet().removeIf(entry -> !entry.getKey().equals(local));
    }
}
