/*
 * Drives companion reactions for players bonded to a symbiote and suppresses loot from consumed
 * entities and from victims of wild masses. End-phase server player ticks track sleep and riding
 * changes every tick. A 40-tick awareness pass then runs mood, home, environment, social, gesture,
 * equipment and revenge checks, each on its own timer. Hurt, death and pickup events store threat
 * type, protective window, combat-style counts, seen rare items and known hosts in player
 * persistent data, and killer records in REVENGE. STATE and REVENGE are in-memory maps keyed by
 * player UUID and cleared on logout.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Event-driven companion behaviors that stay active while gameplay is moving.
 */
public final class SymbioteLivingBehaviorEvents {
    /**
     * Per-player timers and last-seen flags; an entry is dropped when the player is unbonded or
     * logs out, so its timers restart from zero.
     */
    private static final Map<UUID, State> STATE = new HashMap<>();
    /**
     * Pending revenge targets set on death; an entry is removed once the killer is spotted, once
     * it expires, or on logout.
     */
    private static final Map<UUID, Revenge> REVENGE = new HashMap<>();

    private SymbioteLivingBehaviorEvents() {}

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Start-phase and client ticks are ignored, so the body runs once per server tick per
        // player.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        ServerLevel level = p.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(p.m_20148_());
        // Losing the bond discards the state, so re-bonding starts with fresh timers and a fresh
        // mood.
        if (profile == null || !profile.stage.isBonded()) { STATE.remove(p.m_20148_()); return; }
        SymbioteVariant v = SymbioteVariant.forPlayer(p); if (v == null) return;
        long now = level.m_46467_();
        // A new State has every deadline at 0, so the first awareness pass after creation runs
        // every check at once.
        State s = STATE.computeIfAbsent(p.m_20148_(), id -> new State());

        boolean sleeping = p.m_5803_();
        // Sleep and riding transitions are compared on every tick, ahead of the throttle, so each
        // change sends exactly one message.
        if (sleeping != s.sleeping) {
            s.sleeping = sleeping;
            ModNetwork.sendGuiMessage(p, sleeping ? sleepLine(v) : "You are awake. I am still here.");
            if (sleeping) gesture(p, v, true);
        }
        boolean riding = p.m_20159_();
        if (riding != s.riding) { s.riding = riding; if (riding) ModNetwork.sendGuiMessage(p, "I will keep the tendrils close while we ride."); }

