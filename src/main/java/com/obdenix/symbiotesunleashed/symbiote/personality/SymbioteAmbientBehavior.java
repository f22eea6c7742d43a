/*
 * Reacts to bonded-host events and runs timed personality behaviour for each player. Event hooks
 * such as notePlayerHurt, noteSound and notePetHurt record facts into a per-player State held in a
 * static map keyed by UUID. tick then runs grouped checks every 10, 20, 40, 100 and 200 ticks that
 * read that State and the SymbioteProfile, set a Mood, send text lines through
 * ModNetwork.sendGuiMessage, start tendril jobs through TendrilMantle and change nearby entities'
 * motion. Cooldowns are absolute tick stamps in State that are compared against the current tick.
 * The killer, home position and familiar players are stored in the player's persistent data tag
 * instead, and copyPersistent moves those keys from an old player object to a new one.
 */
package com.obdenix.symbiotesunleashed.symbiote.personality;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder: the private constructor blocks instances, and behaviour state lives only in
 * the two static maps and in player persistent data.
 */
public final class SymbioteAmbientBehavior {
    /**
     * Persistent-data keys; copyPersistent copies exactly these six, so any new persisted key must
     * also be added to its array.
     */
    private static final String REVENGE_UUID = "su_revenge_uuid";
    private static final String REVENGE_UNTIL = "su_revenge_until";
    private static final String HOME_KNOWN = "su_home_known";
    private static final String HOME_POS = "su_home_pos";
    private static final String HOME_DIM = "su_home_dim";
    private static final String FAMILIAR = "su_familiar_players";

    /**
     * updateMood reassigns the mood every 20 ticks, so a mood set by an event or another check
     * lasts only until the next updateMood pass.
     */
    public enum Mood { CALM, ALERT, HUNGRY, ANGRY, CURIOUS, PROTECTIVE, AFRAID }

    /**
     * Lazily filled by state(); an entry is removed only through clear.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Shared cooldown per unordered pair of players, keyed "lowerUuid:higherUuid" so both
     * directions hit the same entry; the value is the tick at which the pair may talk again.
     */
    private static final Map<String, Long> SOCIAL_COOLDOWN = new HashMap<>();

    private SymbioteAmbientBehavior() {}

    /**
     * Drops only the in-memory State; the persistent-data keys stay on the player.
     */
    public static void clear(UUID id) { if (id != null) STATES.remove(id); }

    public static void copyPersistent(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        if (oldPlayer == null || newPlayer == null) return;
        // Only keys present on the old player are written; a key the old player lacks is left as
        // it is on the new one.
        for (String key : new String[] { REVENGE_UUID, REVENGE_UNTIL, HOME_KNOWN, HOME_POS, HOME_DIM, FAMILIAR }) {
            if (oldPlayer.getPersistentData().m_128441_(key)) newPlayer.getPersistentData().m_128365_(key, oldPlayer.getPersistentData().m_128423_(key).m_6426_());
        }
    }

    public static Mood currentMood(ServerPlayer player) {
        // A null player or one with no State yet reads as CALM, so callers never receive null.
        State state = player == null ? null : STATES.get(player.m_20148_());
        return state == null ? Mood.CALM : state.mood;
    }

    public static void notePlayerHurt(ServerPlayer player, LivingEntity attacker, float amount) {
        // Unbonded players are ignored and no State is created for them.
        if (!bonded(player)) return;
        State state = state(player);
        long now = player.m_284548_().m_46467_();
        state.lastHurtTick = now;
        state.lastHurtAmount = amount;
        // Without an attacker the hit is still recorded, but the current threat is kept; an
        // attacker replaces it for 900 ticks, and lastHurtAmount of 8 or more later makes
        // updateMood pick ANGRY over ALERT.
        if (attacker != null) {
            state.threatUuid = attacker.m_20148_();
            state.threatUntil = now + 900L;
        }
    }

    public static void notePlayerAttack(ServerPlayer player, Entity directEntity) {
        if (!bonded(player)) return;
        State state = state(player);
        // A Projectile direct entity counts as ranged and anything else, null included, as melee;
        // the counters only grow, and other checks look only at whether one leads the other by
        // more than 5.
        if (directEntity instanceof Projectile) state.rangedActions++; else state.meleeActions++;
        // lastCombatTick pauses idle gestures for 160 ticks and recognized-host world interaction
        // for 80.
        state.lastCombatTick = player.m_284548_().m_46467_();
    }

    public static void notePetHurt(ServerPlayer owner, TamableAnimal pet, LivingEntity attacker) {
        if (!bonded(owner) || pet == null || attacker == null || !attacker.m_6084_()) return;
        // Agent hosts do not defend pets.
        if (SymbioteVariant.forPlayer(owner) == SymbioteVariant.AGENT) return;
        State state = state(owner);
        long now = owner.m_284548_().m_46467_();
        // At most one defense per 20 ticks; the next slot is stamped before the strike, so the
        // throttle holds even if the strike calls throw.
        if (now < state.nextPetDefense) return;
        state.nextPetDefense = now + 20L;
        state.threatUuid = attacker.m_20148_();
        state.threatUntil = now + 900L;
        // PROTECTIVE holds only until the next updateMood pass, while the 900-tick threat keeps
        // threatMemory striking the attacker.
        state.mood = Mood.PROTECTIVE;
        SymbioteProfile profile = SymbioteTracker.get(owner.m_284548_()).peek(owner.m_20148_());
        TendrilMantle.passiveStrike(owner, owner.m_284548_(), attacker, 3, 8);
        // The amount is never below 4: a passiveDamage of 10 gives 6.5, while 4 gives 2.6 and is
        // raised to 4.
        attacker.m_6469_(owner.m_269291_().m_269075_(owner), Math.max(4.0F, TendrilMantle.passiveDamage(profile) * 0.65F));
        // Uses the shared dialogue cooldown, so this 25-second (500-tick) wait also blocks other
        // sayIfReady lines.
        sayIfReady(owner, state, now, "Do not touch what belongs with us.", 25);
    }

