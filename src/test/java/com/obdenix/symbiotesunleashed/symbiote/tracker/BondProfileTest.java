/*
 * Checks the bond profile kept on the player. The bond commands write it into persistent data
 * under SymbioteTracker.PLAYER_NBT, it reloads once the tracker's cached entry is invalidated, and
 * its values reach SymbioteClientState. Further tests trace the stage thresholds, the
 * compatibility caps and per-symbiote scores, the daily cap on bond gains, and rejection ending
 * the bond when its deadline passes. Bond is stored in units where 50% is 300 and 100% is 600.
 */
package com.obdenix.symbiotesunleashed.symbiote.tracker;

import static com.obdenix.symbiotesunleashed.symbiote.SymbioteFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 7: the bond profile kept in player data, its stages, compatibility caps and rejection, and its sync to the client. */
class BondProfileTest {
    @AfterEach
    void cleanUp() {
        reset();
    }

    @Test
    void bondCommandsStoreTheProfileInPlayerDataAndSyncItToTheClient() {
        // A 50% bond is saved as 300, six units per percent, and falls in the COOPERATIVE stage.
        bond("royal", 90, 50);
        CompoundTag saved = player().getPersistentData().m_128469_(SymbioteTracker.PLAYER_NBT);
        assertEquals(300, saved.m_128451_("bond"));
        assertEquals(90, saved.m_128451_("compatibility"));
        assertEquals("COOPERATIVE", saved.m_128461_("stage"));
        assertEquals("royal", saved.m_128461_("variantId"));

        SymbioteProfile profile = profile();
        // Dropping the cached profile makes the next profile() call rebuild it from saved data: a
        // new object with the same identity and values.
        SymbioteTracker.get(level()).invalidate(player().m_20148_());
        SymbioteProfile reloaded = profile();
        assertNotSame(profile, reloaded);
        assertEquals(profile.symbioteId, reloaded.symbioteId);
        assertEquals(BondStage.COOPERATIVE, reloaded.stage);
        assertEquals(SymbioteStrain.ROYAL, reloaded.strain);

        assertEquals(300, SymbioteClientState.getBond());
        assertEquals(90, SymbioteClientState.getCompatibility());
        assertEquals(BondStage.COOPERATIVE, SymbioteClientState.getStage());
        assertEquals(SymbioteStrain.ROYAL, SymbioteClientState.getStrain());
        assertEquals("royal", SymbioteClientState.getVariantId());
        assertEquals(reloaded.staminaMax(), SymbioteClientState.getStaminaMax());
        assertEquals(reloaded.trust, SymbioteClientState.getTrust());
        assertEquals(reloaded.hunger, SymbioteClientState.getHunger());
    }

    @Test
    void stagesFollowTheBondThresholds() {
        bond("predator", 90, 16);
        assertEquals(BondStage.ATTACHED, profile().stage);
        // Pairs of bond percent and expected stage. 17, 42 and 67 each start the next stage, 41
        // and 66 are the last percent of the stage before, and 0 returns to ATTACHED.
        String[][] steps = {{"17", "INTEGRATED"}, {"41", "INTEGRATED"}, {"42", "COOPERATIVE"}, {"66", "COOPERATIVE"}, {"67", "DOMINANT"}, {"0", "ATTACHED"}};
        for (String[] step : steps) {
            Game.run("/symbiote bond set " + step[0] + " Host");
            assertEquals(step[1], profile().stage.name(), "bond " + step[0] + "%");
            assertEquals(step[1], SymbioteClientState.getStage().name());
        }
    }

