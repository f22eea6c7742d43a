/*
 * Sends key actions as the client would, through ModNetwork, then ticks the game and checks the
 * server-side profile, the client state mirror and the world. Each test bonds the player from the
 * shared fixtures with a strain, compatibility and bond percentage, and the after-each reset
 * clears that state. Covered actions are living armor, grab and throw, eating, full hiding,
 * unbonded senders, tentacle modes, Mass Grasp, the attack key and the Vaelthorn adaptation
 * toggle. Several tests first show a locked action being dropped, then show it working once
 * unlocked.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import static com.obdenix.symbiotesunleashed.symbiote.SymbioteFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.symbiote.ability.MassGrasp;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import java.util.List;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import net.minecraft.world.entity.animal.Sheep;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 8: key actions sent as the client sends them (CoreActionPacket through the mod's channel), then ticked. */
class CoreActionPacketTest {
    @AfterEach
    void cleanUp() {
        reset();
    }

    @Test
    void armorKeyTogglesLivingArmorOnlyOnceUnlocked() {
        SymbioteProfile profile = bond("predator", 90, 20); // below 25% no codex points: nothing unlocks by itself
        ModNetwork.toggleLivingArmor();
        Game.tick(1);
        assertFalse(profile.livingArmorActive, "locked in the codex");

        // After the armor command the same key is expected to take effect, turning armor on and
        // then off with one tick each.
        Game.run("/symbiote living_armor off");
        ModNetwork.toggleLivingArmor();
        Game.tick(1);
        assertTrue(profile.livingArmorActive);
        assertTrue(SymbioteClientState.isLivingArmorActive(), "synced to the client");
        ModNetwork.toggleLivingArmor();
        Game.tick(1);
        assertFalse(profile.livingArmorActive);
    }

    @Test
    void grabKeyWrapsTendrilsAroundTheTargetAndThrowKeyFlingsIt() {
        bond("predator", 90, 50);
        // The sheep stands 3 blocks ahead; two ticks give the grab time to spawn tendril entities
        // aimed at it.
        Sheep sheep = spawnSheepAhead(3.0D);
        ModNetwork.symbioteGrab();
        Game.tick(2);
        assertFalse(tendrilsOn(sheep).isEmpty(), "tendrils wrap the sheep in front");

        ModNetwork.grabThrow();
        Game.tick(1);
        // The message names +z as the view direction, so the f_82481_ part of the sheep's motion
        // must exceed 1.0 one tick after the throw.
        assertTrue(sheep.m_20184_().f_82481_ > 1.0D, "thrown along the view (+z): " + sheep.m_20184_());
        Game.tick(30);
        assertTrue(tendrilsOn(sheep).isEmpty(), "arms let go (retract) after the throw");
    }

    @Test
    void eatKeyConsumesTheCreatureInFront() {
        bond("predator", 90, 50);
        Sheep sheep = spawnSheepAhead(2.5D);
        ModNetwork.symbioteEat();
        Game.tick(2);
        assertFalse(tendrilsOn(sheep).isEmpty());
        // 160 further ticks give the eating action time to finish before the sheep is checked.
        Game.tick(160);
        assertFalse(sheep.m_6084_(), "eaten");
    }

    @Test
    void hidingBlocksActionsButNotTheHidingKeyOrAbilitySelection() {
        SymbioteProfile profile = bond("viridian", 90, 50);
        // Armor is off before hiding, so if hiding did not block it, the armor key sent later
        // would switch armor on.
        Game.run("/symbiote living_armor off");
        ModNetwork.toggleFullHiding();
        Game.tick(1);
        assertTrue(profile.fullHiding);
        assertTrue(SymbioteClientState.isFullHiding());

        ModNetwork.toggleLivingArmor();
        ModNetwork.toggleCollection();
        Game.tick(1);
        assertFalse(profile.livingArmorActive);
        assertFalse(profile.collectionEnabled);

        // Ability selection is expected to pass while hidden, both in the profile and in the
        // client mirror.
        ModNetwork.selectUniversalAbility(2);
        Game.tick(1);
        assertEquals(2, profile.selectedAbility);
        assertEquals(2, SymbioteClientState.getSelectedAbility());

        // Both keys land in one tick; hiding ends first, so the collection toggle after it is
        // accepted.
        ModNetwork.toggleFullHiding();
        ModNetwork.toggleCollection();
        Game.tick(1);
        assertFalse(profile.fullHiding);
        assertTrue(profile.collectionEnabled);
    }

