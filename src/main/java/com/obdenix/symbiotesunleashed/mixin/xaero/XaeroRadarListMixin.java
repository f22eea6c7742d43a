/*
 * Stops the radar list from taking in other players while the hide flag is on. It does this by
 * cancelling add at its head with a false return. Non-player entities and the local player still
 * go through the normal add.
 */
package com.obdenix.symbiotesunleashed.mixin.xaero;

import com.obdenix.symbiotesunleashed.compat.xaero.XaeroCompatibilityClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "xaero.hud.minimap.radar.state.RadarList", remap = false)
public abstract class XaeroRadarListMixin {

    @Inject(method = "add", at = @At("HEAD"), cancellable = true, remap = false)
    private void symbiotesunleashed$hideRemotePlayer(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Any call with hiding off or a non-player entity returns here, leaving add to run
        // untouched.
        if (!XaeroCompatibilityClientState.hideOtherPlayers() || !(entity instanceof Player player)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Refuse to add any player other than the local one to the radar
        if (mc.f_91074_ != null && !player.m_20148_().equals(mc.f_91074_.m_20148_())) {
            // Setting the return value cancels add, so the entity never reaches the list and the
            // caller sees false.
            cir.setReturnValue(false);
        }
    }
}