    @Test
    void compatibilityCapsTheBond() {
        SymbioteProfile profile = bond("predator", 50, 80);
        // Compatibility 50 falls in the 30-59 band, so the requested 80% bond is held to 10%.
        assertEquals(BondScale.fromPercent(10), profile.bond, "30-59% caps at 10%");
        Game.run("/symbiote compatibility set Host 70");
        Game.run("/symbiote bond set 80 Host");
        assertEquals(BondScale.fromPercent(50), profile.bond, "60-79% caps at 50%");
        Game.run("/symbiote compatibility set Host 80");
        Game.run("/symbiote bond set 80 Host");
        assertEquals(BondScale.fromPercent(80), profile.bond, "80%+ is uncapped");
        Game.run("/symbiote compatibility set Host 20");
        // Compared as a raw stored value, unlike the fromPercent checks above.
        assertEquals(25, profile.bond, "under 30% the bond drops to the new-bond base");
        assertEquals(20, SymbioteCompatibility.getOrRoll(player(), profile.symbioteId), "the score is kept per symbiote");

        // Bonding a new strain switches symbiote, and Vaelthorn's compatibility comes out at 65
        // although 90 was requested.
        assertEquals(65, bond("vaelthorn", 90, 50).compatibility, "Vaelthorn is held to 65%");
        // The agent variant refuses the override and keeps compatibility 100 with a full 600 bond.
        Game.run("/symbiote variant set agent");
        assertTrue(Game.run("/symbiote compatibility set Host 40").contains("cannot be overridden"));
        assertEquals(100, profile().compatibility);
        assertEquals(600, profile().bond);
    }

    @Test
    void dailyBondGainsAreCappedAndLossesAreNot() {
        SymbioteProfile profile = bond("predator", 90, 10);
        // A 10% bond is 60 stored units; the +100 gain is cut to the daily cap, and the next +5
        // finds none of the budget left.
        SymbioteTracker.adjustBond(level(), player(), 100, "test");
        assertEquals(60 + BondProgression.NORMAL_DAILY_CAP, profile.bond);
        SymbioteTracker.adjustBond(level(), player(), 5, "test");
        assertEquals(60 + BondProgression.NORMAL_DAILY_CAP, profile.bond, "nothing left today");
        // The loss goes through even with the day's budget spent, and the client mirror follows
        // the new value.
        SymbioteTracker.adjustBond(level(), player(), -50, "test");
        assertEquals(29 , profile.bond);
        assertEquals(29, SymbioteClientState.getBond());

        // Moving bondBudgetDay back one day makes the next gain count against a fresh budget, so
        // +7 takes 29 to 36.
        profile.bondBudgetDay--;
        SymbioteTracker.adjustBond(level(), player(), 7, "test");
        assertEquals(36, profile.bond, "a new day's budget");
    }

    @Test
    void lowCompatibilityRejectsTheHostWhenItsDeadlinePasses() {
        SymbioteProfile profile = bond("predator", 90, 50);
        Game.run("/symbiote compatibility set Host 20");
        assertTrue(player().m_21023_(ModEffects.SYMBIOTE_REJECTION.get()));
        // Dropping compatibility to 20 sets the rejection deadline REJECTION_TICKS after the
        // current game time.
        long now = level().m_46467_();
        assertEquals(now + SymbioteCompatibility.REJECTION_TICKS, profile.compatibilityRejectUntil);

        // Pulling the deadline to 5 ticks ahead lets 10 ticks pass it without waiting the full
        // rejection time.
        profile.compatibilityRejectUntil = now + 5;
        Game.tick(10);
        SymbioteProfile after = profile();
        assertFalse(after.stage.isBonded(), "torn free");
        assertFalse(player().m_21023_(ModEffects.SYMBIOTE_REJECTION.get()));
        assertEquals(BondStage.DORMANT, SymbioteClientState.getStage());
        // The torn-free symbiote should drop as a mass entity flagged as previously bonded,
        // carrying the same symbiote id.
        SymbioteMassEntity mass = massesNearby().stream().filter(SymbioteMassEntity::wasPreviouslyBonded).findFirst().orElseThrow();
        assertEquals(profile.symbioteId, mass.getSymbioteIdentity());
    }
}
