/*
 * Drives the mod's status effects by applying each one through the mod's own entry points (event
 * helpers, persistent data keys, a command), then advancing Game ticks and checking health,
 * effects and profile state. The first test runs its parts one after another on one shared player,
 * calling clearEffects between them so damage, effects or hurt invulnerability from one part
 * cannot mask the next; the @AfterEach hook does the same and removes nearby masses. The
 * camouflage test bonds different variants in turn and checks that each effect is dropped once its
 * condition fails.
 */
package com.obdenix.symbiotesunleashed.symbiote.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.symbiotesunleashed.DecayingToxinEvents;
import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.IvyVirusEvents;
import com.obdenix.symbiotesunleashed.PraetyrEvents;
import com.obdenix.symbiotesunleashed.VariantFormsTest;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.util.ArrayList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 13: the mod's effects, each applied the way the mod applies it and checked on the following ticks. */
class SymbioteEffectsTest {
    /**
     * Read when the test instance is built; JUnit builds one instance per test method by default.
     */
    private final ServerPlayer p = Game.player();

    @AfterEach
    void clear() {
        clearEffects();
        // Removes masses within 16 blocks that a part may have left near the player.
        Game.run("/symbiote mass clear 16");
    }

    private void clearEffects() {
        // Iterates over a copy, because removing effects changes the collection being read.
        for (MobEffectInstance e : new ArrayList<>(p.m_21220_())) p.m_21195_(e.m_19544_());
        // Health goes back to the m_21233_ value so the damage checks of the next part start from
        // a known value.
        p.m_21153_(p.m_21233_());
        p.f_19802_ = 0; // no hurt-invulnerability left from the previous part's damage
    }

    @Test
    void eachEffectActsOnTheTicksAfterItIsApplied() {
        // Bonds the player before the effects are applied.
        VariantFormsTest.bondAs("guardian");

        // Decaying toxin: stacks its duration, pulses damage that never kills, keeps nausea up.
        DecayingToxinEvents.apply(p, null);
        // Applied twice; the two applications together come to the 400 ticks checked next.
        DecayingToxinEvents.apply(p, null);
        assertEquals(400, p.m_21124_(ModEffects.DECAYING_TOXIN.get()).m_19557_());
        // Health 3 leaves room for a pulse but would reach zero if a pulse could kill, so the
        // lower bound of 1 checks the floor.
        p.m_21153_(3.0F);
        Game.tick(25);
        assertTrue(p.m_21223_() < 3.0F && p.m_21223_() >= 1.0F, "a pulse hurts but never below one health");
        assertTrue(p.m_21023_(MobEffects.f_19604_));
        clearEffects();

        // Ivy virus: slowness follows the virus timer and two damage land each second.
        IvyVirusEvents.applyStacking(p, null, 60);
        // Two 60-tick applications add up to 120.
        IvyVirusEvents.applyStacking(p, null, 60);
        assertEquals(120, p.m_21124_(ModEffects.IVY_VIRUS.get()).m_19557_());
        // Slowness is removed by hand so the check after 20 ticks shows that the virus reapplies
        // it.
        p.m_21195_(MobEffects.f_19597_);
        float before = p.m_21223_();
        Game.tick(20);
        assertTrue(p.m_21023_(MobEffects.f_19597_), "slowness is put back while the virus lasts");
        assertTrue(p.m_21223_() < before, "the virus hurts once a second");
        clearEffects();

        // Destabilized: ToxinInstability lifts the effect and its tier once the window closes.
        long now = p.m_284548_().m_46467_();
        // Tier 2 with the end three ticks ahead: after one tick the window is still open, after
        // five more it has closed.
        p.getPersistentData().m_128405_("su_toxin_instability_tier", 2);
        p.getPersistentData().m_128356_("su_toxin_instability_end", now + 3L);
        p.m_7292_(new MobEffectInstance(ModEffects.DESTABILIZED.get(), 200, 1));
        Game.tick(1);
        assertTrue(p.m_21023_(ModEffects.DESTABILIZED.get()));
        Game.tick(5);
        assertFalse(p.m_21023_(ModEffects.DESTABILIZED.get()), "expired instability removes the effect");
        // The tier key reads 0 once it is removed or reset.
        assertEquals(0, p.getPersistentData().m_128451_("su_toxin_instability_tier"));

        // Rejection: a score under 30 rejects, then the symbiote tears free once the deadline passes.
        SymbioteProfile profile = VariantFormsTest.bondAs("guardian");
        // 20 is under the threshold of 30, so setting it applies rejection straight away.
        Game.run("/symbiote compatibility set Host 20");
        assertTrue(p.m_21023_(ModEffects.SYMBIOTE_REJECTION.get()));
        Game.tick(20);
        assertTrue(p.m_21023_(MobEffects.f_19612_), "a weak bond keeps the host hungry");
        assertTrue(profile.compatibilityRejectUntil > p.m_284548_().m_46467_());
        // Pulls the deadline to one tick ahead instead of waiting it out; the next two ticks pass
        // it.
        profile.compatibilityRejectUntil = p.m_284548_().m_46467_() + 1L;
        Game.tick(2);
        // getOrLoad reads the profile from the tracker again rather than using the held one.
        assertFalse(SymbioteTracker.get(p.m_284548_()).getOrLoad(p).stage.isBonded(), "the rejecting symbiote leaves");
        assertFalse(p.m_21023_(ModEffects.SYMBIOTE_REJECTION.get()));
    }

    @Test
    void camouflagesHoldOnlyWhileTheirConditionsHold() {
        SymbioteProfile praetyr = VariantFormsTest.bondAs("praetyr");
        // Starting stamina for the toggle, checked again after 20 ticks of renewal.
        praetyr.stamina = 40;
        PraetyrEvents.toggleCamouflage(p);
        Game.tick(20);
        assertTrue(p.m_21023_(ModEffects.PRAETYR_CAMOUFLAGE.get()), "Praetyr camouflage is renewed while stamina lasts");
        // The check on MobEffects.f_19609_ shows that the camouflage applies a second effect as
        // well.
        assertTrue(p.m_21023_(MobEffects.f_19609_));
        for (int i = 0; i < 2; i++) { // twice, so a stamina regeneration tick cannot land on both
            praetyr.stamina = 0;
            Game.tick(1);
        }
        assertFalse(p.m_21023_(ModEffects.PRAETYR_CAMOUFLAGE.get()), "exhaustion ends it");

        VariantFormsTest.bondAs("vharaxis");
        // Applied directly to a test player that is not crouching.
        p.m_7292_(new MobEffectInstance(ModEffects.VHARAXIS_CAMOUFLAGE.get(), 200, 2));
        Game.tick(1);
        assertFalse(p.m_21023_(ModEffects.VHARAXIS_CAMOUFLAGE.get()), "Vharaxis camouflage breaks when the host is not crouching");
    }
}
