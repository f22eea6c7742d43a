/*
 * Tests the /symbiote command tree by sending command strings through the shared Game harness.
 * Each test checks either the reply text Game.run returns or the integer result that the result
 * helper reads back, then inspects the tracker profile, nearby masses or world blocks the command
 * should have changed. The helpers look up the player and profile again on every call rather than
 * caching them, so assertions read state after the latest command. All tests share one player and
 * world, so each starts with a release or a mass clear and puts back what it changes in finally
 * blocks.
 */
package com.obdenix.symbiotesunleashed.symbiote.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.BiohazardWaterContent;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Job 3: the /symbiote tree built by PlayerCommandDispatcher, driven through its commands. */
class PlayerCommandDispatcherTest {
    private static ServerPlayer player() {
        return Game.player();
    }

    /**
     * Goes through the tracker of the player's level on every call, so assertions read the
     * tracker's current entry for the caller.
     */
    private static SymbioteProfile profile() {
        return SymbioteTracker.get(player().m_284548_()).peek(player().m_20148_());
    }

    /** Runs a command and returns its result (0 on failure or a parse error). */
    private static int result(String command) {
        // A one-element array lets the lambda store the result, since a local captured by a lambda
        // must be effectively final; it stays 0 if the lambda never assigns it.
        int[] out = new int[1];
        // The leading slash is stripped before dispatch, so callers can write commands exactly as
        // typed in chat.
        Game.capture(() -> out[0] = Game.game().command(command.substring(1)));
        return out[0];
    }

    private static List<SymbioteMassEntity> massesNearPlayer() {
        // The 32 here matches the radius the default mass clear reports, so an empty list after a
        // clear means nothing within reach of that clear is left.
        return player().m_284548_().m_6443_(SymbioteMassEntity.class, player().m_20191_().m_82400_(32), Entity::m_6084_);
    }

    @Test
    void unbondedCallerIsRefusedAndAwarenessModeToggles() {
        // Starts from an unbonded caller whatever an earlier test left, so the status line shows
        // the dormant stage.
        Game.run("/symbiote release");
        assertTrue(Game.run("/symbiote status").contains("| dormant |"));

        // Mode changes need no bond: hide sets HIDE and show goes back to NORMAL.
        Game.run("/symbiote hide");
        assertEquals(PlayerCommandDispatcher.CommandMode.HIDE, PlayerCommandDispatcher.getMode(player().m_20148_()));
        Game.run("/symbiote show");
        assertEquals(PlayerCommandDispatcher.CommandMode.NORMAL, PlayerCommandDispatcher.getMode(player().m_20148_()));
        // Hide again so the release below has a non-default mode to clear.
        Game.run("/symbiote hide");
        assertTrue(Game.run("/symbiote release").contains("released"));
        assertEquals(PlayerCommandDispatcher.CommandMode.NORMAL, PlayerCommandDispatcher.getMode(player().m_20148_()), "release clears the mode");

        // Everything that needs a bonded symbiote refuses, under both living_armor copies.
        assertTrue(Game.run("/symbiote living_armor on").contains("You need a bonded symbiote"));
        // The debug copy must refuse as well and must not set the test unlock flag as a side
        // effect.
        assertTrue(Game.run("/symbiote debug living_armor unlock").contains("You need a bonded symbiote"));
        assertFalse(LivingArmor.isTestUnlocked(player()));
        // Commands that name a target player word the missing bond in their own way, so each check
        // matches its own message.
        assertTrue(Game.run("/symbiote compatibility set Host 50").contains("does not have a bonded symbiote"));
        assertTrue(Game.run("/symbiote skill unlock all Host").contains("does not currently have a bonded symbiote"));
        assertTrue(Game.run("/symbiote adaptation test").contains("bonded Nature sub-class"));
        assertTrue(Game.run("/symbiote controlarms test").contains("requires an active, bonded"));
        // A refused command also yields 0 as its numeric result, not only a message.
        assertEquals(0, result("/symbiote controlarms test"));
        assertTrue(profile().skillUnlocks.isEmpty());

        // The parser enforces the argument ranges before any handler runs.
        assertEquals(0, result("/symbiote bond set 101 Host"));
        assertEquals(0, result("/symbiote compatibility set Host 0"));
        assertEquals(0, result("/symbiote mass clear 129"));
    }