        // Everything below runs at most once per 40 ticks, so each later deadline fires on the
        // first pass at or after it.
        if (now < s.nextAwareness) return;
        s.nextAwareness = now + 40L;
        String mood = computeMood(p, profile, v);
        // The new mood is always recorded, but a line is sent only once more than 400 ticks have
        // passed since the last one. A change at 1000 speaks and sets 1400; a change at 1040 is
        // stored silently.
        if (!mood.equals(s.mood)) { s.mood = mood; if (now > s.nextMoodLine) { s.nextMoodLine = now + 400L; ModNetwork.sendGuiMessage(p, moodLine(mood, v)); } }
        updateHome(p, s, now);
        if (now >= s.nextEnvironment) { s.nextEnvironment = now + 300L; environment(p, v, s); }
        if (now >= s.nextSocial) { s.nextSocial = now + 200L; social(p, level, v, s); }
        // The interval is 300 plus a random 0–499, so 300–799 ticks. While riding, the timer is
        // not advanced, so a gesture fires on the first pass after dismounting.
        if (now >= s.nextGesture && !riding) { s.nextGesture = now + 300L + p.m_217043_().m_188503_(500); idleGesture(p, level, v, s); }
        if (now >= s.nextEquipment) { s.nextEquipment = now + 900L; equipmentOpinion(p, v); }
        revenge(p, level, v, now);
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Three independent sections follow (hurt bonded player, hurt pet of a bonded owner,
        // bonded attacker), and one hit can trigger several of them.
        if (event.getEntity() instanceof ServerPlayer p) {
            SymbioteProfile profile = SymbioteTracker.get(p.m_284548_()).peek(p.m_20148_());
            if (profile != null && profile.stage.isBonded()) {
                Entity attacker = event.getSource().m_7639_();
                // Each hit from a living attacker overwrites su_threat_type with that attacker's
                // entity type id.
                if (attacker instanceof LivingEntity le) p.getPersistentData().m_128359_("su_threat_type", BuiltInRegistries.f_256780_.m_7981_(le.m_6095_()).toString());
                // Health after the incoming amount is compared to a quarter of max. With max 20,
                // health 8 and amount 4, 4 <= 5 triggers it. Every qualifying hit repeats the
                // effect and message.
                if (p.m_21223_() - event.getAmount() <= p.m_21233_() * 0.25f) {
                    // computeMood reports "protective" for 600 ticks from now; the 100-tick effect
                    // is created with its visibility flags off.
                    p.getPersistentData().m_128356_("su_protective_until", p.m_284548_().m_46467_() + 600L);
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 0, false, false, false));
                    ModNetwork.sendGuiMessage(p, "Enough. I am not letting them take you from me.");
                }
            }
        }
        if (event.getEntity() instanceof TamableAnimal pet && pet.m_21805_() != null && pet.m_9236_() instanceof ServerLevel serverLevel) {
            // Owner lookup by UUID returns null when the owner is not on the server.
            ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(pet.m_21805_());
            // An offline or unbonded owner skips only this reaction, so the style tally below
            // still runs.
            SymbioteProfile profile = owner == null ? null : SymbioteTracker.get(serverLevel).peek(owner.m_20148_());
            if (profile != null && profile.stage.isBonded()) {
                Entity src = event.getSource().m_7639_();
                // The owner must be within the 144.0 bound (12 squared) of the pet.
                if (src instanceof LivingEntity attacker && owner.m_20280_(pet) < 144.0) {
                    // away points from pet to attacker; the 0.01 guard skips a near-zero vector
                    // before normalizing. An attacker 3 blocks east gets (0.8, 0.25, 0).
                    Vec3 away = attacker.m_20182_().m_82546_(pet.m_20182_());
                    if (away.m_82556_() > 0.01) attacker.m_5997_(away.m_82541_().f_82479_ * 0.8, 0.25, away.m_82541_().f_82481_ * 0.8);
                    ModNetwork.sendGuiMessage(owner, "That one touched our companion.");
                }
            }
        }
        Entity src = event.getSource().m_7639_();
        if (src instanceof ServerPlayer sourcePlayer) {
            SymbioteProfile profile = SymbioteTracker.get(sourcePlayer.m_284548_()).peek(sourcePlayer.m_20148_());
            if (profile != null && profile.stage.isBonded()) {
                // Any hit whose direct entity is not the player itself, such as a projectile,
                // counts as ranged.
                boolean ranged = event.getSource().m_7640_() != sourcePlayer;
                // Counts accumulate one per hit for equipmentOpinion to compare.
                sourcePlayer.getPersistentData().m_128405_(ranged ? "su_style_ranged" : "su_style_melee", sourcePlayer.getPersistentData().m_128451_(ranged ? "su_style_ranged" : "su_style_melee") + 1);
            }
        }
    }

    // Consumed entities and victims of wild masses drop nothing.
    @SubscribeEvent
    public static void consumedDrops(LivingDropsEvent event) {
        // The consumed flag takes precedence; when absent, drops are cleared only if a wild mass
        // made the kill.
        if (event.getEntity().getPersistentData().m_128471_("SU_SymbioteConsumed")) { event.getDrops().clear(); return; }
        SymbioteMassEntity wildKiller = wildSymbioteKiller(event);
        if (wildKiller != null) event.getDrops().clear();
    }

    /**
     * A mass counts as the killer either as the causing entity or as the owner of the tendril that
     * dealt the hit.
     */
    private static SymbioteMassEntity wildSymbioteKiller(LivingDropsEvent event) {
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof SymbioteMassEntity mass && isWildLootSuppressor(mass)) return mass;
        Entity direct = event.getSource().m_7640_();
        if (direct instanceof TendrilFxEntity tendril && tendril.getOwner() instanceof SymbioteMassEntity mass && isWildLootSuppressor(mass)) return mass;
        return null;
    }

    private static boolean isWildLootSuppressor(SymbioteMassEntity mass) {
        // A mass suppresses loot only if it passes m_6084_ and has none of the four role flags.
        return mass != null && mass.m_6084_() && !mass.isFormerPlayerDrop() && !mass.isSeparationAssist()
            && !mass.isAllBlackFollower() && !mass.isVaelServant();
    }

    @SubscribeEvent
    public static void consumedExperience(LivingExperienceDropEvent event) {
        if (!event.getEntity().getPersistentData().m_128471_("SU_SymbioteConsumed")) return;
        event.setDroppedExperience(0);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Only living killers are recorded, for 12000 ticks; a later death replaces any earlier
        // record for the same player.
        if (event.getEntity() instanceof ServerPlayer p && event.getSource().m_7639_() instanceof LivingEntity killer)
            REVENGE.put(p.m_20148_(), new Revenge(killer.m_20148_(), p.m_9236_().m_46467_() + 12000L));
    }

    @SubscribeEvent
    public static void pickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Reserved items are blocked even for unbonded players, because this runs before the bond
        // check.
        if (TendrilMantle.isCollectionReserved(event.getItem(), p.m_284548_().m_46467_())) { event.setCanceled(true); return; }
        SymbioteProfile profile = SymbioteTracker.get(p.m_284548_()).peek(p.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        ItemStack stack = event.getItem().m_32055_();
        if (stack.m_41619_() || stack.m_41791_() == Rarity.COMMON) return;
        // The registry id becomes the tag key with ':' turned to '_', so "minecraft:nether_star"
        // becomes "minecraft_nether_star".
        String key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().replace(':', '_');
        CompoundTag seen = p.getPersistentData().m_128469_("su_seen_rare");
        if (seen.m_128471_(key)) return;
        // The updated tag is put back under su_seen_rare so that a freshly created tag is stored;
        // each rare item type gets one reaction per player.
        seen.m_128379_(key, true); p.getPersistentData().m_128365_("su_seen_rare", seen);
        SymbioteVariant v = SymbioteVariant.forPlayer(p);
        if (v != null) {
            // The tendril reaches the item's position raised 0.25; the message is still sent when
            // there is no variant.
            TendrilFxEntity tendril = TendrilFxEntity.spawnGrabAtPoint(p.m_284548_(), p, event.getItem().m_20182_().m_82520_(0.0, 0.25, 0.0), 24, v.parentStrain());
            tendril.setVisualVariantOrdinal(v.ordinal());
        }
        ModNetwork.sendGuiMessage(p, "Interesting. Keep that. I want to remember it.");
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { UUID id = event.getEntity().m_20148_(); STATE.remove(id); REVENGE.remove(id); }

    public static void onCommand(ServerPlayer p, int action) {
        State s = STATE.get(p.m_20148_());
        // Only players with a State entry can get a reply, and only when the random draw from 0–4
        // is 0, about one command in five.
        if (s != null && p.m_217043_().m_188503_(5) == 0) {
            String[] lines = {"Done.", "As you wish.", "I understand.", "Then let us act."};
            ModNetwork.sendGuiMessage(p, lines[p.m_217043_().m_188503_(lines.length)]);
        }
    }

    private static void social(ServerPlayer p, ServerLevel level, SymbioteVariant v, State s) {
        // Other bonded players within the 144.0 bound are collected; when any are present, the
        // mass reaction below is skipped.
        List<ServerPlayer> players = level.m_8795_(
            other -> other != p && other.m_6084_() && p.m_20280_(other) < 144.0
                && SymbioteTracker.get(level).peek(other.m_20148_()) != null && SymbioteTracker.get(level).peek(other.m_20148_()).stage.isBonded());
        if (!players.isEmpty()) {
            // Only the first host is acknowledged, and it is recorded by UUID so later passes use
            // the "remember" line. This repeats every 200-tick social pass while the host stays
            // near.
            ServerPlayer host = players.get(0);
            CompoundTag known = p.getPersistentData().m_128469_("su_known_hosts");
            String key = host.m_20148_().toString(); boolean wasKnown = known.m_128471_(key);
            known.m_128379_(key, true); p.getPersistentData().m_128365_("su_known_hosts", known);
            ModNetwork.sendGuiMessage(p, wasKnown ? "I remember that host. Their other is familiar." : "Another bonded host. I am watching their other closely.");
            return;
        }
        // Masses in the player's box grown by 9, excluding all-black followers; only PREDATOR and
        // ROYAL phenotypes react.
        List<SymbioteMassEntity> masses = level.m_6443_(SymbioteMassEntity.class, p.m_20191_().m_82400_(9.0), m -> m.m_6084_() && !m.isAllBlackFollower());
        if (!masses.isEmpty() && (v.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR || v.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL)) {
            SymbioteMassEntity m = masses.get(0); Vec3 offset = m.m_20182_().m_82546_(p.m_20182_());
            // offset runs from player to mass, so the first mass's velocity is set to 0.35
            // directed away from the player.
            if (offset.m_82556_() > 0.01) m.m_20256_(offset.m_82541_().m_82490_(0.35));
            gestureToward(p, v, m.m_20182_().m_82520_(0.0, 0.5, 0.0));
            ModNetwork.sendGuiMessage(p, "It is close enough to our host.");
        }
    }

    private static void environment(ServerPlayer p, SymbioteVariant v, State s) {
        ServerLevel level = p.m_284548_(); String dim = level.m_46472_().m_135782_().toString();
        // The stored dimension starts empty, so the first environment pass always announces. A
        // change announces and returns, skipping the conditions below for that pass.
        if (!dim.equals(s.dimension)) {
            s.dimension = dim;
            // The id is matched by substring; anything without "nether" or "end" gets the
            // living-sky line.
            ModNetwork.sendGuiMessage(p, dim.contains("nether") ? (v == SymbioteVariant.PRAETYR ? "This place is hostile to growth. Stay alert." : "The air here feels violent.")
                : dim.contains("end") ? (v == SymbioteVariant.ALL_BLACK ? "The void is quiet here. Familiar." : "This emptiness is watching us.") : "We are back beneath a living sky.");
            return;
        }
        // At most one message per pass: the level check first, then the player check, then light
        // of 3 or less at the player's position.
        if (level.m_46470_()) ModNetwork.sendGuiMessage(p, v.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? "Good. The storm hides movement." : "The sky is loud. I am listening.");
        else if (p.m_20077_()) ModNetwork.sendGuiMessage(p, "Move. Now.");
        else if (level.m_46803_(p.m_20183_()) <= 3) ModNetwork.sendGuiMessage(p, v.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? "Better. Darkness gives us room to hunt." : "Very little light reaches this place.");
    }

    private static void equipmentOpinion(ServerPlayer p, SymbioteVariant v) {
        ItemStack held = p.m_21205_(); if (held.m_41619_()) return;
        String name = held.m_41786_().getString(); int melee = p.getPersistentData().m_128451_("su_style_melee"), ranged = p.getPersistentData().m_128451_("su_style_ranged");
        // Predators are told about ranged count exceeding melee by more than 5; otherwise melee
        // must exceed ranged by more than 8. Melee 10 and ranged 1 gives 10 > 9, so the
        // close-combat line. Otherwise the held item is named.
        if (v.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR && ranged > melee + 5) ModNetwork.sendGuiMessage(p, "You keep distance too often. I prefer when prey can see us coming.");
        else if (melee > ranged + 8) ModNetwork.sendGuiMessage(p, "You favor close combat. I have learned your rhythm.");
        else ModNetwork.sendGuiMessage(p, "You rely on " + name + " often. I have noticed.");
    }

    private static void idleGesture(ServerPlayer p, ServerLevel level, SymbioteVariant v, State s) {
        // Only a nearly still player, with motion measure under 0.0025, reaches toward the first
        // horizontal neighbor in Direction order whose state passes m_60815_. Otherwise a random
        // side gesture is used.
        if (p.m_20184_().m_165925_() < 0.0025) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = p.m_20183_().m_121945_(d);
                if (level.m_8055_(neighbor).m_60815_()) { gestureToward(p, v, Vec3.m_82512_(neighbor)); return; }
            }
        }
        gesture(p, v, false);
    }

    private static void gesture(ServerPlayer p, SymbioteVariant v, boolean protective) {
        // The offsets are on world axes, not relative to the player's facing; protective gestures
        // reach higher (1.45 against 0.9).
        double side = p.m_217043_().m_188499_() ? 1.0 : -1.0;
        Vec3 point = p.m_20182_().m_82520_(side * 0.65, protective ? 1.45 : 0.9, -0.15);
        gestureToward(p, v, point);
    }

    private static void gestureToward(ServerPlayer p, SymbioteVariant v, Vec3 point) {
        TendrilFxEntity tendril = TendrilFxEntity.spawnGrabAtPoint(p.m_284548_(), p, point, 30, v.parentStrain());
        tendril.setVisualVariantOrdinal(v.ordinal());
        // ALL_BLACK tendrils are drawn at girth 2.2, all others at 1.0.
        tendril.setGirth(v == SymbioteVariant.ALL_BLACK ? 2.2f : 1.0f);
    }

    private static void updateHome(ServerPlayer p, State s, long now) {
        BlockPos cur = p.m_20183_();
        // Moving beyond 256 (16 squared) from the candidate resets it.
        if (s.homeCandidate == null || cur.m_123331_(s.homeCandidate) > 256.0) { s.homeCandidate = cur; s.homeSince = now; }
        else if (now - s.homeSince > 6000L && !p.getPersistentData().m_128441_("su_home")) {
            p.getPersistentData().m_128356_("su_home", cur.m_121878_());
            ModNetwork.sendGuiMessage(p, "I know this place now. This is ours.");
        }
    }

    private static void revenge(ServerPlayer p, ServerLevel level, SymbioteVariant v, long now) {
        // Expired entries are dropped unseen. The killer is looked up only in the player's current
        // level, must be within 576.0 (24 squared), and the entry is removed after one reaction.
        Revenge revenge = REVENGE.get(p.m_20148_()); if (revenge == null) return;
        if (now > revenge.until) { REVENGE.remove(p.m_20148_()); return; }
        Entity entity = level.m_8791_(revenge.killer);
        if (entity instanceof LivingEntity living && living.m_6084_() && p.m_20280_(living) < 576.0) {
            REVENGE.remove(p.m_20148_()); gestureToward(p, v, living.m_20191_().m_82399_());
            ModNetwork.sendGuiMessage(p, "That one killed you. I remember.");
        }
    }

    private static String computeMood(ServerPlayer p, SymbioteProfile profile, SymbioteVariant v) {
        long now = p.m_284548_().m_46467_();
        // The first matching rule wins. At health 6 of 20 (30% < 35%) the mood is "alert" unless
        // the protective window is still open.
        if (p.getPersistentData().m_128454_("su_protective_until") > now) return "protective";
        if (p.m_21223_() < p.m_21233_() * 0.35f) return "alert";
        if (profile.hunger < 30) return "hungry";
        if (profile.stress > 65) return "angry";
        if (v == SymbioteVariant.PRAETYR && PraetyrState.isCamouflaged(p)) return "watchful";
        if (p.m_21188_() != null) return "angry";
        return "calm";
    }

    private static String moodLine(String mood, SymbioteVariant v) {
        // "calm" and any unlisted mood fall through to the default line.
        return switch (mood) {
            case "protective" -> "Stay close. I am watching everything around us.";
            case "alert" -> "You are hurt. I am fully awake now.";
            case "hungry" -> v.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? "I can smell food nearby. Do not make me wait too long." : "We need to feed soon.";
            case "angry" -> "I am losing patience with what is around us.";
            case "watchful" -> "Do not move. Life is shifting around us.";
            default -> v == SymbioteVariant.ALL_BLACK ? "All is beneath notice until it proves otherwise." : "For now, we are calm.";
        };
    }

    private static String sleepLine(SymbioteVariant v) {
        // PRAETYR is checked before phenotype, so it never gets the predator line.
        if (v == SymbioteVariant.PRAETYR) return "Rest. I will feel anything that comes near.";
        if (v.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) return "Sleep. I will stay hungry enough for both of us.";
        if (v == SymbioteVariant.ALL_BLACK) return "Rest. Nothing here is permitted to touch you.";
        return "Sleep. I will keep watch.";
    }

    private static final class State {
        long nextAwareness, nextEnvironment, nextSocial, nextGesture, nextEquipment, nextMoodLine, homeSince;
        /**
         * mood and dimension start empty, so the first computed values always register as changes.
         */
        boolean sleeping, riding; String mood = "", dimension = ""; BlockPos homeCandidate;
    }

    private record Revenge(UUID killer, long until) {}
}
