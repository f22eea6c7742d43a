/*
 * Decides how well a bonded symbiote matches its host player and keeps that score per symbiote
 * identity in the player's persistent data. The score sets bond caps and status effects, and at
 * the low end it forces separation. beginBond assigns or reuses an identity and sets the score.
 * tick calls ensureActive on every pass to rebuild the score from storage, then applies the
 * low-score effect and ends an expired rejection window through rejectHost. Recognized hosts and
 * the agent variant are set to 100 when bonding and on every ensureActive pass.
 */
package com.obdenix.symbiotesunleashed.symbiote.tracker;

import com.obdenix.symbiotesunleashed.PlayerDataPackage;
import com.obdenix.symbiotesunleashed.item.SymbioteGrantUtil;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleAutonomy;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.helper.SymbioteHelper;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

public final class SymbioteCompatibility {
    /**
     * Key of the compound in the player's persistent data that maps each symbiote UUID string to
     * its stored score, from 1 to 100.
     */
    public static final String PLAYER_COMPAT_TAG = "symbiotesunleashed_compatibilities";
    public static final int PERFECT_COMPATIBILITY = 100;
    /**
     * Five minutes at 20 ticks per second, which is 6000 ticks, used both as the rejection window
     * and as the rejection effect's duration.
     */
    public static final int REJECTION_TICKS = 20 * 60 * 5;

    /**
     * Internal bond ceiling for scores below 30; maxBondInternal uses it raw and maxBondPercent
     * converts it.
     */
    private static final int NEW_BOND_BASE = 25;

    // Vaelthorn hosts are capped below perfect compatibility.
    private static final int VAELTHORN_COMPATIBILITY_CAP = 65;
    private static final String VAELTHORN_RECOGNIZED_PLAYER = "ExampleHost01";


    private SymbioteCompatibility() {
    }

    private static boolean isVaelthorn(SymbioteProfile profile) {
        return profile != null && "vaelthorn".equals(profile.variantId);
    }

    public static boolean isRecognizedVaelthornHost(ServerPlayer player, SymbioteProfile profile) {
        return player != null && isVaelthorn(profile)
                && PlayerDataPackage.isRecognized(player, profile);
    }

    public static boolean isRecognizedPlayerDataHost(ServerPlayer player, SymbioteProfile profile) {
        return PlayerDataPackage.isRecognized(player, profile);
    }

    /**
     * Gives the final score for a raw value: recognized hosts get 100, others are clamped to
     * 1..100, and vaelthorn is then cut to 65, so a roll of 90 becomes 65 while 40 stays 40.
     */
    private static int applyVaelthornCompatibilityRules(ServerPlayer player, SymbioteProfile profile, int value) {
        if (isRecognizedPlayerDataHost(player, profile)) {
            return PERFECT_COMPATIBILITY;
        }
        if (!isVaelthorn(profile)) {
            return Mth.m_14045_(value, 1, 100);
        }
        return Math.min(VAELTHORN_COMPATIBILITY_CAP, Mth.m_14045_(value, 1, 100));
    }

    /**
     * Moves the whole per-symbiote score map from one player object to another so stored scores
     * survive the swap; nothing happens if the old player has no map.
     */
    public static void copyPersistent(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        if (oldPlayer == null || newPlayer == null) return;
        CompoundTag old = oldPlayer.getPersistentData();
        if (old.m_128441_(PLAYER_COMPAT_TAG)) {
            newPlayer.getPersistentData().m_128365_(PLAYER_COMPAT_TAG, old.m_128469_(PLAYER_COMPAT_TAG).m_6426_());
        }
    }

