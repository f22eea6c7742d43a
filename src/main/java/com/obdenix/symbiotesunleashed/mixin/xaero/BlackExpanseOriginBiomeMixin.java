/*
 * Post-processes the biome chosen by MultiNoiseBiomeSource.getNoiseBiome. Within 384 blocks of the
 * origin on the X/Z plane, it swaps an abyssal_depths result for black_expanse. Y plays no part,
 * so the whole column is affected. The replacement is searched among the holders this source's
 * m_207840_ returns. If none matches black_expanse, the abyssal result stands.
 */
package com.obdenix.symbiotesunleashed.mixin.xaero;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiNoiseBiomeSource.class)
public abstract class BlackExpanseOriginBiomeMixin {
    private static final ResourceKey<Biome> ABYSSAL = ResourceKey.m_135785_(
            Registries.f_256952_,
            new ResourceLocation("symbiotesunleashed", "abyssal_depths")
    );
    private static final ResourceKey<Biome> DRY_EXPANSE = ResourceKey.m_135785_(
            Registries.f_256952_,
            new ResourceLocation("symbiotesunleashed", "black_expanse")
    );
    /**
     * Kept squared so the distance test needs no square root; 384 * 384 = 147456.
     */
    private static final long NO_ABYSS_RADIUS_SQUARED = 384L * 384L;

    @Inject(method = "getNoiseBiome", at = @At("RETURN"), cancellable = true)
    private void symbiotesunleashed$keepOriginDry(int quartX, int quartY, int quartZ, Climate.Sampler sampler,
                                                  CallbackInfoReturnable<Holder<Biome>> cir) {
        // Quart coordinates times 4 give block coordinates, and the long math keeps x*x + z*z from
        // overflowing int. Example: quartX 50 and quartZ 70 give 200 and 280, and 40000 + 78400 =
        // 118400 is within 147456.
        long x = quartX * 4L;
        long z = quartZ * 4L;
        // The test is strictly greater, so a point exactly 384 blocks out still counts as inside.
        if (x * x + z * z > NO_ABYSS_RADIUS_SQUARED) {
            return;
        }

        Holder<Biome> selected = cir.getReturnValue();
        // A null or non-abyssal selection is left exactly as vanilla chose it.
        if (selected == null || !selected.m_203565_(ABYSSAL)) {
            return;
        }

        // The cast through Object is needed because the mixin class is not a MultiNoiseBiomeSource
        // at compile time. The first matching holder wins.
        for (Holder<Biome> possible : ((MultiNoiseBiomeSource) (Object) this).m_207840_()) {
            if (possible.m_203565_(DRY_EXPANSE)) {
                cir.setReturnValue(possible);
                return;
            }
        }
    }
}