    public static void noteFood(ServerPlayer player, ItemStack eaten) {
        if (!bonded(player) || eaten == null || eaten.m_41619_()) return;
        State state = state(player);
        long now = player.m_284548_().m_46467_();
        // One opinion per 900 ticks; the slot is spent even for variants that match no branch
        // below and say nothing.
        if (now < state.nextFoodOpinion) return;
        state.nextFoodOpinion = now + 900L;
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        // Meat means the item's m_41473_ result is non-null and its m_38746_ is true.
        boolean meat = eaten.m_41720_().m_41473_() != null && eaten.m_41720_().m_41473_().m_38746_();
        // The first matching branch wins, so the PREDATOR phenotype is tested before the PRAETYR
        // variant.
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
            say(player, meat ? "Better. That is food worth taking." : "Plants fill your stomach. They do not satisfy us.");
        } else if (variant == SymbioteVariant.PRAETYR) {
            say(player, meat ? "That was loud life. I prefer quieter growth." : "Good. Living things can nourish without screaming.");
        } else if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) {
            say(player, "Maintain the host. The specific meal is unimportant.");
        }
    }

    public static void notePickup(ServerPlayer player, ItemStack stack) {
        if (!bonded(player) || stack == null || stack.m_41619_()) return;
        State state = state(player);
        long now = player.m_284548_().m_46467_();
        // The cooldown is stamped only after both tests pass, so a stack whose m_41791_ ordinal is
        // below 2 does not use up the 900-tick slot.
        if (now < state.nextPickupInspect || stack.m_41791_().ordinal() < 2) return;
        state.nextPickupInspect = now + 900L;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // The target is 0.8 along the look vector from m_146892_ and then 0.35 lower.
        TendrilMantle.beginPersonalityPrimaryJobs(player, player.m_284548_(), profile,
                player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.8)).m_82520_(0.0, -0.35, 0.0), 1, 28);
        say(player, "Interesting. Keep that one.");
    }

    public static void noteSound(ServerPlayer player, Vec3 soundPos, SoundSource source) {
        if (!bonded(player) || soundPos == null || source == null) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // No profile means no reaction, and no State is created.
        if (profile == null) return;
        State state = state(player);
        long now = player.m_284548_().m_46467_();
        // Squared distances are compared, so 18 blocks becomes 324; the 160-tick cooldown below is
        // stamped before the variant check and covers fear and curiosity alike.
        if (now < state.nextSoundInvestigation || player.m_20182_().m_82557_(soundPos) > 18.0 * 18.0) return;
        state.nextSoundInvestigation = now + 160L;
        // HOSTILE or WEATHER sounds frighten every variant except VIRELLE, THALASEL and VAELTHORN;
        // those three fall through to the curiosity path.
        if (source == SoundSource.HOSTILE || source == SoundSource.WEATHER) {
            SymbioteVariant variant = SymbioteVariant.forPlayer(player);
            if (variant != SymbioteVariant.VIRELLE && variant != SymbioteVariant.THALASEL && variant != SymbioteVariant.VAELTHORN) {
                state.mood = Mood.AFRAID;
                profile.addStress(3);
                // Nudge the host horizontally away from the sound.
                Vec3 away = player.m_20182_().m_82546_(soundPos);
                // A sound at the host's own position gives a zero vector, which cannot be
                // normalised, so +z is used instead.
                if (away.m_82556_() < 1.0E-4) away = new Vec3(0.0, 0.0, 1.0);
                // Example: away (3, 2, 4) drops to (3, 0, 4), normalises to (0.6, 0, 0.8) and
                // scales to (0.156, 0, 0.208); the next line adds these plus 0.04 upward.
                away = new Vec3(away.f_82479_, 0.0, away.f_82481_).m_82541_().m_82490_(0.26);
                player.m_20256_(player.m_20184_().m_82520_(away.f_82479_, 0.04, away.f_82481_));
                // Every velocity change in this class is followed by setting f_19864_ to true on
                // the moved entity.
                player.f_19864_ = true;
                sayIfReady(player, state, now, "Too loud. Get us away from that.", 24);
                // The early return means a frightened host never turns curious about the same
                // sound.
                return;
            }
        }
        // Curiosity needs interactionEnabled and no fullHiding; the cooldown is still spent when
        // this returns.
        if (!profile.interactionEnabled || profile.fullHiding) return;
        state.mood = Mood.CURIOUS;
        TendrilMantle.beginPersonalityPrimaryJobs(player, player.m_284548_(), profile, soundPos, 1, 24);
    }

    public static void rememberKiller(ServerPlayer player, LivingEntity killer) {
        // No bonded check: any player's killer is recorded, and it overwrites an earlier one along
        // with a fresh 24000-tick expiry.
        if (player == null || killer == null) return;
        player.getPersistentData().m_128362_(REVENGE_UUID, killer.m_20148_());
        player.getPersistentData().m_128356_(REVENGE_UNTIL, player.m_284548_().m_46467_() + 24000L);
    }

    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Requires a bonded stage; otherwise nothing happens and no State is created.
        if (player == null || profile == null || !profile.stage.isBonded()) return;
        State state = state(player);
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        // The State is created above before this return, so AGENT hosts still get a map entry but
        // no behaviour.
        if (variant == SymbioteVariant.AGENT) return;
        boolean recognizedPlayerData = SymbioteCompatibility.isRecognizedPlayerDataHost(player, profile);
        // Recognized hosts get their extra behaviour every 20 ticks in addition to, not instead
        // of, the normal checks.
        if (recognizedPlayerData && now % 20L == 0L) tickRecognizedVaelthorn(player, level, profile, state, now);
        // Rescue checks sit before the 20-tick return, so they run twice as often as everything
        // below.
        if (now % 10L == 0L) immediateSafety(player, level, profile, state, now);
        if (now % 20L != 0L) return;
        // territory must run before updateMood because it sets atHome, which updateMood reads;
        // revenge runs after updateMood, so its ANGRY mood lasts until the next pass.
        territory(player, level, state, now);
        updateMood(player, profile, state, now);
        threatMemory(player, level, profile, state, now);
        revenge(player, level, state, now);
        // Here now is already a multiple of 20, so these tests pick every 40th, 100th and 200th
        // tick; on a multiple of 200 every group runs in the same call.
        if (now % 40L == 0L) {
            hostCondition(player, variant, state, now);
            equipmentOpinion(player, variant, state, now);
            hunger(player, level, profile, variant, state, now);
            idleGesture(player, level, profile, variant, state, now);
        }
        if (now % 100L == 0L) {
            environment(player, level, variant, state, now);
            social(player, level, variant, state, now);
            rivalry(player, level, profile, variant, state, now);
            favoredLife(player, level, profile, variant, state, now);
        }
        if (now % 200L == 0L) sleepBehavior(player, level, profile, variant, state);
    }

    // ---------- immediate physical rescue ----------

    private static void immediateSafety(ServerPlayer player, ServerLevel level, SymbioteProfile profile, State state, long now) {
        // A dormant profile or a seized body disables both the fall catch and the creeper rescue.
        if (profile.isDormant(now) || profile.bodySeized) return;
        // The catch needs m_20159_ false, f_19789_ above 7, vertical velocity below -0.55 and an
        // elapsed cooldown.
        if (!player.m_20159_() && player.f_19789_ > 7.0F && player.m_20184_().f_82480_ < -0.55 && now >= state.nextFallCatch) {
            // Without a solid block within 4, nothing is caught and the 160-tick cooldown is not
            // spent, so the next 10-tick pass tries again.
            BlockPos anchor = solidAnchor(level, player.m_20183_(), 4);
            if (anchor != null) {
                state.nextFallCatch = now + 160L;
                TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, Vec3.m_82512_(anchor), 2, 18);
                Vec3 velocity = player.m_20184_();
                // Horizontal speed is cut to 82% and downward speed is capped at 0.18: (0.5, -1.2,
                // 0.3) becomes (0.41, -0.18, 0.246).
                player.m_20334_(velocity.f_82479_ * 0.82, Math.max(velocity.f_82480_, -0.18), velocity.f_82481_ * 0.82);
                player.f_19864_ = true;
                // f_19789_ is capped at 2.5, or left alone if already lower.
                player.f_19789_ = Math.min(player.f_19789_, 2.5F);
                state.mood = Mood.PROTECTIVE;
            }
        }
        // Only creepers within the box inflated by 5 that pass m_6084_ and have m_32310_ above 0
        // count.
        List<Creeper> creepers = level.m_6443_(Creeper.class, player.m_20191_().m_82400_(5.0),
                creeper -> creeper.m_6084_() && creeper.m_32310_() > 0);
        if (!creepers.isEmpty() && now >= state.nextCreeperRescue) {
            Creeper nearestCreeper = creepers.get(0);
            // Picks the smallest squared distance; on a tie the earlier list entry stays.
            for (Creeper c : creepers) if (c.m_20280_(player) < nearestCreeper.m_20280_(player)) nearestCreeper = c;
            state.nextCreeperRescue = now + 160L;
            Vec3 away = player.m_20182_().m_82546_(nearestCreeper.m_20182_());
            // A creeper at the exact same position would give a zero vector, so +x is used
            // instead.
            if (away.m_82556_() < 1.0E-4) away = new Vec3(1.0, 0.0, 0.0);
            away = away.m_82541_();
            // The strike is started before the push, while the creeper's position is still the
            // reference.
            TendrilMantle.passiveStrike(player, level, nearestCreeper, 2, 5);
            player.m_5997_(away.f_82479_ * 0.9, 0.25, away.f_82481_ * 0.9);
            player.f_19864_ = true;
        }
    }

    // ---------- mood & bodily language ----------

    private static void updateMood(ServerPlayer player, SymbioteProfile profile, State state, long now) {
        // Mood is chosen by strict priority: hunger, low health, an active threat, stress, home, a
        // random chance of curiosity, then CALM.
        Mood previous = state.mood;
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        // Hunger of 25 or less wins even at low health; NEGATIVE-phenotype variants never become
        // HUNGRY.
        if (profile.hunger <= 25 && variant.mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE) state.mood = Mood.HUNGRY;
        else if (player.m_21223_() <= Math.max(6.0F, player.m_21233_() * 0.28F)) state.mood = Mood.PROTECTIVE;
        else if (state.threatUuid != null && now < state.threatUntil) state.mood = state.lastHurtAmount >= 8.0F ? Mood.ANGRY : Mood.ALERT;
        else if (profile.stress >= 75) state.mood = Mood.AFRAID;
        else if (state.atHome) state.mood = Mood.CALM;
        else if (profile.interactionEnabled && player.m_217043_().m_188503_(4) == 0) state.mood = Mood.CURIOUS;
        else state.mood = Mood.CALM;
        // A gesture plays only when the mood actually changes and at most once per 120 ticks; a
        // change made during the cooldown is never gestured later.
        if (previous != state.mood && now >= state.nextMoodGesture) {
            state.nextMoodGesture = now + 120L;
            moodGesture(player, player.m_284548_(), profile, state.mood);
        }
    }

    private static void moodGesture(ServerPlayer player, ServerLevel level, SymbioteProfile profile, Mood mood) {
        // Skipped while m_20159_ is true.
        if (player.m_20159_()) return;
        // Every target is offset from a point 1 block above the host.
        Vec3 base = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
        Vec3 look = player.m_20154_();
        Vec3 target = switch (mood) {
            // The cross product of look and up is sideways, so a calm tendril drifts 0.65 to one
            // side.
            case CALM -> base.m_82549_(look.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_().m_82490_(0.65));
            case ALERT, PROTECTIVE -> base.m_82549_(look.m_82490_(1.8)).m_82520_(0.0, 0.45, 0.0);
            case HUNGRY -> base.m_82549_(look.m_82490_(1.2)).m_82520_(0.0, -0.15, 0.0);
            case ANGRY -> base.m_82549_(look.m_82490_(2.4)).m_82520_(0.0, 0.8, 0.0);
            case CURIOUS -> base.m_82549_(look.m_82490_(1.5)).m_82520_(0.0, 0.15, 0.0);
            // The negative scale puts the AFRAID target 0.7 behind the host.
            case AFRAID -> base.m_82549_(look.m_82490_(-0.7)).m_82520_(0.0, 0.25, 0.0);
        };
        // ANGRY and PROTECTIVE pass 2 instead of 1 for the count argument.
        TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, target,
                mood == Mood.ANGRY || mood == Mood.PROTECTIVE ? 2 : 1, 24);
    }

    private static void threatMemory(ServerPlayer player, ServerLevel level, SymbioteProfile profile, State state, long now) {
        // An expired or absent threat is cleared here, which also keeps updateMood from seeing a
        // stale UUID.
        if (state.threatUuid == null || now >= state.threatUntil) { state.threatUuid = null; return; }
        Entity raw = level.m_8791_(state.threatUuid);
        // A threat that is no longer in this level, not a LivingEntity, or fails m_6084_ is
        // forgotten.
        if (!(raw instanceof LivingEntity threat) || !threat.m_6084_()) { state.threatUuid = null; return; }
        // Beyond 20 blocks (400 squared) the threat is remembered but left alone; it is acted on
        // only every 40th tick although this runs every 20.
        if (player.m_20280_(threat) > 20.0 * 20.0 || now % 40L != 0L) return;
        TendrilMantle.passiveStrike(player, level, threat, 3, 8);
        if (threat instanceof Enemy) {
            // Only Enemy threats get the extras. A ranged lead of more than 5 (for example 12
            // ranged against 6 melee) applies f_19597_ for 35 ticks at amplifier 1.
            if (state.rangedActions > state.meleeActions + 5) threat.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 1, true, false, false));
            else if (state.meleeActions > state.rangedActions + 5 && player.m_20280_(threat) > 16.0) {
                Vec3 pull = player.m_20182_().m_82546_(threat.m_20182_());
                if (pull.m_82556_() > 1.0E-4) {
                    threat.m_20256_(threat.m_20184_().m_82549_(pull.m_82541_().m_82490_(0.24)));
                    threat.f_19864_ = true;
                }
            }
            // At home the amount given to m_6469_ is at least 2, for example 3.5 for a
            // passiveDamage of 10.
            if (state.atHome) threat.m_6469_(player.m_269291_().m_269075_(player), Math.max(2.0F, TendrilMantle.passiveDamage(profile) * 0.35F));
        }
    }

    private static void revenge(ServerPlayer player, ServerLevel level, State state, long now) {
        // Runs from persistent data, so revenge continues after clear or a new State.
        if (!player.getPersistentData().m_128403_(REVENGE_UUID)) return;
        // After expiry both keys are removed together, so later calls stop at the check above.
        if (now > player.getPersistentData().m_128454_(REVENGE_UNTIL)) {
            player.getPersistentData().m_128473_(REVENGE_UUID);
            player.getPersistentData().m_128473_(REVENGE_UNTIL);
            return;
        }
        Entity raw = level.m_8791_(player.getPersistentData().m_128342_(REVENGE_UUID));
        // The killer must be in this level, pass m_6084_, and be within 24 blocks (576 squared);
        // otherwise the record waits without expiring early.
        if (!(raw instanceof LivingEntity killer) || !killer.m_6084_() || player.m_20280_(killer) > 24.0 * 24.0) return;
        state.threatUuid = killer.m_20148_();
        // Overwrites any other threat for 1200 ticks each pass while the killer stays in range.
        state.threatUntil = now + 1200L;
        state.mood = Mood.ANGRY;
        if (now >= state.nextRevengeCallout) { state.nextRevengeCallout = now + 1200L; say(player, "That one killed you. I remember."); }
    }

    // ---------- utility awareness ----------

    private static void hostCondition(ServerPlayer player, SymbioteVariant variant, State state, long now) {
        // Only the first matching condition is spoken, in the order health, food, m_6060_,
        // m_20146_, then the two effects.
        if (now < state.nextConditionCallout) return;
        String line = null;
        if (player.m_21223_() <= player.m_21233_() * 0.25F) line = "You are hurt. Stop pretending otherwise.";
        else if (player.m_36324_().m_38702_() <= 5) line = "The host is starving. Eat.";
        else if (player.m_6060_()) line = variant == SymbioteVariant.ALL_BLACK ? "Fire is beneath us." : "Burning. Move.";
        else if (player.m_20146_() <= 45) line = "Air. Now.";
        else if (player.m_21023_(MobEffects.f_19614_)) line = "Something is poisoning the host.";
        else if (player.m_21023_(MobEffects.f_19615_)) line = "That decay is inside us.";
        // The 700-tick cooldown starts only when a line is said, so a healthy host is re-checked
        // every 40 ticks.
        if (line != null) { state.nextConditionCallout = now + 700L; say(player, line); }
    }

    private static void environment(ServerPlayer player, ServerLevel level, SymbioteVariant variant, State state, long now) {
        // The key joins the dimension id with three level flags, so any change of dimension or
        // flag counts as a new environment.
        String env = level.m_46472_().m_135782_() + "|" + level.m_46471_() + "|" + level.m_46470_() + "|" + level.m_46462_();
        // lastEnvironment is updated even when no branch below speaks, so a silent change is not
        // reconsidered until the environment changes again.
        if (env.equals(state.lastEnvironment) || now < state.nextEnvironmentLine) return;
        state.lastEnvironment = env;
        state.nextEnvironmentLine = now + 900L;
        // Dimension checks come first, so weather and time lines are only possible outside the
        // f_46429_ and f_46430_ dimensions.
        if (level.m_46472_() == Level.f_46429_) say(player, variant == SymbioteVariant.PRAETYR ? "Too much heat. Too little living green." : "This place is all pressure and hunger.");
        else if (level.m_46472_() == Level.f_46430_) say(player, variant == SymbioteVariant.ALL_BLACK ? "This emptiness almost remembers me." : "There is too little life here. I can hear the absence.");
        else if (level.m_46470_()) say(player, variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? "Good. The storm hides movement." : "The storm is masking the world around us.");
        else if (level.m_46471_() && variant == SymbioteVariant.PRAETYR) say(player, "Rain. Good. Let it reach us.");
        else if (level.m_46462_() && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) say(player, "Night is better. Less light. More prey moving carelessly.");
    }

    private static void hunger(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, State state, long now) {
        // Runs only at hunger 30 or below and never for NEGATIVE phenotypes.
        if (profile.hunger > 30 || variant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE || now < state.nextHungerGesture) return;
        // Stamped before the search, so an empty area still costs 400 ticks.
        state.nextHungerGesture = now + 400L;
        // Other players, symbiote masses and villagers are excluded; the first list entry is used,
        // not the nearest.
        List<LivingEntity> food = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(8.0),
                e -> e.m_6084_() && e != player && !(e instanceof ServerPlayer) && !(e instanceof SymbioteMassEntity) && !(e instanceof Villager));
        if (!food.isEmpty()) {
            TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, food.get(0).m_20191_().m_82399_(), 1, 28);
            sayIfReady(player, state, now, variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? "There. Food." : "We need to eat soon.", 30);
        }
    }

    private static void equipmentOpinion(ServerPlayer player, SymbioteVariant variant, State state, long now) {
        ItemStack held = player.m_21205_();
        // A held stack is keyed by its item's toString and an empty hand by "empty", so only a
        // switch to a different item triggers an opinion.
        String key = held.m_41619_() ? "empty" : held.m_41720_().toString();
        // During the cooldown lastHeldItem is not updated, so a switch made then is judged once
        // the cooldown ends.
        if (key.equals(state.lastHeldItem) || now < state.nextEquipmentLine) return;
        state.lastHeldItem = key;
        String line = null;
        if (held.m_41720_() instanceof BowItem || held.m_41720_() instanceof CrossbowItem) line = variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? "Distance again. I would rather reach them myself." : "Range is useful. I can keep them still for you.";
        else if ((held.m_41720_() instanceof SwordItem || held.m_41720_() instanceof AxeItem) && state.meleeActions > state.rangedActions + 5) line = "You favor close combat. I have noticed.";
        else if (held.m_41720_() instanceof ShieldItem && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN) line = "Good. Protect the body while I protect the openings.";
        // Switching to an item with no line uses up the change but leaves the 1800-tick cooldown
        // unstarted.
        if (line != null) { state.nextEquipmentLine = now + 1800L; say(player, line); }
    }

    private static void idleGesture(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, State state, long now) {
        // Skipped while m_20159_ is true, for ALL_BLACK, during the cooldown, and for 160 ticks
        // after combat.
        if (player.m_20159_() || variant == SymbioteVariant.ALL_BLACK || now < state.nextIdleGesture || now - state.lastCombatTick < 160L) return;
        // The next gesture comes 18 seconds plus a random number of seconds from m_188503_(22),
        // converted to ticks by the factor of 20.
        state.nextIdleGesture = now + 20L * (18L + player.m_217043_().m_188503_(22));
        // About one pass in three tries a solid block within 2; when none is found it falls back
        // to the sideways reach below.
        if (player.m_217043_().m_188503_(3) == 0) {
            BlockPos wall = solidAnchor(level, player.m_20183_(), 2);
            if (wall != null) { TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, Vec3.m_82512_(wall), 1, 48); return; }
        }
        Vec3 side = player.m_20154_().m_82537_(new Vec3(0.0, 1.0, 0.0));
        // Looking straight up or down makes the cross product zero, so +x stands in before
        // normalising.
        if (side.m_82556_() < 1.0E-4) side = new Vec3(1.0, 0.0, 0.0); else side = side.m_82541_();
        TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, player.m_20182_().m_82520_(0.0, 0.9, 0.0)
                .m_82549_(side.m_82490_(player.m_217043_().m_188499_() ? 0.75 : -0.75)), 1, 28);
    }

    private static void favoredLife(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, State state, long now) {
        // Each branch sets its own cooldown only when it finds something, so an empty area is
        // re-checked every 100-tick pass.
        if (now < state.nextLifeOpinion) return;
        if (variant == SymbioteVariant.PRAETYR) {
            List<Bee> bees = level.m_6443_(Bee.class, player.m_20191_().m_82400_(10.0), LivingEntity::m_6084_);
            if (!bees.isEmpty()) { state.nextLifeOpinion = now + 1800L; TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, bees.get(0).m_20191_().m_82399_(), 1, 25); say(player, "Small pollinator. Useful. Leave it alone."); }
        } else if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
            List<Animal> prey = level.m_6443_(Animal.class, player.m_20191_().m_82400_(10.0), LivingEntity::m_6084_);
            // Predators point at animals only while hunger is below 70.
            if (!prey.isEmpty() && profile.hunger < 70) { state.nextLifeOpinion = now + 1500L; TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, prey.get(0).m_20191_().m_82399_(), 1, 25); say(player, "That one smells useful."); }
        } else if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN) {
            List<Villager> villagers = level.m_6443_(Villager.class, player.m_20191_().m_82400_(10.0), LivingEntity::m_6084_);
            // Guardians react to villagers on roughly one pass in three.
            if (!villagers.isEmpty() && player.m_217043_().m_188503_(3) == 0) { state.nextLifeOpinion = now + 2000L; say(player, "They are not a threat. Let them work."); }
        }
    }

    private static void tickRecognizedVaelthorn(ServerPlayer player, ServerLevel level,
            SymbioteProfile profile, State state, long now) {
        if (now >= state.nextVaelRecognizedLine) {
            // Spoken lines come 18 seconds plus a random m_188503_(18) seconds apart.
            state.nextVaelRecognizedLine = now + 20L * (18L + player.m_217043_().m_188503_(18));
            String[] lines = {
                    "I am watching with you. Continue.",
                    "Your decision. I will support it.",
                    "I see the path you chose. I am with you.",
                    "No correction is necessary. We move together.",
                    "I will handle what your hands cannot reach.",
                    "The surroundings are changing. I am paying attention.",
                    "You lead. I will control the space around us.",
                    "I recognize your intent. Proceed."
            };
            // The random index is always within the array because it is drawn with the array's
            // length.
            say(player, lines[player.m_217043_().m_188503_(lines.length)]);
        }
        // World interaction needs interactionEnabled, no fullHiding, m_20159_ false, an elapsed
        // cooldown and 80 ticks since the last combat.
        if (!profile.interactionEnabled || profile.fullHiding || player.m_20159_()
                || now < state.nextVaelWorldInteraction || now - state.lastCombatTick < 80L) {
            return;
        }
        // Stamped before the choice below, so every branch shares a 5-plus-random-seconds delay.
        state.nextVaelWorldInteraction = now + 20L * (5L + player.m_217043_().m_188503_(7));
        state.mood = Mood.CURIOUS;
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(7.0),
                e -> e != player && e.m_6084_() && !(e instanceof Enemy)
                        && !(e instanceof ArmorStand));
        // About two passes in three reach toward a random non-Enemy, non-ArmorStand creature
        // within 7 blocks.
        if (!nearby.isEmpty() && player.m_217043_().m_188503_(3) != 0) {
            LivingEntity target = nearby.get(player.m_217043_().m_188503_(nearby.size()));
            TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile,
                    target.m_20191_().m_82399_(), 1, 30);
            return;
        }
        // Otherwise a coin flip reaches a solid block within 3; without one or on a failed flip,
        // the free reach below runs.
        BlockPos anchor = solidAnchor(level, player.m_20183_(), 3);
        if (anchor != null && player.m_217043_().m_188499_()) {
            TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile,
                    Vec3.m_82512_(anchor), 1, 34);
            return;
        }
        Vec3 look = player.m_20154_();
        Vec3 side = look.m_82537_(new Vec3(0.0, 1.0, 0.0));
        if (side.m_82556_() < 1.0E-4) side = new Vec3(1.0, 0.0, 0.0); else side = side.m_82541_();
        // The free target is 1 block up, 1.4 plus up to 1.2 random blocks ahead, and up to 0.75
        // blocks to either side.
        Vec3 target = player.m_20182_().m_82520_(0.0, 1.0, 0.0)
                .m_82549_(look.m_82490_(1.4 + player.m_217043_().m_188500_() * 1.2))
                .m_82549_(side.m_82490_((player.m_217043_().m_188500_() - 0.5) * 1.5));
        TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, target, 1, 28);
    }

    private static void social(ServerPlayer player, ServerLevel level, SymbioteVariant variant, State state, long now) {
        // Considers other players that pass m_6084_ within 12 blocks (144 squared) in this level.
        List<ServerPlayer> nearby = level.m_8795_(candidate -> candidate != player && candidate.m_6084_()
                && candidate.m_20280_(player) <= 12.0 * 12.0);
        if (nearby.isEmpty()) return;
        // Only the first such player is considered each pass, even if several are nearby.
        ServerPlayer other = nearby.get(0);
        SymbioteProfile otherProfile = SymbioteTracker.get(level).peek(other.m_20148_());
        // An unbonded neighbour stops here without spending the pair cooldown.
        if (otherProfile == null || !otherProfile.stage.isBonded()) return;
        String selfId = player.m_20148_().toString();
        String otherId = other.m_20148_().toString();
        // The smaller UUID string comes first, so players A and B always build the key "A:B" no
        // matter who runs this.
        String pair = selfId.compareTo(otherId) < 0 ? selfId + ":" + otherId : otherId + ":" + selfId;
        if (now < SOCIAL_COOLDOWN.getOrDefault(pair, 0L)) return;
        SOCIAL_COOLDOWN.put(pair, now + 2400L);
        // Once there are more than 256 pairs, expired entries are pruned; the entry just written
        // is in the future and survives.
        if (SOCIAL_COOLDOWN.size() > 256) SOCIAL_COOLDOWN.entrySet().removeIf(entry -> entry.getValue() < now);
        SymbioteVariant otherVariant = SymbioteVariant.forPlayer(other);
        loadFamiliar(player, state);
        // Set.add returns false for an id already present, which marks the other player as
        // familiar.
        boolean familiar = !state.familiarPlayers.add(other.m_20148_());
        // Persistent data is rewritten only when a new player was added.
        if (!familiar) saveFamiliar(player, state);
        String line;
        if (variant == SymbioteVariant.ALL_BLACK) line = "Another bonded creature. It knows what stands before it.";
        else if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR && otherVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) line = familiar ? "That one again. Still alive." : "Another hunter. Watch it.";
        else if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL && otherVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL) line = familiar ? "The other Royal returns." : "Royal blood. Do not mistake familiarity for submission.";
        else if (otherVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) line = "Negative. Keep your distance.";
        else line = familiar ? "I recognize that host pair." : "Another bonded host. I am watching them.";
        say(player, line);
        // The other host answers only on a first meeting, and its own familiar set is not updated
        // here.
        if (!familiar) {
            String response = otherVariant == SymbioteVariant.ALL_BLACK ? "I am aware." : otherVariant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? "I see you too." : "We recognize you.";
            say(other, response);
        }
    }

    private static void rivalry(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, State state, long now) {
        // NEGATIVE phenotypes, ALL_BLACK and hosts on cooldown skip rivalry.
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE || variant == SymbioteVariant.ALL_BLACK || now < state.nextRivalryGesture) return;
        List<SymbioteMassEntity> masses = level.m_6443_(SymbioteMassEntity.class, player.m_20191_().m_82400_(6.0),
                mass -> mass.m_6084_() && !mass.isAllBlackFollower() && !mass.isHosting());
        if (masses.isEmpty()) return;
        // The 700-tick cooldown starts only when a mass is found.
        state.nextRivalryGesture = now + 700L;
        SymbioteMassEntity mass = masses.get(0);
        TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, mass.m_20191_().m_82399_(), 1, 30);
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR || variant.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL) {
            say(player, "It is too close to my host.");
            Vec3 away = mass.m_20182_().m_82546_(player.m_20182_());
            // The mass is pushed away from the host by 0.28; a mass at the exact host position is
            // not moved.
            if (away.m_82556_() > 1.0E-4) { mass.m_20256_(mass.m_20184_().m_82549_(away.m_82541_().m_82490_(0.28))); mass.f_19864_ = true; }
        }
    }

    private static void sleepBehavior(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, State state) {
        // Sampled only every 200 ticks, so a sleep that starts and ends between samples produces
        // nothing.
        if (player.m_5803_()) {
            // wasSleeping makes the reaction fire once per sleep and is reset on the first awake
            // sample.
            if (!state.wasSleeping) {
                state.wasSleeping = true;
                // The two tendrils go 0.8 blocks to either side along x and 0.7 blocks up.
                TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, player.m_20182_().m_82520_(0.8, 0.7, 0.0), 1, 80);
                TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, player.m_20182_().m_82520_(-0.8, 0.7, 0.0), 1, 80);
                if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) say(player, "Sleep. I will keep listening.");
                else if (variant == SymbioteVariant.ALL_BLACK) say(player, "Rest. Nothing here will touch what is mine.");
            }
        } else state.wasSleeping = false;
    }

    private static void territory(ServerPlayer player, ServerLevel level, State state, long now) {
        BlockPos pos = player.m_20183_();
        String dim = level.m_46472_().m_135782_().toString();
        // The saved home is loaded into State once, the first time territory runs with no home in
        // memory.
        if (state.homePos == null && player.getPersistentData().m_128471_(HOME_KNOWN)) {
            state.homePos = BlockPos.m_122022_(player.getPersistentData().m_128454_(HOME_POS));
            state.homeDimension = player.getPersistentData().m_128461_(HOME_DIM);
        }
        // The anchor restarts its timer after a dimension change or moving more than 16 blocks
        // (256 squared) from it.
        if (!dim.equals(state.anchorDimension) || state.anchorPos.m_123331_(pos) > 16.0 * 16.0) {
            state.anchorPos = pos.m_7949_(); state.anchorDimension = dim; state.anchorSince = now;
        }
        // Staying near one anchor for 6000 ticks fixes the home once; after that homePos is never
        // reassigned here.
        if (state.homePos == null && now - state.anchorSince >= 6000L) {
            state.homePos = state.anchorPos.m_7949_(); state.homeDimension = dim;
            player.getPersistentData().m_128379_(HOME_KNOWN, true);
            // The position is stored as the packed long from m_121878_ and read back with
            // BlockPos.m_122022_.
            player.getPersistentData().m_128356_(HOME_POS, state.homePos.m_121878_());
            player.getPersistentData().m_128359_(HOME_DIM, state.homeDimension);
            say(player, "We keep returning here. I know this place now.");
        }
        // At home means the same dimension and within 24 blocks (576 squared) of the home
        // position.
        state.atHome = state.homePos != null && state.homeDimension.equals(dim) && state.homePos.m_123331_(pos) <= 24.0 * 24.0;
    }

    private static BlockPos solidAnchor(ServerLevel level, BlockPos center, int radius) {
        // Searches outward ring by ring, lowest dy first, only along the four axis directions;
        // radius 2 checks up to 32 positions and no diagonals.
        for (int r = 1; r <= radius; r++) for (int dy = -1; dy <= 2; dy++) {
            BlockPos[] candidates = { center.m_7918_(r, dy, 0), center.m_7918_(-r, dy, 0), center.m_7918_(0, dy, r), center.m_7918_(0, dy, -r) };
            // Returns the first position that fails m_60795_ and whose fluid state passes
            // m_76178_, or null if none does.
            for (BlockPos p : candidates) if (!level.m_8055_(p).m_60795_() && level.m_8055_(p).m_60819_().m_76178_()) return p;
        }
        return null;
    }

    private static void loadFamiliar(ServerPlayer player, State state) {
        // Loads only while the set is empty, so it effectively reads the stored list once per
        // State.
        if (!state.familiarPlayers.isEmpty()) return;
        String raw = player.getPersistentData().m_128461_(FAMILIAR);
        if (raw.isBlank()) return;
        // Entries that are not valid UUIDs are skipped without failing the load.
        for (String part : raw.split(",")) try { state.familiarPlayers.add(UUID.fromString(part)); } catch (IllegalArgumentException ignored) {}
    }

    private static void saveFamiliar(ServerPlayer player, State state) {
        StringBuilder out = new StringBuilder(); int count = 0;
        // At most 32 ids are written, comma-separated, in HashSet iteration order, so which ones
        // are kept past 32 is not defined.
        for (UUID id : state.familiarPlayers) { if (count++ >= 32) break; if (out.length() > 0) out.append(','); out.append(id); }
        player.getPersistentData().m_128359_(FAMILIAR, out.toString());
    }

    private static boolean bonded(ServerPlayer player) {
        if (player == null) return false;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // True only when a profile exists and its stage is bonded.
        return p != null && p.stage.isBonded();
    }

    /**
     * A new State starts its territory anchor at the player's current tick and position.
     */
    private static State state(ServerPlayer player) { return STATES.computeIfAbsent(player.m_20148_(), id -> new State(player.m_284548_().m_46467_(), player.m_20183_())); }

    private static void sayIfReady(ServerPlayer player, State state, long now, String line, int seconds) {
        // One dialogue cooldown is shared by every sayIfReady caller; seconds are turned into
        // ticks with the factor of 20.
        if (now >= state.nextDialogue) { state.nextDialogue = now + 20L * seconds; say(player, line); }
    }

    private static void say(ServerPlayer player, String line) {
        // Null players and null or blank lines are dropped silently.
        if (player != null && line != null && !line.isBlank()) ModNetwork.sendGuiMessage(player, line);
    }

    private static final class State {
        Mood mood = Mood.CALM;
        long lastHurtTick; long lastCombatTick; long threatUntil;
        /**
         * next* fields hold ticks at which an action is allowed again; they start at 0, so each
         * first check passes immediately.
         */
        long nextDialogue; long nextConditionCallout; long nextEnvironmentLine; long nextEquipmentLine; long nextFoodOpinion; long nextPetDefense; long nextFallCatch; long nextCreeperRescue;
        long nextMoodGesture; long nextHungerGesture; long nextIdleGesture; long nextLifeOpinion; long nextRivalryGesture; long nextRevengeCallout; long nextSoundInvestigation; long nextPickupInspect;
        long nextVaelRecognizedLine; long nextVaelWorldInteraction;
        float lastHurtAmount; UUID threatUuid; int meleeActions; int rangedActions;
        /**
         * Empty strings make the first held-item and environment checks count as changes.
         */
        String lastHeldItem = ""; String lastEnvironment = "";
        final Set<UUID> familiarPlayers = new HashSet<>();
        /**
         * anchorPos and anchorSince track where the host has lingered; homePos stays null until
         * territory fixes or loads it.
         */
        BlockPos anchorPos; BlockPos homePos; String anchorDimension = "", homeDimension = ""; long anchorSince; boolean atHome; boolean wasSleeping;
        State(long now, BlockPos pos) { anchorSince = now; anchorPos = pos.m_7949_(); }
    }
}
