/*
 * Rewrites the 0.08 gravity constant in LivingEntity.travel at the point of use. Every entity
 * passes through this hook. Only a Player whose dimension location equals
 * symbiotesunleashed:symbiote_void, and who fails all eight exclusion checks, gets the scaled
 * value. require = 1 makes mixin application fail at load if that constant is not matched.
 */
package com.obdenix.symbiotesunleashed.mixin.xaero;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Halves gravity for players inside Symbiote Void, unless they are spectating,
 * flying, riding, gliding, without gravity, in water or lava, or climbing.
 */
@Mixin(LivingEntity.class)
public abstract class BlackExpansePlayerGravityMixin {
    private static final ResourceLocation SYMBIOTE_VOID = new ResourceLocation("symbiotesunleashed", "symbiote_void");
    private static final double GRAVITY_FACTOR = 0.5D;

    @ModifyConstant(
            method = "travel(Lnet/minecraft/world/phys/Vec3;)V",
            constant = @Constant(doubleValue = 0.08D),
            require = 1
    )
    private double symbiotesunleashed$blackExpansePlayerGravity(double vanillaGravity) {
        // Assigned to Object first so the instanceof test on this compiles, since the mixin class
        // itself is unrelated to Player.
        Object self = this;
        if (!(self instanceof Player player)) {
            return vanillaGravity;
        }

        // Compares the full dimension location, so any other namespace or path keeps normal
        // gravity.
        if (!player.m_9236_().m_46472_().m_135782_().equals(SYMBIOTE_VOID)) {
            return vanillaGravity;
        }

        if (player.m_5833_()
                || player.m_150110_().f_35935_
                || player.m_20159_()
                || player.m_21255_()
                || player.m_20068_()
                || player.m_20072_()
                || player.m_20077_()
                || player.m_6147_()) {
            return vanillaGravity;
        }

        // With GRAVITY_FACTOR 0.5, the constant 0.08 becomes 0.04.
        return vanillaGravity * GRAVITY_FACTOR;
    }
}
