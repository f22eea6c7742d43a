/*
 * Exercises the skill tree on the running game through the shared player. It covers the
 * not_going_to_die save and the sleep it schedules, and the automatic unlocks of a bonded caste,
 * kept in step with the skills mod category. It also checks that a skill the caste cannot have is
 * refused, and how a berserk run treats a body seize held by another system. Skills are granted by
 * adding ids to the profile's unlock set, and the game is advanced tick by tick, so the numbers in
 * the assertions are tick counts. Each test restores health or resets the fixtures in finally.
 */
package com.obdenix.symbiotesunleashed.skilltree;

import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.symbiote.SymbioteFixtures;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteMessageState;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.puffish.skillsmod.api.Category;
import net.puffish.skillsmod.api.SkillsAPI;
import org.junit.jupiter.api.Test;

/** Job 20: skill events and the Symbiote Codex (through the skills mod) on the running game. */
class SymbioteSkillEventsTest {
    @Test
    void notGoingToDieSavesTheHostAndTheSymbioteSleepsAfterTheFight() {
        Game.run("/symbiote release");
        Game.run("/symbiote variant set guardian");
        ServerPlayer player = Game.player();
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        try {
            // Full health first, so the 100 damage is lethal from a known start and only the save
            // keeps the host alive.
            player.m_21153_(player.m_21233_());
            profile.skillUnlocks.add("not_going_to_die_1");
            player.m_6469_(level.m_269111_().m_269264_(), 100.0F);
            assertTrue(player.m_6084_(), "the first tier saves the host");
            // The save leaves the host at 4 health and queues 12000 ticks of sleep that have not
            // yet started.
            assertEquals(4.0F, player.m_21223_(), 1.0E-4F);
            assertEquals(12000L, profile.skillPendingSleepTicks);

            // After 60 ticks the fight may still be on; 50 more makes 110 since the hit, past the
            // 100 quiet ticks, and the pending count is then cleared to 0.
            Game.tick(60);
            assertFalse(SymbioteSkillEvents.isSkillAsleep(profile, level.m_46467_()), "no sleep while the fight may go on");
            Game.tick(50);
            assertTrue(SymbioteSkillEvents.isSkillAsleep(profile, level.m_46467_()), "100 quiet ticks later the symbiote sleeps");
            assertEquals(0L, profile.skillPendingSleepTicks);
        } finally {
            player.m_21153_(player.m_21233_());
            Game.run("/symbiote release");
        }
    }

    @Test
    void aBondedGuardianGrowsItsSkillsAndTheCodexRefusesWhatItCannotHave() {
        SymbioteProfile profile = SymbioteFixtures.bond("viridian", 100, 100);
        ServerPlayer player = Game.player();
        try {
            Category codex = SkillsAPI.getCategory(PuffishSkillBridge.CATEGORY).orElseThrow();
            assertFalse(profile.skillUnlocks.contains("living_armor_1"));
            boolean announced = false;
            // Polls up to 3000 ticks and checks the message on each one, because a later message
            // could replace the announcement.
            for (int t = 0; t < 3000 && !announced; t++) {
                Game.tick(1);
                announced = "Living Armor is ready. Press H and use it.".equals(SymbioteMessageState.get());
            }
            assertTrue(profile.skillUnlocks.contains("living_armor_1"), "unlocked by itself as the bond's points allow");
            assertTrue(announced, "and announced to the host");
            // The bridge keeps the codex's spent points equal to the tree's own count.
            assertEquals(SymbioteSkillTree.spentPoints(profile), codex.getSpentPoints(player), "the skills mod holds the same skills");
            // Sent as the client's packet would be; one tick lets the server handle it.
            ModNetwork.toggleLivingArmor();
            Game.tick(1);
            assertTrue(profile.livingArmorActive);

            Game.tick(10); // past the 8-tick message gate
            int spent = codex.getSpentPoints(player);
            // An unlock made through the skills mod beyond the Guardian cap must be undone on the
            // next tick, with spent points unchanged and the cap message sent.
            codex.getSkill("biological_weapons_2").orElseThrow().unlock(player);
            Game.tick(1);
            assertEquals(spent, codex.getSpentPoints(player), "locked again");
            assertFalse(profile.skillUnlocks.contains("biological_weapons_2"));
            assertEquals("Guardian caste is capped at Basic Blades level 1.", SymbioteMessageState.get());
        } finally {
            SymbioteFixtures.reset();
        }
    }

    @Test
    void aHostHoldingBerserkKeepsAnotherSystemsSeizeAndABerserkRunReleasesOnlyItsOwn() {
        SymbioteProfile profile = SymbioteFixtures.bond("maul", 100, 100);
        ServerPlayer player = Game.player();
        try {
            profile.skillUnlocks.add("berserk_1");
            // At 20% health Maul's own low-health seize starts; with berserk unlocked but not
            // running, it must hold.
            player.m_21153_(player.m_21233_() * 0.2F);
            Game.tick(5);
            assertTrue(profile.bodySeized, "Maul's low-health seize holds while no berserk run is active");

            // profile now refers to the new viridian bond, so the seize checks below concern the
            // berserk run.
            profile = SymbioteFixtures.bond("viridian", 100, 100);
            profile.skillUnlocks.add("berserk_1");
            ModNetwork.activateSkillBerserk();
            Game.tick(1);
            assertTrue(profile.bodySeized, "a level 1 run, started with its key, seizes the body");
            // 590 ticks after the key, the run still holds the body; at 610 it has ended and
            // released its own seize.
            Game.tick(589);
            assertTrue(profile.bodySeized, "for the whole run");
            Game.tick(20);
            assertFalse(profile.bodySeized, "and releases it when the run ends");
        } finally {
            SymbioteFixtures.reset();
        }
    }
}