    @Test
    void unbondedPlayersActionsAreDropped() {
        // An extra reset leaves the player unbonded before the actions are sent.
        reset();
        Game.run("/symbiote living_armor off");
        ModNetwork.toggleCollection();
        ModNetwork.toggleFullHiding();
        Game.tick(1);
        SymbioteProfile profile = profile();
        assertFalse(profile.collectionEnabled);
        assertFalse(profile.fullHiding);
    }

    @Test
    void tentacleModeNeedsTendrilMantleLevel2AndCyclesHelperThenGuard() {
        SymbioteProfile profile = bond("predator", 90, 20);
        // At bond 20 the skill is still locked, so the first cycle changes nothing. After all
        // skills are unlocked, the cycle goes to helper and then to guard.
        ModNetwork.cycleTentacleMode();
        Game.tick(1);
        assertFalse(profile.helperEnabled, "locked without tendril_mantle_2");

        Game.run("/symbiote skill unlock all Host");
        ModNetwork.cycleTentacleMode();
        Game.tick(1);
        assertTrue(profile.helperEnabled, "armor off: helper tentacles first");
        ModNetwork.cycleTentacleMode();
        Game.tick(1);
        assertFalse(profile.helperEnabled);
        assertTrue(profile.passiveAttackEnabled, "then guard (passive attack) mode");
        // The direct PASSIVE_ATTACK_MODE action flips the guard flag back without cycling the
        // mode.
        ModNetwork.sendAutonomyAction(CoreActionPacket.PASSIVE_ATTACK_MODE);
        Game.tick(1);
        assertFalse(profile.passiveAttackEnabled, "the passive key flips it back");
    }

    @Test
    void massGraspNeedsHighCompatibilityAndBondThenSeizesCreaturesAround() {
        bond("predator", 90, 50);
        Sheep sheep = spawnSheepAhead(3.0D);
        ModNetwork.beginMassGraspCharge();
        // 45 ticks of charging at 50% bond leave it inactive, because the bond is under the 90%
        // requirement.
        Game.tick(45);
        assertFalse(MassGrasp.isActive(player()), "bond 50% is below 90%");

        Game.run("/symbiote bond set 95 Host");
        ModNetwork.beginMassGraspCharge();
        // Checking 5 ticks before CHARGE_TICKS and again 5 ticks after it brackets the moment the
        // charge completes.
        Game.tick(MassGrasp.CHARGE_TICKS - 5);
        assertFalse(MassGrasp.isActive(player()), "still charging");
        Game.tick(10);
        assertTrue(MassGrasp.isActive(player()));
        assertTrue(MassGrasp.isHoldingEntity(sheep));
        ModNetwork.grabThrow();
        Game.tick(1);
        assertFalse(MassGrasp.isActive(player()), "the throw key lets go");
    }

    @Test
    void attackKeyStrikesTheCreatureInFrontOnlyWithTendrilMantle2() {
        bond("predator", 90, 20);
        Sheep sheep = spawnSheepAhead(3.0D);
        ModNetwork.symbioteAttack();
        Game.tick(2);
        // Empty because the lash needs tendril_mantle_2, which bond 20 has not unlocked.
        assertTrue(armsAimedAt(sheep).isEmpty(), "locked without tendril_mantle_2");

        Game.run("/symbiote skill unlock all Host");
        ModNetwork.symbioteAttack();
        Game.tick(2);
        assertFalse(armsAimedAt(sheep).isEmpty(), "a lash (or a finisher) reaches for it");
    }

    @Test
    void adaptationKeyTogglingAddsNoAdaptationProgress() {
        SymbioteProfile profile = bond("vaelthorn", 100, 100);
        player().m_146917_(200); // freezing: a harsh environment for a Nature symbiote
        // Sixty toggles in a single tick leave the mode where it began. Progress may rise by at
        // most 1, so rapid switching must not earn adaptation.
        for (int i = 0; i < 60; i++) ModNetwork.toggleVaelAdaptation();
        Game.tick(1);
        player().m_146917_(0);
        assertTrue(profile.vaelBioProgress <= 1, "thirty off/on pairs in one tick: progress " + profile.vaelBioProgress);
    }

    /**
     * Finds tendril entities in the player's bounding box grown by 16 whose target id equals the
     * sheep's m_19879_ value.
     */
    private static List<TendrilFxEntity> armsAimedAt(Sheep sheep) {
        return level().m_6443_(TendrilFxEntity.class, player().m_20191_().m_82400_(16), t -> t.getTargetId() == sheep.m_19879_());
    }
}