    @Test
    void bondedCallerVariantCompatibilityBondArmorAndSkills() {
        // The finally block locks armor and releases, so later tests start unbonded with armor off
        // even if an assertion fails midway.
        try {
            Game.run("/symbiote release");
            // An unknown variant leaves the caller dormant, so the lookup fails before any bonding
            // happens.
            assertTrue(Game.run("/symbiote variant set nosuch").contains("Unknown symbiote variant 'nosuch'"));
            assertEquals("dormant", profile().stage.name().toLowerCase());

            // The name typed as Faesaral is stored as the lowercase id, and setting a variant also
            // bonds the caller.
            assertTrue(Game.run("/symbiote variant set Faesaral").contains("Set bonded symbiote to Anomalies | Faesaral."));
            assertEquals("faesaral", profile().variantId);
            assertTrue(profile().stage.isBonded());

            // Compatibility 70 caps the bond at 50%; 90 lifts the cap to 100%.
            assertTrue(Game.run("/symbiote compatibility set Host 70").contains("compatibility to 70% (bond cap 50%"));
            // The requested 100 comes back as 50 because the cap from the previous reply applies.
            assertTrue(Game.run("/symbiote bond set 100 Host").contains("bond to 50% (compatibility cap 50%"));
            Game.run("/symbiote compatibility set Host 90");
            assertTrue(Game.run("/symbiote bond set 100 Host").contains("bond to 100% (compatibility cap 100%"));
            // Status shows both values after the second bond set.
            assertTrue(Game.run("/symbiote status").contains("compatibility 90% | bond 100%"));

            // on both unlocks and activates; the two toggles then flip only the active flag while
            // the unlock stays.
            assertTrue(Game.run("/symbiote living_armor on").contains("unlocked | armor on"));
            assertTrue(profile().livingArmorActive);
            assertTrue(Game.run("/symbiote living_armor toggle").contains("unlocked | armor off"));
            assertTrue(Game.run("/symbiote living_armor toggle").contains("unlocked | armor on"));
            // lock clears the unlock and the active flag together, and the test unlock flag with
            // them.
            assertTrue(Game.run("/symbiote living_armor lock").contains("locked | armor off"));
            assertFalse(LivingArmor.isTestUnlocked(player()));
            // After the lock, debug off reports unlocked with armor off, so off unlocks again but
            // leaves armor inactive.
            assertTrue(Game.run("/symbiote debug living_armor off").contains("unlocked | armor off"));

            // The first run must unlock something; the second finds nothing new, so repeating
            // unlock all adds nothing.
            String first = Game.run("/symbiote skill unlock all Host");
            assertFalse(first.contains("(0 newly unlocked)"), first);
            assertFalse(profile().skillUnlocks.isEmpty());
            assertTrue(Game.run("/symbiote skill unlock all Host").contains("(0 newly unlocked)"));

            // Agent keeps its fixed compatibility: the command refuses and changes nothing.
            Game.run("/symbiote variant set agent");
            assertTrue(Game.run("/symbiote compatibility set Host 40").contains("Agent always has 100% compatibility"));
            assertEquals(100, profile().compatibility);
        } finally {
            Game.run("/symbiote living_armor lock");
            Game.run("/symbiote release");
        }
    }

