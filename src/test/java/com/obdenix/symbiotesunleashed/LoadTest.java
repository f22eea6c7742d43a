package com.obdenix.symbiotesunleashed;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Job 1: the constructor's wiring fills the registries and locks the addon registries on load complete. */
class LoadTest {
    @Test
    void loadingFillsRegistriesAndJoinsThePlayer() {
        Game.game();
        assertNotNull(ModEntities.TENDRIL_FX.get());
        assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation("symbiotesunleashed", "tendril_fx")));
        assertTrue(Game.run("/symbiote status").contains("Symbiote"));
    }
}
