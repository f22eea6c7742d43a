/*
 * Checks that full hiding removes the symbiote's own max-health modifiers but keeps others, and
 * that a deployed tendril mantle adds damage to the host's attacks while a furled one does not.
 * Both tests bond as guardian first and undo hiding, the extra modifier or the mantle in finally
 * blocks, so the shared player goes on to later tests unchanged.
 */
package com.obdenix.symbiotesunleashed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import org.junit.jupiter.api.Test;

/** Job 23: full hiding suppresses the symbiote's powers; a deployed mantle joins the host's attacks. */
class SymbioteHidingAndMantleTest {
    /**
     * The host that all assertions read; its modifier and profile flags are restored in the
     * finally blocks.
     */
    private final ServerPlayer p = Game.player();

    @Test
    void fullHidingStripsOnlySymbioteModifiersUntilItEnds() {
        SymbioteProfile profile = VariantFormsTest.bondAs("guardian");
        Game.tick(21); // one codex sync (every 20 ticks): the skills the bond affords are in
        float bonded = p.m_21233_();
        UUID own = UUID.randomUUID();
        // A +2 ADDITION modifier that is not the symbiote's, under a random UUID; hiding is
        // expected to keep it, so hidden max health is 20 base plus 2, which is 22.
        p.m_21051_(Attributes.f_22276_).m_22118_(new AttributeModifier(own, "Test heart", 2.0D, AttributeModifier.Operation.ADDITION));
        try {
            ModNetwork.toggleFullHiding();
            assertTrue(profile.fullHiding);
            Game.tick(2);
            assertEquals(22.0F, p.m_21233_(), 1.0E-4F, "hiding leaves the base 20 plus modifiers that are not the symbiote's");
            // Lowering the maximum must not leave current health above it.
            assertTrue(p.m_21223_() <= p.m_21233_());
            ModNetwork.toggleFullHiding();
            assertFalse(profile.fullHiding);
            // Forty ticks let the bonded maximum come back; with the test modifier still applied
            // that is bonded + 2.
            Game.tick(40);
            assertEquals(bonded + 2.0F, p.m_21233_(), 1.0E-4F, "the powers come back when hiding ends");
        } finally {
            p.m_21051_(Attributes.f_22276_).m_22120_(own);
            if (profile.fullHiding) ModNetwork.toggleFullHiding();
        }
    }

    @Test
    void deployedMantleAddsPassiveDamageToAnAttack() {
        ServerLevel level = p.m_284548_();
        SymbioteProfile profile = VariantFormsTest.bondAs("guardian");
        Sheep sheep = EntityType.f_20520_.m_20615_(level);
        sheep.m_6034_(p.m_20185_() + 2.0D, p.m_20186_(), p.m_20189_());
        level.m_7967_(sheep);
        try {
            float full = sheep.m_21223_();
            // The attack is posted only as an event, with no normal damage dealt, so any health
            // the sheep loses can only come from the mantle, and a furled mantle causes none.
            MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(p, sheep));
            assertEquals(full, sheep.m_21223_(), "a furled mantle stays out of the fight");

            // The mantle is unfurled in the profile and persisted, then 40 ticks give it time to
            // deploy before the second attack.
            profile.mantleFurled = false;
            SymbioteTracker.get(level).persist(p);
            Game.tick(40);
            assertTrue(TendrilMantle.isDeployed(level, p.m_20148_()));
            sheep.f_19802_ = 0;
            MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(p, sheep));
            assertTrue(sheep.m_21223_() < full, "the deployed mantle strikes the target too");
        } finally {
            sheep.m_146870_();
            profile.mantleFurled = true;
            // dismiss takes down the deployed mantle so later tests start without one.
            TendrilMantle.dismiss(p, level);
        }
    }
}