    /**
     * Attaches a symbiote identity to the profile and fixes its score, returning that score, or 0
     * for a null player or profile; a null symbioteId gets a fresh random UUID.
     */
    public static int beginBond(ServerPlayer player, SymbioteProfile profile, UUID symbioteId) {
        if (player == null || profile == null) return 0;
        UUID id = symbioteId == null ? UUID.randomUUID() : symbioteId;
        UUID previousIdentity = profile.symbioteId;
        profile.symbioteId = id;
        // A different identity means a new bond, so the completion sound becomes due again.
        if (previousIdentity == null || !previousIdentity.equals(id)) {
            profile.bondCompletionSoundPlayed = false;
            profile.bondCompletionSoundDueTick = 0L;
        }

        // Recognized hosts skip the roll and get a full, stress-free bond at 100; the agent branch
        // below does the same with a shorter message.
        if (isRecognizedPlayerDataHost(player, profile)) {
            store(player, id, PERFECT_COMPATIBILITY);
            profile.compatibility = PERFECT_COMPATIBILITY;
            profile.compatibilityRejectUntil = 0L;
            profile.bond = BondScale.INTERNAL_MAX;
            profile.trust = 100;
            profile.stress = 0;
            profile.hunger = 100;
            profile.refreshStage();
            player.m_21195_(ModEffects.SYMBIOTE_REJECTION.get());
            ModNetwork.sendGuiMessageRaw(player,
                    "PlayerData Recognition: identity confirmed. Compatibility: 100%. Bond: 100%.");
            return PERFECT_COMPATIBILITY;
        }

        if ("agent".equals(profile.variantId)) {
            store(player, id, PERFECT_COMPATIBILITY);
            profile.compatibility = PERFECT_COMPATIBILITY;
            profile.compatibilityRejectUntil = 0L;
            profile.bond = BondScale.INTERNAL_MAX;
            profile.trust = 100;
            profile.stress = 0;
            profile.hunger = 100;
            profile.refreshStage();
            player.m_21195_(ModEffects.SYMBIOTE_REJECTION.get());
            ModNetwork.sendGuiMessageRaw(player, "Compatibility: 100%");
            return PERFECT_COMPATIBILITY;
        }

        // Otherwise the score already stored for this identity is reused, or a new one is rolled,
        // and the host rules are applied; writing the result back makes later lookups see the
        // capped value.
        int compatibility = applyVaelthornCompatibilityRules(player, profile, getOrRoll(player, id));
        store(player, id, compatibility);
        profile.compatibility = compatibility;
        // A score under 30 starts a rejection deadline REJECTION_TICKS past the current game time,
        // and tick separates the symbiote once that deadline passes.
        profile.compatibilityRejectUntil = compatibility < 30 ? player.m_284548_().m_46467_() + REJECTION_TICKS : 0L;
        // Clamping must follow the score assignment, because clampBond reads the new score to
        // choose the ceiling.
        clampBond(profile);
        ModNetwork.sendGuiMessageRaw(player, "Compatibility: " + compatibility + "%");
        if (compatibility < 30) {
            player.m_7292_(new MobEffectInstance(ModEffects.SYMBIOTE_REJECTION.get(), REJECTION_TICKS, 0, false, true, true));
            ModNetwork.sendGuiMessageRaw(player, "I hate this flesh");
        } else {
            player.m_21195_(ModEffects.SYMBIOTE_REJECTION.get());
        }
        return compatibility;
    }

    /**
     * Overrides the score of an already bonded profile, still through the host rules, and returns
     * the result, or 0 if the profile is not bonded. Unlike beginBond it sends no message, and at
     * 60 or more it also lifts the effect that tick applies below 60.
     */
    public static int setCompatibility(ServerPlayer player, SymbioteProfile profile, int value) {
        if (player == null || profile == null || !profile.stage.isBonded()) return 0;
        if (profile.symbioteId == null) profile.symbioteId = UUID.randomUUID();
        int compatibility = applyVaelthornCompatibilityRules(player, profile, value);
        store(player, profile.symbioteId, compatibility);
        profile.compatibility = compatibility;
        profile.compatibilityRejectUntil = compatibility < 30 ? player.m_284548_().m_46467_() + REJECTION_TICKS : 0L;
        clampBond(profile);
        if (compatibility < 30) {
            player.m_7292_(new MobEffectInstance(ModEffects.SYMBIOTE_REJECTION.get(), REJECTION_TICKS, 0, false, true, true));
        } else {
            player.m_21195_(ModEffects.SYMBIOTE_REJECTION.get());
            if (player.m_21023_(MobEffects.f_19612_) && compatibility >= 60) player.m_21195_(MobEffects.f_19612_);
        }
        return compatibility;
    }