    @Test
    void massSpawnsInFrontOfTheCallerAndClearCountsRemoved() {
        // Clear first so the checks below see only the mass this test spawns.
        Game.run("/symbiote mass clear");
        // An unknown variant spawns nothing.
        assertTrue(Game.run("/symbiote mass spawn nosuch").contains("Unknown symbiote variant 'nosuch'"));
        assertTrue(massesNearPlayer().isEmpty());

        assertTrue(Game.run("/symbiote mass spawn viridian").contains("Spawned free Guardian | Viridian symbiote."));
        List<SymbioteMassEntity> masses = massesNearPlayer();
        assertEquals(1, masses.size());
        SymbioteMassEntity mass = masses.get(0);
        // Distance in the horizontal plane only: four blocks ahead gives dx² + dz² = 16, so the
        // root is 4 whatever way the caller faces.
        double dx = mass.m_20185_() - player().m_20185_(), dz = mass.m_20189_() - player().m_20189_();
        assertEquals(4.0, Math.sqrt(dx * dx + dz * dz), 1e-6, "four blocks ahead, horizontally");
        // On this axis the mass is offset by 0.2 from the caller, not level with it.
        assertEquals(player().m_20186_() + 0.2, mass.m_20186_(), 1e-6);

        // The numeric result of clear is the removed count; the one mass, 4 blocks away, lies
        // inside radius 8, giving 1.
        assertEquals(1, result("/symbiote mass clear 8"));
        assertTrue(massesNearPlayer().isEmpty());
        // Nothing is left, so both the message and the numeric result show 0.
        assertTrue(Game.run("/symbiote mass clear").contains("Removed 0 free symbiote mass(es) within 32 blocks."));
        assertEquals(0, result("/symbiote mass clear"));
    }

    @Test
    void operatorTestCommandsActOnTheCaller() {
        ServerPlayer p = player();
        // nano durability: refused without a chestplate, applied to one carried in the inventory.
        assertTrue(Game.run("/symbiote nano durability set 40 Host").contains("does not have a Nano Suit chestplate"));
        // The chestplate goes into inventory slot 20, which is not an armor slot.
        ItemStack chest = new ItemStack(SymbioteHunterContent.CHESTPLATE.get());
        p.m_150109_().f_35974_.set(20, chest);
        try {
            // 40% of a maximum of 1000 is 400, which both the reply and the item's stored
            // durability show.
            assertTrue(Game.run("/symbiote nano durability set 40 Host").contains("durability to 40% (400/1000)."));
            assertEquals(400, SymbioteHunterContent.durability(p.m_150109_().f_35974_.get(20)));
        } finally {
            // The slot is emptied even if an assertion fails, so later tests find no chestplate.
            p.m_150109_().f_35974_.set(20, ItemStack.f_41583_);
        }

        // biohazard infect: the feet block and its neighbours are searched in order (south before west).
        BlockPos feet = p.m_20183_();
        BlockPos south = feet.m_122019_(), west = feet.m_122024_();
        var level = p.m_284548_();
        try {
            // Both neighbours get the same block, so search order alone decides which one the
            // command picks, and the reply names south.
            level.m_7731_(west, Blocks.f_49990_.m_49966_(), 3);
            level.m_7731_(south, Blocks.f_49990_.m_49966_(), 3);
            String out = Game.run("/symbiote biohazard infect");
            assertTrue(out.contains("Started Biohazard water infection at " + south.m_123341_() + ", " + south.m_123342_() + ", " + south.m_123343_() + "."), out);
            // One tick lets the infection turn the start block into the Biohazard green water
            // block.
            Game.tick(1);
            assertTrue(level.m_8055_(south).m_60713_(BiohazardWaterContent.GREEN_WATER_BLOCK.get()));
        } finally {
            // Both blocks are replaced and a tick run, so the next check and later tests find none
            // of the placed blocks.
            level.m_7731_(west, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(south, Blocks.f_50016_.m_49966_(), 3);
            Game.tick(1);
        }
        // With the placed blocks gone, the search finds nothing to infect.
        assertTrue(Game.run("/symbiote biohazard infect").contains("No ordinary water found"));

        // xenophage: a test hunter is deployed, reported and cleared.
        Game.run("/symbiote xenophage clear");
        assertTrue(Game.run("/symbiote xenophage test").contains("deployed"));
        assertTrue(Game.run("/symbiote xenophage status").contains("state="));
        // The first clear reports the one deployed hunter and the second reports zero, so clear
        // removes it.
        assertTrue(Game.run("/symbiote xenophage clear").contains("(1 active entity)"));
        assertTrue(Game.run("/symbiote xenophage clear").contains("(0 active entity)"));

        assertTrue(Game.run("/symbiote tendrils reset").contains("tendril entity/entities for Host."));
        assertTrue(Game.run("/symbiote dialogue test").contains("Sent a bond-scaled symbiote dialogue test line."));
        // respond challenge succeeds with a result of 1.
        assertEquals(1, result("/symbiote respond challenge"));
    }
}
