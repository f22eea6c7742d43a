/*
 * Registers seven sound events under the "symbiotesunleashed" namespace through one deferred
 * register, each exposed as a handle that other code reads with get(). Every sound's registry name
 * doubles as the path of its resource id, so a new sound needs only one more register call.
 */
package com.obdenix.symbiotesunleashed.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class SymbioteSounds {
    /**
     * SOUND_EVENTS must stay declared above the sound fields: static initializers run in source
     * order, and register() would meet a null register otherwise.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "symbiotesunleashed");

    public static final RegistryObject<SoundEvent> SYMBIOTE_HUNGRY = register("symbiote_hungry");
    public static final RegistryObject<SoundEvent> SYMBIOTE_DISTRESS = register("symbiote_distress");
    public static final RegistryObject<SoundEvent> LIVING_ARMOR_ON = register("living_armor_on");
    public static final RegistryObject<SoundEvent> BOND_COMPLETE = register("bond_complete");
    public static final RegistryObject<SoundEvent> TENDRIL_TOGGLE = register("tendril_toggle");
    public static final RegistryObject<SoundEvent> SYMBIOTE_JUMP = register("symbiote_jump");
    public static final RegistryObject<SoundEvent> SYMBIOTE_EAT_KILL = register("symbiote_eat_kill");

    private SymbioteSounds() {
    }

    private static RegistryObject<SoundEvent> register(String name) {
        ResourceLocation id = new ResourceLocation("symbiotesunleashed", name);
        // The id is built now, but the supplier runs only when the registry fills, and it builds
        // the sound event from that id.
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(id));
    }
}
