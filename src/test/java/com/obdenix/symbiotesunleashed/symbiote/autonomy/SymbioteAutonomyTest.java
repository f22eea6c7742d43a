/*
 * Tests the symbiote taking over the host on the running game. It covers voluntary autonomy and
 * handing control back by dialogue, and the host's scripted answers with their effect on trust,
 * stress and respect. It also covers a mining bonding task, the passive attack autonomy turns on
 * in a fight, and a platform-building task. Actions go through the same network entry points the
 * client uses, one tick lets the server handle them, and the client-state classes are read to
 * prove the result reached the client. After each test an emergency recovery and a full reset put
 * the shared player back unbonded at spawn.
 */
package com.obdenix.symbiotesunleashed.symbiote.autonomy;

import static com.obdenix.symbiotesunleashed.symbiote.SymbioteFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.BlackExpanseContent;
import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.client.AutonomyClientState;
import com.obdenix.symbiotesunleashed.symbiote.client.BondingTasksClient;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.network.CoreActionPacket;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.LivingSymbioteMind;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 11: autonomy, host dialogue, the host's answers to the symbiote, and bonding tasks. */
class SymbioteAutonomyTest {
    @AfterEach
    void cleanUp() {
        // Ends any autonomy before reset releases the bond and clears the spawned entities.
        AutonomousHostControl.emergencyRecovery(player(), true);
        reset();
    }

    @Test
    void grantedControlIsTakenBackByAskingTheSymbiote() {
        reset();
        // With no bond, the voluntary request must be refused.
        ModNetwork.sendAutonomyAction(CoreActionPacket.AUTONOMY_VOLUNTARY);
        Game.tick(1);
        assertFalse(AutonomousHostControl.isActive(player().m_20148_()), "no symbiote, no autonomy");

        SymbioteProfile profile = bond("predator", 90, 60);
        ModNetwork.sendAutonomyAction(CoreActionPacket.AUTONOMY_VOLUNTARY);
        Game.tick(1);
        // A voluntary grant is active but not forced, seizes the body, and reaches both client
        // states within one tick.
        assertTrue(AutonomousHostControl.isActive(player().m_20148_()));
        assertFalse(AutonomousHostControl.isForced(player().m_20148_()));
        assertTrue(profile.bodySeized);
        assertTrue(AutonomyClientState.isActive());
        assertTrue(SymbioteClientState.isBodySeized());
        Game.tick(40);
        assertTrue(AutonomousHostControl.isActive(player().m_20148_()), "it keeps control while granted");

        // Asking in dialogue ends autonomy and releases the seize on server and client alike.
        ModNetwork.sendHostDialogue("Give me control back.");
        Game.tick(1);
        assertFalse(AutonomousHostControl.isActive(player().m_20148_()));
        assertFalse(profile.bodySeized);
        assertFalse(AutonomyClientState.isActive());
        assertFalse(SymbioteClientState.isBodySeized());
    }

    @Test
    void hostAnswersShiftTrustStressAndRespect() {
        reset();
        // Without a bond the command only reports that there is no bonded symbiote.
        assertTrue(Game.run("/symbiote respond agree").contains("do not currently have a bonded symbiote"));
        SymbioteProfile profile = bond("predator", 90, 60);
        player().getPersistentData().m_128473_("su_living_symbiote_mind"); // respect outlives bonds; start from this symbiote's trust
        profile.stress = 10;
        int trust = profile.trust;
        int respect = LivingSymbioteMind.respect(player());
        // reassure raises trust by 2 and lowers stress from 10 to 6, and the new trust is sent to
        // the client.
        assertTrue(Game.run("/symbiote respond reassure").contains("You answered your symbiote: reassure."));
        assertEquals(trust + 2, profile.trust);
        assertEquals(6, profile.stress);
        assertEquals(trust + 2, SymbioteClientState.getTrust());
        Game.run("/symbiote respond challenge");
        // challenge raises the predator's respect by 2 and leaves trust where reassure put it.
        assertEquals(respect + 2, LivingSymbioteMind.respect(player()), "a predator respects a challenge");
        assertEquals(trust + 2, profile.trust);
    }