    /**
     * Brings the profile back in line with stored data and reports whether anything changed. A
     * stored 0 means there is no entry yet, so a score is rolled; a stored value that the host
     * rules alter also counts as a change.
     */
    public static boolean ensureActive(ServerPlayer player, SymbioteProfile profile) {
        if (player == null || profile == null || !profile.stage.isBonded()) return false;
        if (isRecognizedPlayerDataHost(player, profile)) {
            if (profile.symbioteId == null) profile.symbioteId = UUID.randomUUID();
            store(player, profile.symbioteId, PERFECT_COMPATIBILITY);
            profile.compatibility = PERFECT_COMPATIBILITY;
            profile.compatibilityRejectUntil = 0L;
            profile.bond = BondScale.INTERNAL_MAX;
            profile.trust = 100;
            profile.stress = 0;
            profile.hunger = 100;
            profile.refreshStage();
            player.m_21195_(ModEffects.SYMBIOTE_REJECTION.get());
            return true;
        }
        if ("agent".equals(profile.variantId)) {
            if (profile.symbioteId == null) profile.symbioteId = UUID.randomUUID();
            store(player, profile.symbioteId, PERFECT_COMPATIBILITY);
            profile.compatibility = PERFECT_COMPATIBILITY;
            profile.compatibilityRejectUntil = 0L;
            profile.bond = BondScale.INTERNAL_MAX;
            profile.trust = 100;
            profile.stress = 0;
            profile.hunger = 100;
            profile.refreshStage();
            player.m_21195_(ModEffects.SYMBIOTE_REJECTION.get());
            return true;
        }
        boolean changed = false;
        if (profile.symbioteId == null) {
            profile.symbioteId = UUID.randomUUID();
            changed = true;
        }
        int stored = lookup(player, profile.symbioteId);
        if (stored <= 0) {
            stored = roll(player);
            changed = true;
        }
        int ruled = applyVaelthornCompatibilityRules(player, profile, stored);
        if (ruled != stored) changed = true;
        stored = ruled;
        store(player, profile.symbioteId, stored);
        if (profile.compatibility != stored) {
            profile.compatibility = stored;
            changed = true;
        }
        // The deadline is set only when none is pending, so repeated passes do not push it back; a
        // score of 30 or more clears it.
        if (stored < 30 && profile.compatibilityRejectUntil <= 0L) {
            profile.compatibilityRejectUntil = player.m_284548_().m_46467_() + REJECTION_TICKS;
            ModNetwork.sendGuiMessageRaw(player, "I hate this flesh");
            changed = true;
        } else if (stored >= 30 && profile.compatibilityRejectUntil != 0L) {
            profile.compatibilityRejectUntil = 0L;
            changed = true;
        }
        if (stored < 30) {
            // The rejection effect is reapplied only when it is missing or shorter than the
            // remaining window by more than 20 ticks. Example: with 5000 ticks remaining, an
            // effect with 4990 left gives 4990 + 20 = 5010, which is not below 5000, so the effect
            // is kept.
            long remaining = Math.max(1L, profile.compatibilityRejectUntil - player.m_284548_().m_46467_());
            MobEffectInstance active = player.m_21124_(ModEffects.SYMBIOTE_REJECTION.get());
            if (active == null || active.m_19557_() + 20 < remaining) {
                player.m_7292_(new MobEffectInstance(ModEffects.SYMBIOTE_REJECTION.get(), (int) Math.min(Integer.MAX_VALUE, remaining), 0, false, true, true));
            }
        } else if (player.m_21023_(ModEffects.SYMBIOTE_REJECTION.get())) {
            player.m_21195_(ModEffects.SYMBIOTE_REJECTION.get());
        }
        // A bond changed by clamping also counts as a change.
        int before = profile.bond;
        clampBond(profile);
        return changed || before != profile.bond;
    }

