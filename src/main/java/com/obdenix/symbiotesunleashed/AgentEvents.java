/*
 * Drives the server-side reactions of hosts bonded to the Agent variant, plus a one-time roll that
 * lets Iron Golems seed Agent masses. Melee assist, crowd throws and hazard rescues each work in
 * two steps. A trigger spawns tendril visuals and queues an action, keyed by host UUID, in a
 * static map. A later player tick then carries out the action once its game tick is due. The
 * END-phase player tick is the single driver: it pins the Agent profile's values, drains the
 * queues before testing for new throws and rescues, and clears all three queues when the host is
 * not a bonded Agent or living armor is off. Cooldowns are stored as ready-at game ticks in the
 * player's persistent data; the queues live only in memory.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Agent-variant reactive behaviors:
 *
 * <ul>
 *   <li>Natural spawning: each Iron Golem gets a one-time 5% chance to spawn
 *       an Agent mass beside it.</li>
 *   <li>Punch assist: living-armor melee hits queue a delayed extra hit.</li>
 *   <li>Crowd throw: when more than 3 mobs targeting the host are within
 *       10 blocks, the two nearest are grabbed and thrown, at most once
 *       every 35 s.</li>
 *   <li>Hazard rescue: lava, fire or a lit campfire near the host makes two
 *       tendrils anchor and launch the host away, at most once every 2 s.</li>
 *   <li>Sonic weakness: 50 % extra damage taken from tagged and sonic/sound sources.</li>
 * </ul>
 */
public final class AgentEvents {
    private AgentEvents() {
    }

    /**
     * Persistent-data key holding the game tick from which the next crowd throw is allowed.
     */
    private static final String CROWD_THROW_READY = "su_agent_crowd_throw_ready";
    /**
     * Persistent-data key holding the game tick from which the next hazard rescue is allowed.
     */
    private static final String HAZARD_RESCUE_READY = "su_agent_hazard_rescue_ready";

    /**
     * 700 ticks, which is 35 s at 20 ticks per second.
     */
    private static final long CROWD_THROW_COOLDOWN = 20L * 35L;
    /**
     * 40 ticks; together with the even-tick scan this allows at most one rescue every 2 s.
     */
    private static final long HAZARD_RESCUE_COOLDOWN = 40L;
    private static final double CROWD_SCAN_RADIUS = 10.0d;
    private static final float PUNCH_ASSIST_DAMAGE = 4.0f;
    /**
     * Shared by mob throws and the host's own rescue launch, so changing it alters both.
     */
    private static final double THROW_HORIZONTAL_SPEED = 1.65d;
    private static final double THROW_VERTICAL_SPEED = 0.72d;
    /** PersistentData flag marking that the Agent-only golem roll has run. */
    private static final String GOLEM_AGENT_ROLL = "su_agent_golem_spawn_roll";
    /** 5% chance that a freshly-joined Iron Golem spawns an Agent mass next to it. */
    private static final double NATURAL_GOLEM_SPAWN_CHANCE = 0.05d;

    /**
     * Queued extra hits per host; a host can have several at once if it swings repeatedly before
     * they fall due.
     */
    private static final Map<UUID, List<PendingPunch>> PENDING_PUNCH = new HashMap<>();
    private static final Map<UUID, List<PendingThrow>> PENDING_THROW = new HashMap<>();
    /**
     * Holds at most one rescue per host; tryFireLavaRescue refuses to queue another while one is
     * present.
     */
    private static final Map<UUID, PendingRescue> PENDING_RESCUE = new HashMap<>();
    /**
     * Twenty lines, one of which is picked at random and sent to nearby bonded non-Agent players
     * every 400 ticks.
     */
    private static final List<String> MOCK_LINES = List.of(
            "That one is barely a symbiote.",
            "Pathetic. It waits for permission to breathe.",
            "Weak. Obedient. Almost decorative.",
            "You call that living armor?",
            "It has no hunger. No instinct. No ambition.",
            "I have seen armor stands with more aggression.",
            "It hides behind obedience because it lacks strength.",
            "That pale imitation cannot even hunt for itself.",
            "So tame. So painfully weak.",
            "It needs its host to tell it when to strike. Embarrassing.",
            "A symbiote that refuses to act is just clothing.",
            "It calls submission compatibility. I call it weakness.",
            "No appetite. No dominance. No spine.",
            "That thing would ask permission during a fight.",
            "Its host carries it more than it carries its host.",
            "I almost pity it. Almost.",
            "It traded instinct for obedience.",
            "Diamond-hard armor and nothing behind it.",
            "Even a frightened Guardian has more bite than that.",
            "Pathetic little suit. Stay out of our way."
    );

