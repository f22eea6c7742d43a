/*
 * Declares the mod's mob effects on a DeferredRegister, so each one is built only when the
 * MOB_EFFECTS registry fires, and exposes RegistryObject handles that other code reads with get().
 * Four effects are plain MobEffect instances defined only by category and colour. The other three
 * come from their own effect classes.
 */
package com.obdenix.symbiotesunleashed.symbiote.registry;

import com.obdenix.symbiotesunleashed.symbiote.effect.DecayingToxinEffect;
import com.obdenix.symbiotesunleashed.symbiote.effect.DestabilizedEffect;
import com.obdenix.symbiotesunleashed.symbiote.effect.IvyVirusEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEffects {
    /**
     * Every entry below is keyed under this namespace, so symbiote_sickness becomes
     * symbiotesunleashed:symbiote_sickness.
     */
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "symbiotesunleashed");

    public static final RegistryObject<MobEffect> SYMBIOTE_SICKNESS = EFFECTS.register("symbiote_sickness",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0x16070A) {});

    public static final RegistryObject<MobEffect> SYMBIOTE_REJECTION = EFFECTS.register("symbiote_rejection",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0x8B1732) {});

    public static final RegistryObject<MobEffect> PRAETYR_CAMOUFLAGE = EFFECTS.register("praetyr_camouflage",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x163A2D) {});

    public static final RegistryObject<MobEffect> VHARAXIS_CAMOUFLAGE = EFFECTS.register("vharaxis_camouflage",
            () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x3A0717) {});

    public static final RegistryObject<MobEffect> DECAYING_TOXIN = EFFECTS.register("decaying_toxin", DecayingToxinEffect::new);
    public static final RegistryObject<MobEffect> DESTABILIZED = EFFECTS.register("destabilized", DestabilizedEffect::new);
    public static final RegistryObject<MobEffect> IVY_VIRUS = EFFECTS.register("ivy_virus", IvyVirusEffect::new);

    private ModEffects() {}
}