    /**
     * Runs for a bonded profile on each call and returns true only when the symbiote was torn free
     * during this call.
     */
    public static boolean tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (player == null || level == null || profile == null || !profile.stage.isBonded()) return false;
        ensureActive(player, profile);
        int compatibility = compatibility(profile);
        // Below 60, a 60-tick effect is renewed every 20 ticks, so it never lapses while the score
        // stays low.
        if (compatibility < 60 && now % 20L == 0L) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 60, 0, false, false, true));
        }
        // The positive-deadline check skips profiles with no open window; when separation fails,
        // rejectHost moves the deadline 20 ticks ahead so this check retries it.
        if (compatibility < 30 && profile.compatibilityRejectUntil > 0L && now >= profile.compatibilityRejectUntil) {
            rejectHost(player, level, profile);
            return true;
        }
        return false;
    }

    public static int compatibility(SymbioteProfile profile) {
        return profile == null ? 0 : Mth.m_14045_(profile.compatibility, 0, 100);
    }

    public static boolean isPerfect(SymbioteProfile profile) {
        return compatibility(profile) == PERFECT_COMPATIBILITY;
    }

    /**
     * Perfect compatibility grants the full ability bond whatever the stored bond is.
     */
    public static int effectiveAbilityBond(SymbioteProfile profile) {
        return isPerfect(profile) ? BondScale.INTERNAL_MAX : profile == null ? 0 : profile.bond;
    }

    public static boolean canUseSymbioteForm(SymbioteProfile profile) {
        return profile != null && BondScale.toPercent(profile.bond) >= 100;
    }

    /**
     * Bond ceiling in percent by score band: under 30 uses NEW_BOND_BASE converted, 30-59 gives
     * 10, 60-79 gives 50, and 80 and up gives 100; maxBondInternal uses the same bands in internal
     * units.
     */
    public static int maxBondPercent(SymbioteProfile profile) {
        int c = compatibility(profile);
        if (c < 30) return BondScale.toPercent(NEW_BOND_BASE);
        if (c < 60) return 10;
        if (c < 80) return 50;
        return 100;
    }

    public static int maxBondInternal(SymbioteProfile profile) {
        int c = compatibility(profile);
        if (c < 30) return NEW_BOND_BASE;
        if (c < 60) return BondScale.fromPercent(10);
        if (c < 80) return BondScale.fromPercent(50);
        return BondScale.INTERNAL_MAX;
    }

    /**
     * Bond can rise only at a score of 30 or more and only while it is still under the band's
     * ceiling.
     */
    public static boolean canGainPositiveBond(SymbioteProfile profile) {
        return profile != null && compatibility(profile) >= 30 && profile.bond < maxBondInternal(profile);
    }

    public static void clampBond(SymbioteProfile profile) {
        // A score of 0 or less means none has been assigned yet, so the bond is left alone rather
        // than squeezed down to the lowest band.
        if (profile == null || profile.compatibility <= 0) return;
        profile.bond = Mth.m_14045_(profile.bond, 0, maxBondInternal(profile));
        profile.refreshStage();
    }

    /**
     * Stored scores are at least 1, so a lookup of 0 means no entry exists, and a fresh roll is
     * saved for this identity.
     */
    public static int getOrRoll(ServerPlayer player, UUID symbioteId) {
        int existing = lookup(player, symbioteId);
        if (existing > 0) return existing;
        int rolled = roll(player);
        store(player, symbioteId, rolled);
        return rolled;
    }

    private static int lookup(ServerPlayer player, UUID symbioteId) {
        if (player == null || symbioteId == null) return 0;
        CompoundTag values = player.getPersistentData().m_128469_(PLAYER_COMPAT_TAG);
        // A missing key reads as 0, which callers treat as not yet rolled.
        return Mth.m_14045_(values.m_128451_(symbioteId.toString()), 0, 100);
    }

    /**
     * Writes a given score for an identity with the same 1..100 clamp, but without the host rules.
     */
    public static void restoreStoredCompatibility(ServerPlayer player, UUID symbioteId, int value) {
        store(player, symbioteId, value);
    }

    private static void store(ServerPlayer player, UUID symbioteId, int value) {
        if (player == null || symbioteId == null) return;
        CompoundTag root = player.getPersistentData();
        CompoundTag values = root.m_128469_(PLAYER_COMPAT_TAG);
        // The floor of 1 keeps a stored score distinct from the 0 that a missing entry reads as.
        values.m_128405_(symbioteId.toString(), Mth.m_14045_(value, 1, 100));
        // Putting the compound back makes sure the map exists under the key when it was absent
        // before.
        root.m_128365_(PLAYER_COMPAT_TAG, values);
    }

    // Weighted roll: most hosts land below 60, a small share reaches perfect compatibility.
    private static int roll(ServerPlayer player) {
        // Out of 1000: 650 give 1-59 and 250 give 60-80; of the last 100, one in ten gives 100 and
        // the rest give 81-99, so about 1% of rolls are perfect.
        int bucket = player.m_217043_().m_188503_(1000);
        if (bucket < 650) return 1 + player.m_217043_().m_188503_(59);
        if (bucket < 900) return 60 + player.m_217043_().m_188503_(21);
        if (player.m_217043_().m_188503_(10) == 0) return 100;
        return 81 + player.m_217043_().m_188503_(19);
    }

    /**
     * Splits the symbiote off as a free mass entity and resets the player to an empty profile. The
     * entity is created and spawned first, and any failure leaves the bond intact with a retry 20
     * ticks later.
     */
    private static void rejectHost(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        UUID identity = profile.symbioteId == null ? UUID.randomUUID() : profile.symbioteId;
        int growth = profile.predatorConsumedSymbiotes;
        SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (mass == null) {
            profile.compatibilityRejectUntil = level.m_46467_() + 20L;
            SymbioteTracker.get(level).persist(player);
            return;
        }
        // The mass keeps the variant, the identity and, for predators, the consumed count, so the
        // same symbiote carries on as a mob.
        mass.markPreviouslyBonded(player, profile);
        mass.setVariant(variant);
        mass.setSymbioteIdentity(identity);
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
            mass.setConsumedSymbiotesForContainment(growth);
        }
        // The drop point is 1.8 blocks ahead on the horizontal plane and 0.15 up; when the player
        // looks straight up or down the flattened vector is near zero, so +Z is used before
        // normalizing.
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (flat.m_82556_() < 0.001D) flat = new Vec3(0.0D, 0.0D, 1.0D);
        flat = flat.m_82541_();
        Vec3 drop = player.m_20182_().m_82549_(flat.m_82490_(1.8D)).m_82520_(0.0D, 0.15D, 0.0D);
        // The mass is turned 180 degrees from the player's yaw so it faces the host.
        mass.m_7678_(drop.f_82479_, drop.f_82480_, drop.f_82481_, player.m_146908_() + 180.0F, 0.0F);
        // The mass starts at full health, with a 600-tick cooldown on host decisions.
        mass.m_21153_(mass.m_21233_());
        mass.setHostDecisionCooldownTicks(20 * 30);
        if (!level.m_7967_(mass)) {
            profile.compatibilityRejectUntil = level.m_46467_() + 20L;
            SymbioteTracker.get(level).persist(player);
            ModNetwork.sendGuiMessageRaw(player, "The symbiote could not separate safely and remains bonded.");
            return;
        }
        // Abilities, effects and granted items are cleared and the profile replaced only after a
        // successful spawn; clients are synced after that.
        profile.passiveAttackEnabled = false;
        if (profile.livingArmorActive) LivingArmor.forceOff(player, level, profile);
        TendrilMantle.hardClear(player, level);
        SymbioteTentacleAutonomy.clear(player.m_20148_());
        SymbioteHelper.clear(player.m_20148_());
        player.m_21195_(ModEffects.SYMBIOTE_REJECTION.get());
        player.m_21195_(MobEffects.f_19612_);
        SymbioteGrantUtil.clearAll(player);
        SymbioteTracker.get(level).replace(player, new SymbioteProfile());
        ApexNetwork.syncAround(player);
        ApexNetwork.syncInventory(player);
        ModNetwork.sendGuiMessageRaw(player, "The symbiote rejects your body and tears itself free.");
    }
}