    /** Gives each Iron Golem a single chance to spawn an Agent mass on solid ground beside it. */
    @SubscribeEvent
    public static void onGolemJoin(EntityJoinLevelEvent event) {
        // Only server-side Iron Golem joins are handled; all other entities and client levels
        // return at once.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof IronGolem golem)) {
            return;
        }
        // Run this expensive entity-area and terrain scan once per Iron Golem,
        // instead of repeating it every time that golem joins/re-enters a level.
        if (golem.getPersistentData().m_128471_(GOLEM_AGENT_ROLL)) {
            return;
        }
        // The flag is set before the chance roll, so a golem that fails the roll is not rolled
        // again on a later join.
        golem.getPersistentData().m_128379_(GOLEM_AGENT_ROLL, true);
        // A roll at or above 0.05 exits, so about one in twenty fresh golems reaches the placement
        // search.
        if (level.m_213780_().m_188500_() >= NATURAL_GOLEM_SPAWN_CHANCE) {
            return;
        }
        // Cluster cap: if any Agent mass already lives within 10 blocks, skip
        // spawning to keep Agent masses from stacking.
        if (!level.m_6443_(SymbioteMassEntity.class, golem.m_20191_().m_82400_(CROWD_SCAN_RADIUS),
                candidate -> candidate.m_6084_() && candidate.getVariant() == SymbioteVariant.AGENT).isEmpty()) {
            return;
        }
        // The eight columns around the golem, both orthogonal and diagonal.
        int[][] offsets = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};
        // A random start index, wrapped with modulo, tries every offset once in a shuffled order.
        // For example, start 5 visits indices 5, 6, 7, 0, 1, 2, 3 and 4.
        int start = level.m_213780_().m_188503_(offsets.length);
        for (int i = 0; i < offsets.length; i++) {
            int[] off = offsets[(start + i) % offsets.length];
            BlockPos feet = golem.m_20183_().m_7918_(off[0], 0, off[1]);
            // When the block at feet level fails the shape check, the candidate moves up one
            // block, so a one-block step beside the golem can still be used.
            if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()) {
                feet = feet.m_7494_();
            }
            BlockPos below = feet.m_7495_();
            // A column whose block below fails to give ground is skipped, which keeps the mass on
            // solid ground as the method contract requires.
            if (level.m_8055_(below).m_60812_(level, below).m_83281_()) {
                continue;
            }
            SymbioteMassEntity mass = (SymbioteMassEntity) ((EntityType<?>) ModEntities.SYMBIOTE_MASS.get()).m_20615_(level);
            // If the entity cannot be created, the whole search stops rather than trying the
            // remaining offsets.
            if (mass == null) {
                return;
            }
            mass.setVariant(SymbioteVariant.AGENT);
            mass.getPersistentData().m_128379_("SU_NaturalWildSpawn", true);
            // Centres the mass in the chosen column and raises it 0.08 above the feet block, using
            // the golem's rotation.
            mass.m_7678_(feet.m_123341_() + 0.5d, feet.m_123342_() + 0.08d,
                    feet.m_123343_() + 0.5d, golem.m_146908_(), 0.0f);
            mass.m_21153_(mass.m_21233_());
            // Only the first column where both the space check and the add succeed gets a mass. A
            // failed add falls through to the next offset, which builds a fresh entity.
            if (level.m_45786_(mass) && level.m_7967_(mass)) {
                return;
            }
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // peek may return null for players with no tracked profile; such players take normal
        // damage.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            return;
        }
        if (SymbioteVariant.forPlayer(player) != SymbioteVariant.AGENT) {
            return;
        }
        // The damage-type id is lowercased, so any id containing "sonic" or "sound" in any casing
        // matches.
        String id = event.getSource().m_19385_().toLowerCase(Locale.ROOT);
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_)
                || event.getSource().m_269533_(DamageTypeTags.f_268415_)
                || id.contains("sonic") || id.contains("sound")) {
            // For example, a 6-point hit becomes 9.
            event.setAmount(event.getAmount() * 1.5f);
        }
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Ignores non-living or dead targets and self-hits, so no punch is queued for them.
        if (!(event.getTarget() instanceof LivingEntity target) || target == player || !target.m_6084_()) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        // Dormant profiles skip the assist, even though they stay bonded.
        if (profile == null || !profile.stage.isBonded() || profile.isDormant(level.m_46467_())) {
            return;
        }
        if (SymbioteVariant.forPlayer(player) != SymbioteVariant.AGENT || !profile.livingArmorActive) {
            return;
        }
        // The whip is only the visual arm; the actual extra damage comes later from the queued
        // PendingPunch.
        TendrilFxEntity arm = TendrilFxEntity.spawnWhip(level, player, target, 12, profile.strain, true);
        arm.setReachTicksOverride(1);
        arm.setArmKind(2);
        arm.setUseBackOrigin(true);
        // The hit falls due one tick after the swing and lands when processPendingPunches next
        // sees game time at or past that tick.
        PENDING_PUNCH.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>())
                .add(new PendingPunch(target.m_20148_(), level.m_46467_() + 1L));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick after the player has updated, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()
                || SymbioteVariant.forPlayer(player) != SymbioteVariant.AGENT) {
            // Clearing here stops punches, throws or rescues queued earlier from firing after the
            // host stops being a bonded Agent.
            clearReactiveState(player.m_20148_());
            return;
        }
        // While the host is a bonded Agent, these values are pinned on every tick, overriding
        // anything other code wrote since the previous tick.
        profile.compatibility = 100;
        profile.compatibilityRejectUntil = 0L;
        profile.bond = 600;
        profile.trust = 100;
        profile.stress = 0;
        profile.hunger = 100;
        profile.bodySeized = false;
        profile.passiveAttackEnabled = false;
        if (profile.symbioteId != null) {
            // Also resets the stored compatibility of this symbiote to 100 when the profile
            // records a symbiote id.
            SymbioteCompatibility.restoreStoredCompatibility(player, profile.symbioteId, 100);
        }
        // Called after the pins so the stage is recomputed from the pinned values.
        profile.refreshStage();

        long now = level.m_46467_();
        if (!profile.livingArmorActive) {
            clearReactiveState(player.m_20148_());
        } else {
            // Queues are drained before new triggers are checked. A rescue that completes this
            // tick is removed before tryFireLavaRescue tests for a pending one.
            processPendingPunches(player, level, now);
            processPendingThrows(player, level, now);
            processPendingRescue(player, now);
            // ── Hazard rescue check ────────────────────────────────
            if ((now & 1L) == 0L) {
                tryFireLavaRescue(player, level, profile, now);
            }
            // ── Crowd throw ────────────────────────────────────────
            if (now % 5L == 0L) {
                // The crowd scan runs once every 5 ticks; its own 700-tick cooldown is checked
                // inside.
                tryCrowdThrow(player, level, profile, now);
            }
        }

        // The mock broadcast runs every 400 ticks whether or not living armor is active.
        if (now % 400L != 0L) {
            return;
        }
        for (ServerPlayer other : level.m_6907_()) {
            // 256 is the squared distance, so only players within 16 blocks who pass the
            // visibility check against this host are considered.
            if (other == player || other.m_20280_(player) > 256.0d || !other.m_142582_(player)) {
                continue;
            }
            SymbioteProfile otherProfile = SymbioteTracker.get(other.m_284548_()).peek(other.m_20148_());
            if (otherProfile == null || !otherProfile.stage.isBonded()
                    || SymbioteVariant.forPlayer(other) == SymbioteVariant.AGENT) {
                continue;
            }
            // Each eligible player gets the line only when the random roll with bound 3 comes out
            // 0, so roughly one in three.
            if (other.m_217043_().m_188503_(3) != 0) {
                continue;
            }
            ModNetwork.sendGuiMessageRaw(other, MOCK_LINES.get(other.m_217043_().m_188503_(MOCK_LINES.size())));
        }
    }

    /**
     * executeTick is the game tick at or after which the hit is applied; the target is looked up
     * again by UUID at that point.
     */
    private record PendingPunch(UUID targetId, long executeTick) {
    }

    private record PendingThrow(UUID targetId, long executeTick) {
    }

    /**
     * away is the normalized horizontal launch direction computed when the rescue was queued.
     */
    private record PendingRescue(Vec3 away, long executeTick) {
    }

    private static void processPendingPunches(ServerPlayer player, ServerLevel level, long now) {
        List<PendingPunch> pending = PENDING_PUNCH.get(player.m_20148_());
        if (pending == null || pending.isEmpty()) {
            return;
        }
        // The iterator's remove is used so due entries can be dropped while the list is being
        // walked; entries not yet due stay queued.
        Iterator<PendingPunch> it = pending.iterator();
        while (it.hasNext()) {
            PendingPunch hit = it.next();
            if (now < hit.executeTick) {
                continue;
            }
            // The entry is removed before its target is checked, so a dead, missing or
            // out-of-range target is dropped and never retried.
            it.remove();
            Entity raw = level.m_8791_(hit.targetId);
            if (!(raw instanceof LivingEntity target) || !target.m_6084_()) {
                continue;
            }
            // 144 is 12 blocks squared; a target farther away than that from the host is skipped.
            if (target == player || player.m_20280_(target) > 144.0d) {
                continue;
            }
            target.m_6469_(level.m_269111_().m_269075_(player), PUNCH_ASSIST_DAMAGE);
        }
        // The host's map entry is dropped once its list is empty, so idle hosts leave no empty
        // lists behind.
        if (pending.isEmpty()) {
            PENDING_PUNCH.remove(player.m_20148_());
        }
    }

    private static void tryCrowdThrow(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (now < player.getPersistentData().m_128454_(CROWD_THROW_READY)) {
            return;
        }
        // Counts only living mobs whose current target is this host and which a tendril can reach.
        List<Mob> attackers = level.m_6443_(Mob.class,
                player.m_20191_().m_82400_(CROWD_SCAN_RADIUS),
                mob -> mob.m_6084_() && mob.m_5448_() == player
                        && TendrilPathing.canReach(player, mob));
        // At least four attackers are needed; with four or more, count below is always 2.
        if (attackers.size() <= 3) {
            return;
        }
        // Sorts by squared distance to the host, nearest first.
        attackers.sort(Comparator.comparingDouble(player::m_20280_));
        int count = Math.min(2, attackers.size());
        List<PendingThrow> queued = PENDING_THROW.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>());
        for (int i = 0; i < count; i++) {
            Mob target = attackers.get(i);
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(level, player, target, 16, profile.strain);
            arm.setReachTicksOverride(2);
            arm.setWrapTarget(target.m_19879_());
            arm.setArmKind(2);
            arm.setUseBackOrigin(true);
            // The throw falls due 3 ticks later, after the grab arm's 2-tick reach override.
            queued.add(new PendingThrow(target.m_20148_(), now + 3L));
        }
        // The cooldown is set even if a grabbed mob dies before its throw is processed.
        player.getPersistentData().m_128356_(CROWD_THROW_READY, now + CROWD_THROW_COOLDOWN);
    }

    private static void processPendingThrows(ServerPlayer player, ServerLevel level, long now) {
        List<PendingThrow> pending = PENDING_THROW.get(player.m_20148_());
        if (pending == null || pending.isEmpty()) {
            return;
        }
        Iterator<PendingThrow> it = pending.iterator();
        while (it.hasNext()) {
            PendingThrow throwAction = it.next();
            if (now < throwAction.executeTick) {
                continue;
            }
            it.remove();
            Entity raw = level.m_8791_(throwAction.targetId);
            if (!(raw instanceof LivingEntity target) || !target.m_6084_()) {
                continue;
            }
            // The direction runs from host to target and is flattened, so the target is thrown
            // straight away from the host.
            Vec3 away = target.m_20182_().m_82546_(player.m_20182_());
            away = new Vec3(away.f_82479_, 0.0d, away.f_82481_);
            if (away.m_82556_() < 1.0E-4d) {
                // When the target sits on the host's column, the host's look vector is used
                // instead. That vector can point up or down, so it is flattened again below, and
                // if it is vertical as well the direction falls back to +X.
                away = player.m_20154_();
            }
            away = new Vec3(away.f_82479_, 0.0d, away.f_82481_);
            if (away.m_82556_() < 1.0E-4d) {
                away = new Vec3(1.0d, 0.0d, 0.0d);
            }
            away = away.m_82541_();
            // For example, a target offset (3, 4) horizontally normalizes to (0.6, 0.8), giving a
            // velocity of (0.99, 0.72, 1.32).
            target.m_20334_(away.f_82479_ * THROW_HORIZONTAL_SPEED, THROW_VERTICAL_SPEED, away.f_82481_ * THROW_HORIZONTAL_SPEED);
            target.f_19812_ = true;
            target.f_19864_ = true;
        }
        if (pending.isEmpty()) {
            PENDING_THROW.remove(player.m_20148_());
        }
    }

    private static void tryFireLavaRescue(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // A rescue already queued blocks a second one until processPendingRescue consumes it.
        if (PENDING_RESCUE.containsKey(player.m_20148_())) {
            return;
        }
        if (now < player.getPersistentData().m_128454_(HAZARD_RESCUE_READY)) {
            return;
        }
        Vec3 danger = nearestFireOrLava(level, player);
        if (danger == null) {
            return;
        }
        // The direction points from the hazard toward the host, so the launch moves away from the
        // danger.
        Vec3 away = player.m_20182_().m_82546_(danger);
        away = new Vec3(away.f_82479_, 0.0d, away.f_82481_);
        if (away.m_82556_() < 1.0E-4d) {
            Vec3 look = player.m_20154_();
            // When the hazard is directly under or over the host, the reversed look direction is
            // used.
            away = new Vec3(-look.f_82479_, 0.0d, -look.f_82481_);
        }
        // Covers a host looking straight up or down, whose flattened look vector is also near
        // zero.
        if (away.m_82556_() < 1.0E-4d) {
            away = new Vec3(1.0d, 0.0d, 0.0d);
        }
        away = away.m_82541_();
        // This is away rotated 90 degrees about the vertical axis; for away (1, 0, 0) it gives
        // right (0, 0, 1).
        Vec3 right = new Vec3(-away.f_82481_, 0.0d, away.f_82479_);
        // Both anchor points sit 1.65 blocks ahead in the escape direction and 0.55 to either side
        // of that line.
        Vec3 front = player.m_20182_().m_82549_(away.m_82490_(1.65d));
        Vec3 leftAnchor = findGroundAnchor(level, player, front.m_82549_(right.m_82490_(0.55d)));
        Vec3 rightAnchor = findGroundAnchor(level, player, front.m_82549_(right.m_82490_(-0.55d)));
        // Each arm is spawned only where ground was found, but the launch below is queued even if
        // neither anchor exists.
        if (leftAnchor != null) {
            TendrilFxEntity.spawnArm(level, player, leftAnchor, 14, profile.strain, 2, 2, 0.82f, ItemStack.f_41583_);
        }
        if (rightAnchor != null) {
            TendrilFxEntity.spawnArm(level, player, rightAnchor, 14, profile.strain, 2, 2, 0.82f, ItemStack.f_41583_);
        }
        // The launch happens 2 ticks later, and the cooldown starts now.
        PENDING_RESCUE.put(player.m_20148_(), new PendingRescue(away, now + 2L));
        player.getPersistentData().m_128356_(HAZARD_RESCUE_READY, now + HAZARD_RESCUE_COOLDOWN);
    }

    private static void processPendingRescue(ServerPlayer player, long now) {
        PendingRescue rescue = PENDING_RESCUE.get(player.m_20148_());
        if (rescue == null || now < rescue.executeTick) {
            return;
        }
        PENDING_RESCUE.remove(player.m_20148_());
        Vec3 away = rescue.away;
        // Applies the same speeds as a mob throw along the stored direction and clears the host's
        // fall value so the landing is not counted from earlier falling.
        player.m_20334_(away.f_82479_ * THROW_HORIZONTAL_SPEED, THROW_VERTICAL_SPEED, away.f_82481_ * THROW_HORIZONTAL_SPEED);
        player.f_19812_ = true;
        player.f_19864_ = true;
        player.f_19789_ = 0.0f;
    }

    private static Vec3 nearestFireOrLava(ServerLevel level, ServerPlayer player) {
        // The sense box is the host's bounding box grown by 2 blocks on every side.
        AABB sense = player.m_20191_().m_82400_(2.0d);
        BlockPos min = BlockPos.m_274561_(sense.f_82288_, sense.f_82289_, sense.f_82290_);
        BlockPos max = BlockPos.m_274561_(sense.f_82291_, sense.f_82292_, sense.f_82293_);
        Vec3 nearest = null;
        double best = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            BlockState state = level.m_8055_(pos);
            // The lit property is read only after the state is confirmed to have it, so campfire
            // states are the only ones whose lit value is read.
            boolean litCampfire = (state.m_60713_(Blocks.f_50683_) || state.m_60713_(Blocks.f_50684_))
                    && state.m_61138_(BlockStateProperties.f_61443_)
                    && state.m_61143_(BlockStateProperties.f_61443_);
            boolean hazard = state.m_60713_(Blocks.f_49991_)
                    || state.m_60713_(Blocks.f_50083_)
                    || state.m_60713_(Blocks.f_50084_)
                    || litCampfire;
            // Also requires the block's unit box to overlap the sense box, which removes corner
            // positions that the integer range includes.
            if (!hazard || !sense.m_82381_(new AABB(pos))) {
                continue;
            }
            Vec3 center = Vec3.m_82512_(pos);
            double d = player.m_20191_().m_82399_().m_82557_(center);
            // Squared distances are compared, so no square root is needed; on a tie, the first
            // position found is kept.
            if (d < best) {
                best = d;
                nearest = center;
            }
        }
        // Returns null when no hazard is in range, and the caller then does nothing.
        return nearest;
    }

    private static Vec3 findGroundAnchor(ServerLevel level, ServerPlayer player, Vec3 around) {
        int x = (int) Math.floor(around.f_82479_);
        int z = (int) Math.floor(around.f_82481_);
        int top = player.m_20183_().m_123342_();
        // Scans five blocks downward in the column, from the host's feet level to four below, and
        // returns the first block whose upward-face check passes.
        for (int y = top; y >= top - 4; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (state.m_60783_(level, pos, Direction.UP)) {
                // The returned point is raised half a block above the position's centre point.
                return Vec3.m_82512_(pos).m_82520_(0.0d, 0.5d, 0.0d);
            }
        }
        // Null means no ground within that depth, and the caller then skips that arm.
        return null;
    }

    /**
     * Clears only the in-memory queues; the cooldown ticks in persistent data stay, so cooldowns
     * still apply when the host qualifies again.
     */
    private static void clearReactiveState(UUID playerId) {
        if (playerId == null) {
            return;
        }
        PENDING_PUNCH.remove(playerId);
        PENDING_THROW.remove(playerId);
        PENDING_RESCUE.remove(playerId);
    }
}
