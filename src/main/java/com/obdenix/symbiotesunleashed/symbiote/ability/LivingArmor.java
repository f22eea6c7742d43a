/*
 * Turns Living Armor on and off for a bonded player's profile, schedules and plays a one-time
 * bond-completion sound, and maps bond stage to a damage-reduction fraction. forceOn and forceOff
 * set profile flags, adjust the tendril mantle, persist the profile, sync it to the player and to
 * nearby players, refresh attribute modifiers through LivingArmorStateEvents.syncPlayer, and post
 * a GUI message. armBondCompletionSound only records a due tick in the profile.
 * tickBondCompletionSound must then be called repeatedly, and it plays the sound once that tick is
 * reached. A boolean in the player's persistent data under TEST_UNLOCK_KEY grants the armor
 * without the skill.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.ToxinInstability;
import com.obdenix.symbiotesunleashed.VaelthornEvents;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.skilltree.SymbioteSkillEvents;
import com.obdenix.symbiotesunleashed.skilltree.SymbioteSkillTree;
import com.obdenix.symbiotesunleashed.sound.SymbioteSounds;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondStage;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public final class LivingArmor {
    public static final String TEST_UNLOCK_KEY = "symbiotesunleashed_living_armor_test_unlock";

    private LivingArmor() {
    }

    public static boolean isTestUnlocked(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(TEST_UNLOCK_KEY);
    }

    public static void setTestUnlocked(ServerPlayer player, boolean unlocked) {
        if (player == null) return;
        if (unlocked) {
            player.getPersistentData().m_128379_(TEST_UNLOCK_KEY, true);
        } else {
            player.getPersistentData().m_128473_(TEST_UNLOCK_KEY);
        }
    }

    public static void forceOn(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        // A missing profile, an unbonded stage or a ToxinInstability lock leaves all state
        // untouched.
        if (profile == null || !profile.stage.isBonded() || ToxinInstability.locked(player)) {
            return;
        }
        boolean allBlack = "all_black".equals(profile.variantId);
        // A sleeping skill blocks every unlock route below, including the test flag and the
        // all_black variant.
        if (SymbioteSkillEvents.isSkillAsleep(profile, level.m_46467_())) return;
        boolean vaelEmergency = VaelthornEvents.isProtectiveArmorEmergency(player, profile);
        // Any one of these unlocks the armor: the test flag, the all_black variant id, a Vaelthorn
        // protective emergency, or the living_armor_1 skill node.
        if (isTestUnlocked(player) || allBlack || vaelEmergency || SymbioteSkillTree.has(profile, "living_armor_1")) {
            // Acts only on the off-to-on transition, so repeated calls do not re-sync, re-message
            // or reschedule the completion sound.
            if (!profile.livingArmorActive) {
                profile.livingArmorActive = true;
                profile.mantleFurled = true;
                TendrilMantle.dismiss(player, level);
                // Stores level.m_46467_() plus 60 under su_primary_after_armor; forceOff removes
                // this key.
                player.getPersistentData().m_128356_("su_primary_after_armor", level.m_46467_() + 60L);
                armBondCompletionSound(player, level, profile);
                SymbioteTracker.get(level).persist(player);
                ModNetwork.syncToPlayer(level, player);
                ApexNetwork.syncAround(player);
                LivingArmorStateEvents.syncPlayer(player, profile);
                // All Black always reports level 3; otherwise the skill level is floored at 1, so
                // a player unlocked by the test flag with skill level 0 sees "Living Armor level
                // 1".
                int armorLevel = allBlack ? 3 : Math.max(1, SymbioteSkillTree.livingArmorLevel(profile));
                ModNetwork.sendGuiMessage(player, allBlack ? "All Black Living Armor engaged." : "Living Armor level " + armorLevel + " engaged.");
            }
        }
    }

    /**
     * Unlike forceOn, there is no stage or lock check and no already-off check, so every call
     * re-persists, re-syncs and re-sends the retract message; it also clears the predator weapon
     * flag.
     */
    public static void forceOff(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        if (profile == null) return;
        profile.livingArmorActive = false;
        player.getPersistentData().m_128473_("su_primary_after_armor");
        profile.predatorWeaponActive = false;
        if (!profile.bondCompletionSoundPlayed) {
            profile.bondCompletionSoundDueTick = 0L; // cancel delayed completion cue if armor ends before it fires
        }
        profile.mantleFurled = true;
        // With passive attack enabled, the mantle's passive-defense primaries are restored instead
        // of dismissing the mantle.
        if (profile.passiveAttackEnabled) {
            TendrilMantle.ensurePassiveDefensePrimaries(player, level, profile);
        } else {
            TendrilMantle.dismiss(player, level);
        }
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
        ApexNetwork.syncAround(player);
        LivingArmorStateEvents.syncPlayer(player, profile);
        ModNetwork.sendGuiMessage(player, "Living Armor is retracting.");
    }

    /**
     * Does nothing once the sound has played. Otherwise it schedules the sound 60 past the current
     * m_46467_() only at 100% bond for an eligible variant, and each new call overwrites any
     * pending due tick.
     */
    public static void armBondCompletionSound(ServerPlayer player, ServerLevel world, SymbioteProfile profile) {
        if (player == null || world == null || profile == null || profile.bondCompletionSoundPlayed) {
            return;
        }
        if (BondScale.toPercent(profile.bond) >= 100 && eligibleForBondCompletionSound(player, profile)) {
            profile.bondCompletionSoundDueTick = world.m_46467_() + 60L;
        }
    }

    /**
     * AGENT is never eligible, and an unknown variant id (null) is eligible; any other variant is
     * eligible unless its mob phenotype is NEGATIVE.
     */
    private static boolean eligibleForBondCompletionSound(ServerPlayer player, SymbioteProfile profile) {
        SymbioteVariant variant = SymbioteVariant.byId(profile.variantId);
        if (variant == SymbioteVariant.AGENT) {
            return false;
        }
        return variant == null || variant.mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE;
    }

    /** Plays the deferred bond-completion cue once its scheduled tick is reached. */
    public static void tickBondCompletionSound(ServerPlayer player, ServerLevel world, SymbioteProfile profile) {
        // A due tick of zero or less means nothing is scheduled.
        if (player == null || world == null || profile == null || profile.bondCompletionSoundDueTick <= 0L) {
            return;
        }
        long now = world.m_46467_();
        if (now < profile.bondCompletionSoundDueTick) {
            return;
        }
        // Cleared before the conditions are rechecked, so each scheduling gets at most one
        // attempt; the armor may have ended or the bond may have dropped since it was armed.
        profile.bondCompletionSoundDueTick = 0L;
        if (profile.bondCompletionSoundPlayed || !profile.livingArmorActive || BondScale.toPercent(profile.bond) < 100
                || !eligibleForBondCompletionSound(player, profile)) {
            // Still persist the cleared due tick so it is not attempted again.
            SymbioteTracker.get(world).persist(player);
            return;
        }
        profile.bondCompletionSoundPlayed = true;
        world.m_5594_(null, player.m_20183_(), SymbioteSounds.BOND_COMPLETE.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
        SymbioteTracker.get(world).persist(player);
    }

    /**
     * Fraction by stage while armor is active, for example COOPERATIVE gives 0.36; any stage not
     * listed, or inactive armor, gives 0.
     */
    public static float damageReduction(SymbioteProfile profile) {
        if (profile == null || !profile.livingArmorActive) {
            return 0f;
        }
        BondStage stage = profile.stage;
        if (stage == BondStage.DOMINANT) return 0.42f;
        if (stage == BondStage.COOPERATIVE) return 0.36f;
        if (stage == BondStage.INTEGRATED) return 0.28f;
        if (stage == BondStage.ATTACHED) return 0.20f;
        return 0f;
    }
}