    @Test
    void miningTaskCompletesAndRaisesTheBond() {
        SymbioteProfile profile = bond("predator", 90, 10);
        // Clearing the saved tasks makes the next assignment a fresh first task; 20 ticks let it
        // be assigned and copied into the client arrays.
        player().getPersistentData().m_128473_("su_bonding_tasks");
        Game.tick(20);
        assertTrue(BondingTasksClient.ACTIVE[0]);
        int target = BondingTasksClient.TARGETS[0];
        assertEquals(16, target, "a fresh first task: mine 16 blocks");
        // Breaks 15 blocks in a row at y 63 from x 20; each break must succeed, and the client
        // shows a progress of 15.
        for (int i = 0; i < target - 1; i++) assertTrue(player().f_8941_.m_9280_(new BlockPos(20 + i, 63, 20)));
        assertEquals(target - 1, BondingTasksClient.PROGRESS[0]);
        int bond = profile.bond;

        // The 16th break, at 20, 63, 22, completes the task and adds 5 percent of bond as
        // converted by BondScale.
        player().f_8941_.m_9280_(new BlockPos(20, 63, 22));
        assertFalse(BondingTasksClient.ACTIVE[0], "done; the next task waits");
        assertEquals(bond + BondScale.fromPercent(5), profile.bond);
        assertEquals(profile.bond, SymbioteClientState.getBond());
        for (int i = 0; i < target - 1; i++) level().m_7731_(new BlockPos(20 + i, 63, 20), Blocks.f_50069_.m_49966_(), 3);
        level().m_7731_(new BlockPos(20, 63, 22), Blocks.f_50069_.m_49966_(), 3);
    }

    @Test
    void autonomousPassiveAttackEndsWithCombatAfterTheHostEndsTheEmergencyMantle() {
        SymbioteProfile profile = bond("predator", 90, 50);
        Game.tick(20); // past any earlier hurt cooldown
        Sheep attacker = spawnSheepAhead(3.0D);
        // One hit from the sheep is enough for the predator to switch passive attack on within 10
        // ticks.
        player().m_6469_(level().m_269111_().m_269333_(attacker), 1.0F);
        Game.tick(10);
        assertTrue(profile.passiveAttackEnabled, "a predator fights back by itself");

        // Damage of current health minus 2 leaves the host near 2 health, which brings out the
        // emergency mantle.
        player().m_6469_(level().m_269111_().m_269333_(attacker), player().m_21223_() - 2.0F);
        Game.tick(1);
        assertFalse(profile.mantleFurled, "near death: the emergency mantle is out");
        player().m_21153_(player().m_21233_());
        ApexNetwork.toggleMantle(); // the host takes the tentacles back (human form helper key)
        Game.tick(1);
        // Taking the mantle back restores passive attack to its state before the emergency, which
        // was on.
        assertTrue(profile.passiveAttackEnabled, "passive attack as it was before the emergency");

        // With the attacker gone, 260 quiet ticks let autonomy end the fight and switch off the
        // passive attack it turned on.
        attacker.m_146870_();
        Game.tick(260);
        assertFalse(profile.passiveAttackEnabled, "the fight is over; autonomy switches off what it switched on");
    }

    @Test
    void platformTaskFillsCellsMissingFromItsFoundation() {
        bond("predator", 90, 60);
        ModNetwork.sendAutonomyAction(CoreActionPacket.AUTONOMY_VOLUNTARY);
        Game.tick(1);
        // The host faces south, so the platform's foundation is the 3x3 at y 63 centred on z 3.
        for (int x = -1; x <= 1; x++) for (int z = 2; z <= 4; z++) level().m_7731_(new BlockPos(x, 63, z), Blocks.f_50016_.m_49966_(), 3);
        // 16 dead biomass in hand; filling 9 cells leaves the 7 checked below.
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BlackExpanseContent.DEAD_BIOMASS.get(), 16));
        ModNetwork.sendHostDialogue("Build a platform.");
        // The task has 200 ticks to finish before the checks.
        Game.tick(200);
        assertFalse(AutonomyWorldWork.active(player().m_20148_()), "the task ended");
        for (int x = -1; x <= 1; x++) for (int z = 2; z <= 4; z++)
            assertTrue(level().m_8055_(new BlockPos(x, 63, z)).m_60713_(BlackExpanseContent.DEAD_BIOMASS.get()), "gap filled at " + x + ", " + z);
        assertEquals(7, player().m_21205_().m_41613_());
        // Puts the stone back and empties the hand, since the level and player are shared.
        for (int x = -1; x <= 1; x++) for (int z = 2; z <= 4; z++) level().m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }
}
