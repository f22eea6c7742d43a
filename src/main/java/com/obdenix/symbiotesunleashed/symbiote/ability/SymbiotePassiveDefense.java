/*
 * Runs a per-player set of automatic tendril defences on the server, driven by tick with the
 * player's arm entities, a reach and a base damage. A RuntimeState in RUNTIME keeps, for each
 * player, cooldown stamps, a rotation cursor, temporary blocks, one placed water position and at
 * most one ActiveAnvil sequence. Each tick first expires old blocks and water, then tries six
 * priority reactions in fixed order, each behind its own cooldown. If none fires, and a shared
 * global gate has opened and threats exist, it runs one of nineteen rotating actions. Actions
 * steer arms through job or jobPoints and act on targets directly; tickActive advances an anvil
 * sequence begun by anvilExecution, and the clear methods drop a player's state.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.PraetyrEvents;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SymbiotePassiveDefense {
    /**
     * Keyed by the UUID from m_20148_. Entries are created lazily in tick and removed only by the
     * clear methods, so state persists across calls and is shared by every static helper. It is a
     * plain HashMap with no locking.
     */
    private static final Map<UUID, RuntimeState> RUNTIME = new HashMap<>();
    /**
     * Minimum gap before the next rotating action. mark also pushes the gate forward, so a
     * priority reaction that succeeds at now holds off the rotation until now + 14.
     */
    private static final long GLOBAL_ACTION_COOLDOWN = 14L;

    private SymbiotePassiveDefense() {
    }

    /**
     * Returns true when some action fired this call. Inputs are checked first, so no state is
     * created for a null player or profile or an empty arm list; level is not checked. The order
     * of the priority checks is their precedence: the first one that succeeds returns, and the
     * later ones are skipped for this call even if they would also qualify.
     */
    public static boolean tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now, List<TendrilFxEntity> arms, double range, float baseDamage) {
        if (player == null || profile == null || arms == null || arms.isEmpty()) {
            return false;
        }
        // Clamps range into [0.5, 10]: 25 becomes 10 and 0.1 becomes 0.5.
        range = Math.min(10.0D, Math.max(0.5D, range));

        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        // Expiry runs before any action, so due blocks and water are gone before new ones are
        // placed, and waterPos is freed before emergencyWater tests it.
        cleanupTemporaryBlocks(player, level, state, now);
        cleanupWater(player, level, state, now);

        // Computed once and shared by every action that takes threats; petRescue, doorSlam and
        // lightDefense ignore it.
        List<LivingEntity> threats = threats(player, level, range);
        // Priority reactions skip the nextGlobalAction gate and are limited only by their own keys
        // (projectile 6, creeper 30, pet 40, brace 35, water 100, dome 80). ready comes first, so
        // an action runs only when its key is off cooldown. mark stamps the key only on success,
        // so a failed attempt is tried again on the next call.
        if (ready(state, "projectile", now, 6L) && projectileCatch(player, level, arms)) {
            mark(state, "projectile", now);
            return true;
        }
        if (ready(state, "creeper", now, 30L) && creeperDisposal(player, arms, threats, now)) {
            mark(state, "creeper", now);
            return true;
        }
        if (ready(state, "pet", now, 40L) && petRescue(player, level, arms, now)) {
            mark(state, "pet", now);
            return true;
        }
        if (ready(state, "brace", now, 35L) && playerBrace(player, level, arms, threats, now)) {
            mark(state, "brace", now);
            return true;
        }
        if (ready(state, "water", now, 100L) && emergencyWater(player, level, state, arms, now)) {
            mark(state, "water", now);
            return true;
        }
        if (ready(state, "dome", now, 80L) && protectiveDome(player, arms, threats, now)) {
            mark(state, "dome", now);
            return true;
        }
        // Reached only when no priority reaction fired this call.
        if (now < state.nextGlobalAction) {
            return false;
        }
        // The gate advances before the threat check, so a call with no threats still uses up the
        // slot and delays the next rotation attempt by 14.
        state.nextGlobalAction = now + GLOBAL_ACTION_COOLDOWN;
        if (threats.isEmpty()) {
            return false;
        }

        // One slot per case label 0 to 18. This must match the switch, or cases become unreachable
        // or fall to default.
        int variantCount = 19;
        // The cursor advances whether or not the chosen action succeeds, so a failing action loses
        // its turn: cursor 18 runs bodyguardFormation now and barricade next time. floorMod keeps
        // the index in 0..18 even after the int cursor wraps negative.
        int variant = Math.floorMod(state.variantCursor++, variantCount);
        return switch (variant) {
            // Block-placing cases short-circuit on the config flag, so while it is off those turns
            // return false without touching inventory or state.
            case 0 -> ApexConfig.COMBAT_BLOCK_PLACEMENT_ENABLED.get() && barricade(player, level, state, arms, threats, now);
            case 1 -> ApexConfig.COMBAT_BLOCK_PLACEMENT_ENABLED.get() && enemyCage(player, level, state, arms, threats, now);
            case 2 -> ApexConfig.COMBAT_BLOCK_PLACEMENT_ENABLED.get() && pillarTrap(player, level, state, arms, threats, now);
            case 3 -> ApexConfig.COMBAT_BLOCK_PLACEMENT_ENABLED.get() && cobwebTrap(player, level, state, arms, threats, now);
            case 4 -> shieldWall(player, arms, threats, now);
            case 5 -> legSweep(player, arms, threats, now);
            case 6 -> groundPin(player, arms, threats, now);
            case 7 -> wallSlam(player, level, arms, threats, now, baseDamage);
            case 8 -> enemyCollisionThrow(player, level, arms, threats, now, baseDamage);
            case 9 -> doorSlam(player, level, arms, threats, now);
            case 10 -> anvilExecution(player, level, state, arms, threats, now, baseDamage);
            case 11 -> environmentalWeapon(player, level, arms, threats, now, baseDamage);
            case 12 -> lightDefense(player, level, arms, now);
            case 13 -> weaponHandRestrain(player, arms, threats, now);
            case 14 -> predatorAmbush(player, level, arms, threats, now, baseDamage);
            case 15 -> ApexConfig.COMBAT_BLOCK_PLACEMENT_ENABLED.get() && escapeRouteBuilder(player, level, state, arms, threats, now);
            case 16 -> terrainGrab(player, level, arms, threats, now);
            case 17 -> mobSeparation(player, arms, threats, now);
            case 18 -> bodyguardFormation(player, arms, threats, now);
            default -> false;
        };
    }

    /**
     * Drops the state for an id without touching the world, so that player's temporary blocks,
     * water and anvil stay in place and nothing is refunded.
     */
    public static void clear(UUID ownerId) {
        if (ownerId != null) {
            RUNTIME.remove(ownerId);
        }
    }

    /**
     * Removes the player's state and reverts what it still owns. The anvil is cleaned up with a
     * refund, each temporary block still holding its recorded block is written back to
     * Blocks.f_50016_ with its item returned, and water is handled as in cleanupWater. Cells
     * changed since placement are left alone and not refunded.
     */
    public static void clear(ServerPlayer player, ServerLevel level) {
        if (player == null || level == null) {
            return;
        }
        RuntimeState state = RUNTIME.remove(player.m_20148_());
        if (state == null) {
            return;
        }
        cleanupActiveAnvil(player, level, state, true);
        for (TempBlock temp : state.tempBlocks) {
            if (level.m_8055_(temp.pos).m_60734_() == temp.block) {
                level.m_7731_(temp.pos, Blocks.f_50016_.m_49966_(), 3);
                ItemStack refund = new ItemStack(temp.refundItem);
                // The refund goes in through m_36054_; when that returns false, the stack is
                // passed to m_36176_ instead.
                if (!player.m_150109_().m_36054_(refund)) {
                    player.m_36176_(refund, false);
                }
            }
        }
        if (state.waterPos != null && level.m_8055_(state.waterPos).m_60734_() == Blocks.f_49990_) {
            level.m_7731_(state.waterPos, Blocks.f_50016_.m_49966_(), 3);
            // If an f_42446_ is in the inventory, its slot is overwritten with f_42447_, undoing
            // the swap made in emergencyWater; otherwise a new f_42447_ is added or handed to
            // m_36176_.
            int bucket = findItem(player, Items.f_42446_);
            if (bucket >= 0) {
                player.m_150109_().m_6836_(bucket, new ItemStack(Items.f_42447_));
            } else if (!player.m_150109_().m_36054_(new ItemStack(Items.f_42447_))) {
                player.m_36176_(new ItemStack(Items.f_42447_), false);
            }
        }
    }

    /**
     * Keeps entities in the player box inflated by radius that are Enemy, pass m_6084_, are not
     * the player, fail m_7307_ against the player and pass TendrilPathing.canReach. The list is
     * sorted ascending by the player's m_20280_ to each, so index 0 is the default target for most
     * actions.
     */
    private static List<LivingEntity> threats(ServerPlayer player, ServerLevel level, double radius) {
        radius = Math.min(10.0D, Math.max(0.5D, radius));
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius),
                e -> e instanceof Enemy && e.m_6084_() && e != player && !e.m_7307_(player) && TendrilPathing.canReach(player, e));
        list.sort(Comparator.comparingDouble(player::m_20280_));
        return list;
    }

    /**
     * Places up to three blocks two cells from the player toward the first threat, laid across
     * that direction. Its own 140 cooldown applies on top of the rotation turn. It fails when no
     * listed block slot exists or nothing could be placed.
     */
    private static boolean barricade(ServerPlayer player, ServerLevel level, RuntimeState state, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        if (!ready(state, "barricade", now, 140L) || threats.isEmpty()) {
            return false;
        }
        int slot = findCheapBlockSlot(player);
        if (slot < 0) {
            return false;
        }
        LivingEntity target = threats.get(0);
        Vec3 delta = target.m_20182_().m_82546_(player.m_20182_());
        // Snaps the offset to one axis: the larger of |x| and |z| wins, and ties go to x. Delta
        // (3, 0, -5) gives sx 0 and sz -1, so center is two cells toward negative z.
        int sx = Math.abs(delta.f_82479_) >= Math.abs(delta.f_82481_) ? (delta.f_82479_ >= 0 ? 1 : -1) : 0;
        int sz = sx == 0 ? (delta.f_82481_ >= 0 ? 1 : -1) : 0;
        BlockPos center = player.m_20183_().m_7918_(sx * 2, 0, sz * 2);
        // Perpendicular step: a wall facing along z gets px 1 and pz 0, spreading the three spots
        // along x, and a wall facing along x spreads them along z.
        int px = sz != 0 ? 1 : 0;
        int pz = sx != 0 ? 1 : 0;
        List<BlockPos> spots = List.of(center, center.m_7918_(px, 0, pz), center.m_7918_(-px, 0, -pz));
        int placed = placeTemporaryFromSlot(player, level, state, arms, slot, spots, now + 120L);
        if (placed <= 0) {
            return false;
        }
        mark(state, "barricade", now);
        return true;
    }

    /**
     * Handles only the first Creeper in threat order whose m_20280_ is at most 25. Up to two arms
     * latch onto it, and its motion is set away from the player at 1.75 with 0.55 added upward.
     */
    private static boolean creeperDisposal(ServerPlayer player, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        for (LivingEntity e : threats) {
            if (e instanceof Creeper && player.m_20280_(e) <= 25.0D) {
                job(arms, e.m_20191_().m_82399_(), e, now, Math.min(2, arms.size()), 18);
                Vec3 away = e.m_20182_().m_82546_(player.m_20182_());
                // A creeper almost on top of the player gives a degenerate offset, so the negated
                // m_20154_ vector of the player is used instead before normalising.
                if (away.m_82556_() < 0.01D) {
                    away = player.m_20154_().m_82490_(-1.0D);
                }
                e.m_20256_(away.m_82541_().m_82490_(1.75D).m_82520_(0.0D, 0.55D, 0.0D));
                e.f_19864_ = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Finds projectiles within 4.5 of the player box that pass m_6084_, are not owned by the
     * player, and whose velocity has a dot product above 0.02 with the vector from them to the
     * player's m_146892_ point. Only the first one after sorting is handled, and the result comes
     * from SymbioteProjectileDefense.reflectNow.
     */
    private static boolean projectileCatch(ServerPlayer player, ServerLevel level, List<TendrilFxEntity> arms) {
        AABB box = player.m_20191_().m_82400_(4.5D);
        List<Projectile> projectiles = level.m_6443_(Projectile.class, box, candidate -> {
            if (!candidate.m_6084_() || candidate.m_19749_() == player) {
                return false;
            }
            Vec3 to = player.m_146892_().m_82546_(candidate.m_20182_());
            // Example: a projectile at the origin with velocity (1, 0, 0) and the player point at
            // (3, 1, 0) gives a dot of 3 and qualifies. A projectile moving away gives a negative
            // dot and is ignored.
            return candidate.m_20184_().m_82526_(to) > 0.02D;
        });
        if (projectiles.isEmpty()) {
            return false;
        }
        projectiles.sort(Comparator.comparingDouble(player::m_20280_));
        Projectile p = projectiles.get(0);
        // If the owner from m_19749_ is not a Mob, including when it is null, the method returns
        // false before any arm is sent.
        if (!(p.m_19749_() instanceof Mob shooter)) {
            return false;
        }
        // The arm job is timed with level.m_46467_() rather than the now passed to tick, and the
        // arm latches to no entity.
        job(arms, p.m_20191_().m_82399_(), null, level.m_46467_(), 1, 8);
        return SymbioteProjectileDefense.reflectNow(p, player, shooter, 2.0D);
    }

    /**
     * Takes the first threat with m_20280_ at most 49 and places blocks on the four neighbours
     * returned around its position. It needs at least two placements to succeed. With fewer, any
     * placed blocks and spent items stay tracked, but it returns false without stamping the cage
     * cooldown.
     */
    private static boolean enemyCage(ServerPlayer player, ServerLevel level, RuntimeState state, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        if (!ready(state, "cage", now, 180L)) {
            return false;
        }
        LivingEntity target = threats.stream().filter(e -> player.m_20280_(e) <= 49.0D).findFirst().orElse(null);
        if (target == null) {
            return false;
        }
        int slot = findCheapBlockSlot(player);
        if (slot < 0) {
            return false;
        }
        BlockPos c = target.m_20183_();
        List<BlockPos> spots = List.of(c.m_122012_(), c.m_122019_(), c.m_122029_(), c.m_122024_());
        int placed = placeTemporaryFromSlot(player, level, state, arms, slot, spots, now + 100L);
        if (placed < 2) {
            return false;
        }
        mark(state, "cage", now);
        return true;
    }

    /**
     * Moves the first threat up by 1 and places a block at its former feet cell. Both that cell
     * and the one above must pass m_60795_.
     */
    private static boolean pillarTrap(ServerPlayer player, ServerLevel level, RuntimeState state, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        if (!ready(state, "pillar", now, 160L) || threats.isEmpty()) {
            return false;
        }
        LivingEntity target = threats.get(0);
        BlockPos feet = target.m_20183_();
        if (!level.m_8055_(feet).m_60795_() || !level.m_8055_(feet.m_7494_()).m_60795_()) {
            return false;
        }
        int slot = findCheapBlockSlot(player);
        if (slot < 0) {
            return false;
        }
        ItemStack stack = player.m_150109_().m_8020_(slot);
        // Reads the stack behind the slot index so the Block can be taken from its BlockItem.
        if (!(stack.m_41720_() instanceof BlockItem bi) || stack.m_41619_()) {
            return false;
        }
        // The target moves before placement is tried; if placeTemporary then fails, the move is
        // kept.
        target.m_6034_(target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_());
        if (!placeTemporary(player, level, state, arms, feet, bi.m_40614_(), stack.m_41720_(), now + 90L)) {
            return false;
        }
        // One item is taken only after the placement succeeds, because placeTemporary never
        // shrinks stacks itself.
        stack.m_41774_(1);
        mark(state, "pillar", now);
        return true;
    }

    /**
     * Places Blocks.f_50033_ in the first threat's own cell at the cost of one Items.f_41863_,
     * with a 180 cooldown and expiry 100 after now. The cell must pass m_60795_, which
     * placeTemporary checks again.
     */
    private static boolean cobwebTrap(ServerPlayer player, ServerLevel level, RuntimeState state, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        if (!ready(state, "web", now, 180L) || threats.isEmpty()) {
            return false;
        }
        int slot = findItem(player, Items.f_41863_);
        if (slot < 0) {
            return false;
        }
        LivingEntity target = threats.get(0);
        BlockPos pos = target.m_20183_();
        if (!level.m_8055_(pos).m_60795_()) {
            return false;
        }
        if (!placeTemporary(player, level, state, arms, pos, Blocks.f_50033_, Items.f_41863_, now + 100L)) {
            return false;
        }
        player.m_150109_().m_8020_(slot).m_41774_(1);
        mark(state, "web", now);
        return true;
    }

    /**
     * Needs at least two threats and the player's m_21223_ at or below 75% of m_21233_. It sets
     * three points ahead, each held 24 by one arm: 1.5 forward and 1 to each side at height 1, and
     * 1.8 forward at 1.25. It then adds a 35-long effect to the player.
     */
    private static boolean shieldWall(ServerPlayer player, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        if (threats.size() < 2 || player.m_21223_() > player.m_21233_() * 0.75F) {
            return false;
        }
        Vec3 f = flat(player.m_20154_());
        // r is f turned a quarter in the horizontal plane: f (0, 0, 1) gives r (-1, 0, 0), so the
        // ±r offsets put points on either side of the forward one.
        Vec3 r = new Vec3(-f.f_82481_, 0.0D, f.f_82479_);
        List<Vec3> points = List.of(
                player.m_20182_().m_82549_(f.m_82490_(1.5D)).m_82549_(r.m_82490_(-1.0D)).m_82520_(0.0D, 1.0D, 0.0D),
                player.m_20182_().m_82549_(f.m_82490_(1.8D)).m_82520_(0.0D, 1.25D, 0.0D),
                player.m_20182_().m_82549_(f.m_82490_(1.5D)).m_82549_(r.m_82490_(1.0D)).m_82520_(0.0D, 1.0D, 0.0D)
        );
        jobPoints(arms, points, now, 24);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 35, 0, false, false, true));
        return true;
    }

    /**
     * Latches one arm near the first threat's feet, applies MobEffects.f_19597_ at amplifier 3 for
     * 35, and pushes the target sideways relative to the player-to-target line at 0.85 with 0.12
     * lift.
     */
    private static boolean legSweep(ServerPlayer player, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        if (threats.isEmpty()) {
            return false;
        }
        LivingEntity target = threats.get(0);
        job(arms, target.m_20182_().m_82520_(0.0D, 0.25D, 0.0D), target, now, 1, 15);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 3));
        Vec3 to = target.m_20182_().m_82546_(player.m_20182_());
        // side is the horizontal offset turned a quarter, with y dropped. A target straight above
        // or below the player gives a degenerate side, so no push is applied, though f_19864_ is
        // still set.
        Vec3 side = new Vec3(-to.f_82481_, 0.0D, to.f_82479_);
        if (side.m_82556_() > 0.01D) {
            target.m_20256_(side.m_82541_().m_82490_(0.85D).m_82520_(0.0D, 0.12D, 0.0D));
        }
        target.f_19864_ = true;
        return true;
    }

    /**
     * Needs two arms. Both latch onto the first threat for 30, it receives two effects for 45, and
     * its motion is replaced by m_82542_(0.1, 0, 0.1) of the current motion.
     */
    private static boolean groundPin(ServerPlayer player, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        if (arms.size() < 2 || threats.isEmpty()) {
            return false;
        }
        LivingEntity target = threats.get(0);
        job(arms, target.m_20182_().m_82520_(0.0D, 0.45D, 0.0D), target, now, 2, 30);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 6));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 45, 1));
        target.m_20256_(target.m_20184_().m_82542_(0.1D, 0.0D, 0.1D));
        target.f_19864_ = true;
        return true;
    }

    /**
     * Finds a non-empty cell within 3 horizontally of the first threat. If one exists, up to two
     * arms latch on, the target is launched toward that cell's centre at 1.35 with 0.18 lift, and
     * it takes max(1, 0.65 × baseDamage) from a source built from the player. baseDamage 6 gives
     * 3.9.
     */
    private static boolean wallSlam(ServerPlayer player, ServerLevel level, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now, float baseDamage) {
        if (threats.isEmpty()) {
            return false;
        }
        LivingEntity target = threats.get(0);
        BlockPos wall = nearbySolidWall(level, target.m_20183_(), 3);
        if (wall == null) {
            return false;
        }
        job(arms, target.m_20191_().m_82399_(), target, now, Math.min(2, arms.size()), 14);
        Vec3 toward = Vec3.m_82512_(wall).m_82546_(target.m_20182_());
        if (toward.m_82556_() > 0.01D) {
            target.m_20256_(toward.m_82541_().m_82490_(1.35D).m_82520_(0.0D, 0.18D, 0.0D));
        }
        target.m_6469_(level.m_269111_().m_269075_(player), Math.max(1.0F, baseDamage * 0.65F));
        return true;
    }

    /**
     * For the VAELTHORN variant, the value from m_188501_ must be below 0.08 or the turn is
     * skipped. The first threat is then thrown at the second when their m_20280_ is at most 100,
     * and both take max(1, 0.45 × baseDamage); baseDamage 10 gives 4.5 each.
     */
    private static boolean enemyCollisionThrow(ServerPlayer player, ServerLevel level, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now, float baseDamage) {
        if (SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN
                && player.m_217043_().m_188501_() >= 0.08F) {
            return false;
        }
        if (threats.size() < 2) {
            return false;
        }
        LivingEntity thrown = threats.get(0);
        LivingEntity other = threats.get(1);
        if (thrown.m_20280_(other) > 100.0D) {
            return false;
        }
        job(arms, thrown.m_20191_().m_82399_(), thrown, now, Math.min(2, arms.size()), 12);
        // v runs between the two bounding-box centres. A near-zero v skips the launch, but both
        // targets are still damaged.
        Vec3 v = other.m_20191_().m_82399_().m_82546_(thrown.m_20191_().m_82399_());
        if (v.m_82556_() > 0.01D) {
            thrown.m_20256_(v.m_82541_().m_82490_(1.45D).m_82520_(0.0D, 0.35D, 0.0D));
        }
        float impact = Math.max(1.0F, baseDamage * 0.45F);
        thrown.m_6469_(level.m_269111_().m_269075_(player), impact);
        other.m_6469_(level.m_269111_().m_269075_(player), impact);
        return true;
    }

    /**
     * Iterates m_121940_ between offsets (-4, -1, -4) and (4, 2, 4) from the player and takes the
     * first door whose f_61446_ property is present and true. It calls m_153165_ on that door with
     * false and sends one arm there. Threats are not consulted.
     */
    private static boolean doorSlam(ServerPlayer player, ServerLevel level, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        BlockPos center = player.m_20183_();
        BlockPos chosen = null;
        for (BlockPos raw : BlockPos.m_121940_(center.m_7918_(-4, -1, -4), center.m_7918_(4, 2, 4))) {
            BlockPos pos = raw.m_7949_();
            BlockState bs = level.m_8055_(pos);
            if (bs.m_60734_() instanceof DoorBlock && bs.m_61138_(BlockStateProperties.f_61446_) && bs.m_61143_(BlockStateProperties.f_61446_)) {
                chosen = pos;
                break;
            }
        }
        if (chosen == null) {
            return false;
        }
        // The state is read again for the chosen position so the door call gets its current state.
        BlockState bs = level.m_8055_(chosen);
        ((DoorBlock) bs.m_60734_()).m_153165_(player, level, bs, chosen, false);
        job(arms, Vec3.m_82512_(chosen), null, now, 1, 12);
        return true;
    }

    /**
     * Runs only when block placement is enabled and either m_6060_ is true for the player, or the
     * player is under 30% of m_21233_ with three or more Enemy entities within 4. That count skips
     * the alliance and reach filters of threats. Only one water position may exist at a time.
     */
    private static boolean emergencyWater(ServerPlayer player, ServerLevel level, RuntimeState state, List<TendrilFxEntity> arms, long now) {
        if (!ApexConfig.COMBAT_BLOCK_PLACEMENT_ENABLED.get()) {
            return false;
        }
        if (!(player.m_6060_() || (player.m_21223_() < player.m_21233_() * 0.30F && nearbyThreatCount(player, level, 4.0D) >= 3))) {
            return false;
        }
        if (state.waterPos != null) {
            return false;
        }
        int slot = findItem(player, Items.f_42447_);
        if (slot < 0) {
            return false;
        }
        // Tries the player's own cell first. If that cell holds any block, the cell one higher is
        // tried, and it must pass m_60795_ or nothing is placed.
        BlockPos pos = player.m_20183_();
        if (!level.m_8055_(pos).m_60795_()) {
            pos = pos.m_7494_();
        }
        if (!level.m_8055_(pos).m_60795_()) {
            return false;
        }
        level.m_7731_(pos, Blocks.f_49990_.m_49966_(), 3);
        // The found f_42447_ stack is replaced by one f_42446_; cleanupWater and clear undo this
        // swap.
        player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42446_));
        player.m_20095_();
        state.waterPos = pos;
        // The water lasts 60 after now and is removed by cleanupWater on a later tick.
        state.waterExpire = now + 60L;
        job(arms, Vec3.m_82512_(pos), null, now, 1, 18);
        return true;
    }

    /**
     * Starts the multi-step anvil sequence. It needs no active anvil, a threat, two arms, an
     * f_42146_ item, and a first threat that passes m_6084_ with m_20280_ at most 144. It spawns a
     * falling-block entity of Blocks.f_50322_ above the target, uses up one item, ties arm 0 to
     * the target and arm 1 to the anvil, and stores an ActiveAnvil that tickActive advances from
     * now + 6.
     */
    private static boolean anvilExecution(ServerPlayer player, ServerLevel level, RuntimeState state, List<TendrilFxEntity> arms,
                                          List<LivingEntity> threats, long now, float baseDamage) {
        if (state.activeAnvil != null || threats.isEmpty() || arms.size() < 2) {
            return false;
        }
        int slot = findItem(player, Items.f_42146_);
        if (slot < 0) {
            return false;
        }
        LivingEntity target = threats.get(0);
        if (!target.m_6084_() || player.m_20280_(target) > 144.0D) {
            return false;
        }
        // The spawn height is feet y plus m_20206_ plus 4. For y 64 and height 1.95 that is 69.95,
        // which m_274561_ turns into a block position that must pass m_60795_.
        BlockPos spawnPos = BlockPos.m_274561_(target.m_20185_(), target.m_20186_() + target.m_20206_() + 4.0D, target.m_20189_());
        if (!level.m_8055_(spawnPos).m_60795_()) {
            return false;
        }
        // The block is written first, then m_201971_ builds the entity from that position and
        // state.
        level.m_7731_(spawnPos, Blocks.f_50322_.m_49966_(), 3);
        FallingBlockEntity anvil = FallingBlockEntity.m_201971_(level, spawnPos, Blocks.f_50322_.m_49966_());
        // tickActive reapplies this same set of field values on every call before it moves the
        // anvil.
        anvil.f_31943_ = false;
        anvil.m_20242_(true);
        anvil.f_19794_ = true;
        anvil.f_31942_ = 1;
        anvil.m_20256_(Vec3.f_82478_);
        anvil.f_19864_ = true;
        player.m_150109_().m_8020_(slot).m_41774_(1);

        TendrilFxEntity pinArm = arms.get(0);
        TendrilFxEntity anvilArm = arms.get(1);
        // The hold of 6000 matches timeoutAt, so the arm jobs last as long as the sequence's own
        // limit.
        long holdUntil = now + 6000L;
        job(List.of(pinArm), target.m_20191_().m_82399_(), target, now, 1, (int) (holdUntil - now));
        bindArmToEntity(anvilArm, anvil, now, holdUntil);
        // Damage per slam is at least 8: baseDamage 20 gives 14 and baseDamage 5 gives 8.
        float slamDamage = Math.max(8.0F, baseDamage * 0.70F);

        // pinPoint records where the target is now, and tickActive moves it back there on every
        // call. The phase starts at 0, the descent.
        state.activeAnvil = new ActiveAnvil(
                target.m_20148_(),
                anvil.m_20148_(),
                pinArm.m_19879_(),
                anvilArm.m_19879_(),
                target.m_20182_(),
                slamDamage,
                now + 6L,
                now + 6000L,
                0
        );
        return true;
    }

    /**
     * Advances the anvil sequence one step and returns true while it runs. Phase 0 lowers the
     * anvil onto the target by up to 1.10 per call and deals damage at hit height. Phase 1 raises
     * it by up to 0.92 back to the high point. Phase 2 carries it to the player and ends the
     * sequence. A missing or dead anvil, or reaching timeoutAt, also ends it, and every end
     * refunds the item.
     */
    public static boolean tickActive(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Uses get rather than computeIfAbsent, so a player without state gets nothing created;
        // player must not be null.
        RuntimeState state = RUNTIME.get(player.m_20148_());
        if (state == null || state.activeAnvil == null) {
            return false;
        }
        ActiveAnvil active = state.activeAnvil;
        Entity targetEntity = level.m_8791_(active.targetId);
        Entity anvilEntity = level.m_8791_(active.anvilId);
        // Cleanup discards the anvil entity if it still exists, clears both arms' jobs and refunds
        // one f_42146_.
        if (!(anvilEntity instanceof FallingBlockEntity anvil) || !anvil.m_6084_() || now >= active.timeoutAt) {
            cleanupActiveAnvil(player, level, state, true);
            return false;
        }

        LivingEntity target = (targetEntity instanceof LivingEntity living && living.m_6084_()) ? living : null;
        // Phase 2 never reads target, which is why a null target is allowed only there; the pin
        // arm is released because it has nothing left to hold.
        if (target == null && active.phase != 2) {
            // Fail-safe: if target vanished mid-lift, return anvil.
            active.phase = 2;
            active.nextStepTick = now;
            Entity pinEntity = level.m_6815_(active.pinArmId);
            if (pinEntity instanceof TendrilFxEntity pinArm) {
                pinArm.clearMantleJob();
            }
        }

        // Keep anvil telekinesis arm latched to the anvil itself during whole sequence.
        Entity controlEntity = level.m_6815_(active.anvilArmId);
        if (controlEntity instanceof TendrilFxEntity controlArm && !controlArm.m_213877_()) {
            // If the control arm's job has lapsed, it is bound again for 80 more, so it stays
            // attached for the whole sequence; its target id is reset to the anvil on every call
            // regardless.
            if (!controlArm.hasMantleJob()) {
                bindArmToEntity(controlArm, anvil, now, now + 80L);
            }
            controlArm.setTargetId(anvil.m_19879_());
        }

        // Applied before the phase branches, with motion reset to Vec3.f_82478_ before the anvil
        // is repositioned below.
        anvil.m_20242_(true);
        anvil.f_19794_ = true;
        anvil.f_31942_ = 1;
        anvil.m_20256_(Vec3.f_82478_);
        anvil.f_19864_ = true;

        if (active.phase == 2) {
            // Return phase: carry the anvil back to the host and despawn it once it arrives.
            Vec3 returnPoint = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.62D, 0.0D);
            Vec3 toHost = returnPoint.m_82546_(anvil.m_20182_());
            // Arrival is an m_82556_ of the offset at or below 0.36. Arrival ends the sequence
            // through cleanup, which also refunds the item.
            if (toHost.m_82556_() <= 0.36D) {
                cleanupActiveAnvil(player, level, state, true);
                return true;
            }
            // The anvil moves at most 1.05 per call: an offset with m_82553_ 3.0 becomes a step of
            // 1.05, and one of 0.8 is taken whole.
            Vec3 step = toHost.m_82553_() > 1.05D ? toHost.m_82541_().m_82490_(1.05D) : toHost;
            Vec3 next = anvil.m_20182_().m_82549_(step);
            anvil.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
            return true;
        }

        // Hold the target at its pin point and keep the pin arm latched to it.
        target.m_6034_(active.pinPoint.f_82479_, active.pinPoint.f_82480_, active.pinPoint.f_82481_);
        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;
        Entity pinEntity = level.m_6815_(active.pinArmId);
        if (pinEntity instanceof TendrilFxEntity pinArm && !pinArm.m_213877_()) {
            // The pin arm is bound again for 80 whenever its job lapses, and it is pointed at the
            // target on every call.
            if (!pinArm.hasMantleJob()) {
                job(List.of(pinArm), target.m_20191_().m_82399_(), target, now, 1, 80);
            }
            pinArm.setTargetId(target.m_19879_());
        }

        // Heavy rhythm: slam down, return up.
        if (now < active.nextStepTick) {
            // Until nextStepTick the target is still held but the anvil does not move. This
            // produces the delay of 6 at the start and the pauses of 2 after impact and 3 at the
            // top.
            return true;
        }
        // Both heights are recomputed from the target on each call. For y 64 and height 1.8, highY
        // is 69.8 and hitY is 64 + max(0.6, 1.044) = 65.044.
        double highY = target.m_20186_() + target.m_20206_() + 4.0D;
        double hitY = target.m_20186_() + Math.max(0.6D, target.m_20206_() * 0.58D);
        if (active.phase == 0) {
            // The descent drops 1.10 per call but never below hitY. From 69.8 it goes 68.7, 67.6,
            // 66.5, 65.4, then is capped at 65.044 on the fifth call, which deals the damage.
            double nextY = Math.max(hitY, anvil.m_20186_() - 1.10D);
            anvil.m_6034_(target.m_20185_(), nextY, target.m_20189_());
            // The 0.02 tolerance catches the capped value. Damage lands once per descent because
            // the phase switches to 1 or 2 right after.
            if (nextY <= hitY + 0.02D) {
                target.m_6469_(level.m_269111_().m_269075_(player), active.damage);
                // Either check ends the slamming and sends the anvil home.
                if (!target.m_6084_() || target.m_21223_() <= 0.0F) {
                    // Target died: carry the anvil back to the host.
                    active.phase = 2;
                    active.nextStepTick = now;
                    if (pinEntity instanceof TendrilFxEntity pinArm) {
                        pinArm.clearMantleJob();
                    }
                    return true;
                }
                // A surviving target gets a pause of 2, then the lift phase.
                active.phase = 1;
                active.nextStepTick = now + 2L;
            }
            return true;
        }

        // The rise is 0.92 per call up to highY. From 65.044, the 4.756 gap takes six calls (5.17
        // steps rounded up), then a pause of 3 before the next descent; timeoutAt caps the whole
        // loop.
        double nextY = Math.min(highY, anvil.m_20186_() + 0.92D);
        anvil.m_6034_(target.m_20185_(), nextY, target.m_20189_());
        if (nextY >= highY - 0.02D) {
            active.phase = 0;
            active.nextStepTick = now + 3L;
        }
        return true;
    }

    /**
     * Same arm setup as job, with arm kind 2 and reach override 4, but aimed at any Entity. It
     * takes an absolute end time instead of now + hold and skips the poison call that job makes on
     * its first arm.
     */
    private static void bindArmToEntity(TendrilFxEntity arm, Entity target, long now, long holdUntil) {
        arm.beginMantleJob(target.m_20191_().m_82399_(), now);
        arm.setUseBackOrigin(true);
        arm.setReachTicksOverride(4);
        arm.setArmKind(2);
        arm.setTargetId(target.m_19879_());
        arm.endMantleJob(holdUntil);
    }

    /**
     * Does nothing when no anvil is active, so repeated calls are harmless. The anvil is looked up
     * by UUID through m_8791_ and the arms by int id through m_6815_. Every caller in this class
     * passes refund true, so each finished sequence returns one f_42146_.
     */
    private static void cleanupActiveAnvil(ServerPlayer player, ServerLevel level, RuntimeState state, boolean refund) {
        ActiveAnvil active = state.activeAnvil;
        if (active == null) {
            return;
        }
        Entity anvil = level.m_8791_(active.anvilId);
        if (anvil != null) {
            anvil.m_146870_();
        }
        Entity pin = level.m_6815_(active.pinArmId);
        if (pin instanceof TendrilFxEntity arm) {
            arm.clearMantleJob();
        }
        Entity controller = level.m_6815_(active.anvilArmId);
        if (controller instanceof TendrilFxEntity controllerArm) {
            controllerArm.clearMantleJob();
        }
        if (refund) {
            ItemStack returned = new ItemStack(Items.f_42146_);
            if (!player.m_150109_().m_36054_(returned)) {
                player.m_36176_(returned, false);
            }
        }
        state.activeAnvil = null;
    }

    /**
     * Scans offsets -5..5, -3..3 and -5..5 around the player for the first of four listed blocks.
     * It sends one arm there and one to the first threat, or just the first arm to the threat when
     * only one arm exists. It fires m_46796_ with 2001 at the block, damages the target by max(1,
     * 0.55 × baseDamage), and pushes it away from the block at 0.75 with 0.20 lift. baseDamage 8
     * gives 4.4, and the block is left in place.
     */
    private static boolean environmentalWeapon(ServerPlayer player, ServerLevel level, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now, float baseDamage) {
        if (threats.isEmpty()) {
            return false;
        }
        BlockPos found = null;
        BlockPos c = player.m_20183_();
        for (BlockPos raw : BlockPos.m_121940_(c.m_7918_(-5, -3, -5), c.m_7918_(5, 3, 5))) {
            Block block = level.m_8055_(raw).m_60734_();
            if (block == Blocks.f_49992_ || block == Blocks.f_49993_ || block == Blocks.f_49994_ || block == Blocks.f_152588_) {
                found = raw.m_7949_();
                break;
            }
        }
        if (found == null) {
            return false;
        }
        LivingEntity target = threats.get(0);
        if (arms.size() >= 2) {
            job(List.of(arms.get(0)), Vec3.m_82512_(found), null, now, 1, 12);
            job(List.of(arms.get(1)), target.m_20191_().m_82399_(), target, now, 1, 12);
        } else {
            job(arms, target.m_20191_().m_82399_(), target, now, 1, 12);
        }
        level.m_46796_(2001, found, Block.m_49956_(level.m_8055_(found)));
        target.m_6469_(level.m_269111_().m_269075_(player), Math.max(1.0F, baseDamage * 0.55F));
        Vec3 push = target.m_20182_().m_82546_(Vec3.m_82512_(found));
        if (push.m_82556_() > 0.01D) {
            target.m_20256_(push.m_82541_().m_82490_(0.75D).m_82520_(0.0D, 0.20D, 0.0D));
        }
        return true;
    }

    /**
     * Skipped for variants whose mobPhenotype is PREDATOR, and it ignores threats. When m_46803_
     * at the player's cell is 6 or less and an f_42000_ is held, it places Blocks.f_50081_ near a
     * point 1.8 ahead along the flat facing, at the first cell that passes m_46859_ and m_60710_.
     */
    private static boolean lightDefense(ServerPlayer player, ServerLevel level, List<TendrilFxEntity> arms, long now) {
        if (SymbioteVariant.forPlayer(player).mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
            return false;
        }
        if (level.m_46803_(player.m_20183_()) > 6 || arms.isEmpty()) {
            return false;
        }
        int slot = findItem(player, Items.f_42000_);
        if (slot < 0) {
            return false;
        }
        Vec3 look = flat(player.m_20154_());
        BlockPos preferred = BlockPos.m_274446_(player.m_20182_().m_82549_(look.m_82490_(1.8D)));
        BlockPos placed = null;
        // Ring order: r 0 tries only the preferred cell, r 1 the 3 × 3 around it, and r 2 the 5 ×
        // 5, so inner cells are checked again at each larger r. The break and the placed tests
        // stop all three loops after the first success.
        for (int r = 0; r <= 2 && placed == null; r++) {
            for (int dx = -r; dx <= r && placed == null; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos at = preferred.m_7918_(dx, 0, dz);
                    BlockState torch = Blocks.f_50081_.m_49966_();
                    if (level.m_46859_(at) && torch.m_60710_(level, at)) {
                        level.m_7731_(at, torch, 3);
                        player.m_150109_().m_8020_(slot).m_41774_(1);
                        placed = at;
                        break;
                    }
                }
            }
        }
        if (placed == null) {
            return false;
        }
        Vec3 tip = Vec3.m_82512_(placed).m_82520_(0.0D, 0.35D, 0.0D);
        job(List.of(arms.get(0)), tip, null, now, 1, 35);
        return true;
    }

    /**
     * Finds TamableAnimal within 8 that pass m_6084_, m_21824_ and m_21830_ against the player and
     * have m_21223_ at most 35% of m_21233_. It takes the one with the smallest m_20280_ and acts
     * only when an Enemy is within 3 of it; that enemy check skips the reach and alliance filters.
     */
    private static boolean petRescue(ServerPlayer player, ServerLevel level, List<TendrilFxEntity> arms, long now) {
        List<TamableAnimal> pets = level.m_6443_(TamableAnimal.class, player.m_20191_().m_82400_(8.0D),
                p -> p.m_6084_() && p.m_21824_() && p.m_21830_(player) && p.m_21223_() <= p.m_21233_() * 0.35F);
        if (pets.isEmpty()) {
            return false;
        }
        pets.sort(Comparator.comparingDouble(player::m_20280_));
        TamableAnimal pet = pets.get(0);
        List<LivingEntity> nearPet = level.m_6443_(LivingEntity.class, pet.m_20191_().m_82400_(3.0D),
                e -> e instanceof Enemy && e.m_6084_());
        if (nearPet.isEmpty()) {
            return false;
        }
        job(arms, pet.m_20191_().m_82399_(), pet, now, 1, 16);
        // back is the player position minus 2.2 along the flat facing: facing +z from (0, 64, 0)
        // gives (0, 64, -2.2). The pet is pulled toward it at 1.1 with 0.25 lift.
        Vec3 back = player.m_20182_().m_82546_(flat(player.m_20154_()).m_82490_(2.2D));
        Vec3 pull = back.m_82546_(pet.m_20182_());
        if (pull.m_82556_() > 0.01D) {
            pet.m_20256_(pull.m_82541_().m_82490_(1.1D).m_82520_(0.0D, 0.25D, 0.0D));
        }
        pet.f_19864_ = true;
        return true;
    }

    /**
     * Danger means a threat with m_20280_ at most 16 that is a Creeper, has m_20205_ of 1.2 or
     * more, or has an m_165925_ of its motion above 0.25. The support is the nearest non-empty
     * cell within 4.
     */
    private static boolean playerBrace(ServerPlayer player, ServerLevel level, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        boolean danger = false;
        for (LivingEntity e : threats) {
            if (player.m_20280_(e) <= 16.0D && (e instanceof Creeper || e.m_20205_() >= 1.2F || e.m_20184_().m_165925_() > 0.25D)) {
                danger = true;
                break;
            }
        }
        if (!danger) {
            return false;
        }
        BlockPos support = nearestSolid(level, player.m_20183_(), 4);
        if (support == null) {
            return false;
        }
        job(arms, Vec3.m_82512_(support), null, now, Math.min(2, arms.size()), 18);
        Vec3 v = player.m_20184_();
        // x and z motion are scaled to 22% and y is kept: (1.0, -0.3, 0.5) becomes (0.22, -0.3,
        // 0.11).
        player.m_20334_(v.f_82479_ * 0.22D, v.f_82480_, v.f_82481_ * 0.22D);
        player.f_19864_ = true;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 0, false, false, true));
        return true;
    }

    /**
     * Takes the first threat whose m_21205_ stack is not empty and latches one arm above its box
     * centre by 0.2 of its height. It then applies f_19613_ at amplifier 2 and f_19597_ at
     * amplifier 1 for 55.
     */
    private static boolean weaponHandRestrain(ServerPlayer player, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        LivingEntity target = threats.stream().filter(e -> !e.m_21205_().m_41619_()).findFirst().orElse(null);
        if (target == null) {
            return false;
        }
        job(arms, target.m_20191_().m_82399_().m_82520_(0.0D, target.m_20206_() * 0.2D, 0.0D), target, now, 1, 26);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 55, 2));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 55, 1));
        return true;
    }

    /**
     * Needs three arms. It walks the threats in order, skipping any whose m_146892_ point is
     * within an m_82556_ of 9 of the player's, and strikes the first one whose m_20154_ vector has
     * a dot product of 0.25 or less with the unit vector toward the player. Facing directly away
     * gives -1 and qualifies; facing the player gives 1 and is skipped. Damage is max(1, 1.15 ×
     * baseDamage).
     */
    private static boolean predatorAmbush(ServerPlayer player, ServerLevel level, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now, float baseDamage) {
        if (arms.size() < 3) {
            return false;
        }
        for (LivingEntity target : threats) {
            Vec3 toPlayer = player.m_146892_().m_82546_(target.m_146892_());
            if (toPlayer.m_82556_() < 9.0D) {
                continue;
            }
            Vec3 look = target.m_20154_();
            if (look.m_82526_(toPlayer.m_82541_()) <= 0.25D) {
                job(arms, target.m_20191_().m_82399_(), target, now, 3, 16);
                target.m_6469_(level.m_269111_().m_269075_(player), Math.max(1.0F, baseDamage * 1.15F));
                return true;
            }
        }
        return false;
    }

    /**
     * Priority reaction for m_21223_ at or below 30% of m_21233_ with any threat present. It sets
     * three points around 1.2 above the player's feet, one arm each for 45, and adds f_19606_ at
     * amplifier 1 for 55.
     */
    private static boolean protectiveDome(ServerPlayer player, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        if (player.m_21223_() > player.m_21233_() * 0.30F || threats.isEmpty()) {
            return false;
        }
        Vec3 c = player.m_20182_().m_82520_(0.0D, 1.2D, 0.0D);
        List<Vec3> points = List.of(
                c.m_82520_(1.25D, 0.50D, 0.0D),
                c.m_82520_(-0.65D, 0.90D, 1.10D),
                c.m_82520_(-0.65D, 0.90D, -1.10D)
        );
        jobPoints(arms, points, now, 45);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 55, 1, false, false, true));
        return true;
    }

    /**
     * At or below 42% health with at least two threats, it stacks two blocks in the cell beside
     * the player on the dominant axis toward the first threat, using the same snap as barricade,
     * with expiry 100. It returns true if at least one block landed, and it uses no cooldown key
     * of its own.
     */
    private static boolean escapeRouteBuilder(ServerPlayer player, ServerLevel level, RuntimeState state, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        if (player.m_21223_() > player.m_21233_() * 0.42F || threats.size() < 2) {
            return false;
        }
        int slot = findCheapBlockSlot(player);
        if (slot < 0) {
            return false;
        }
        LivingEntity nearest = threats.get(0);
        Vec3 d = nearest.m_20182_().m_82546_(player.m_20182_());
        int sx = Math.abs(d.f_82479_) >= Math.abs(d.f_82481_) ? (d.f_82479_ >= 0 ? 1 : -1) : 0;
        int sz = sx == 0 ? (d.f_82481_ >= 0 ? 1 : -1) : 0;
        BlockPos p = player.m_20183_().m_7918_(sx, 0, sz);
        List<BlockPos> spots = List.of(p, p.m_7494_());
        return placeTemporaryFromSlot(player, level, state, arms, slot, spots, now + 100L) > 0;
    }

    /**
     * Arm 0 anchors to the nearest non-empty cell within 5 and arm 1 grabs the first threat, which
     * is flung away from the player at 1.25 with 0.35 lift. No block is changed.
     */
    private static boolean terrainGrab(ServerPlayer player, ServerLevel level, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        if (arms.size() < 2 || threats.isEmpty()) {
            return false;
        }
        BlockPos anchor = nearestSolid(level, player.m_20183_(), 5);
        if (anchor == null) {
            return false;
        }
        LivingEntity target = threats.get(0);
        job(List.of(arms.get(0)), Vec3.m_82512_(anchor), null, now, 1, 18);
        job(List.of(arms.get(1)), target.m_20191_().m_82399_(), target, now, 1, 18);
        Vec3 away = target.m_20182_().m_82546_(player.m_20182_());
        if (away.m_82556_() > 0.01D) {
            target.m_20256_(away.m_82541_().m_82490_(1.25D).m_82520_(0.0D, 0.35D, 0.0D));
        }
        target.f_19864_ = true;
        return true;
    }

    /**
     * Takes up to three threats with m_20280_ at most 36 and needs at least two. Each is paired
     * with the arm of the same index while arms last and pushed straight away from the player at
     * 1.0 with 0.24 lift, so with two arms only two are moved.
     */
    private static boolean mobSeparation(ServerPlayer player, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        List<LivingEntity> close = threats.stream().filter(near -> player.m_20280_(near) <= 36.0D).limit(3).toList();
        if (close.size() < 2) {
            return false;
        }
        for (int i = 0; i < close.size() && i < arms.size(); i++) {
            LivingEntity e = close.get(i);
            job(List.of(arms.get(i)), e.m_20191_().m_82399_(), e, now, 1, 14);
            Vec3 away = e.m_20182_().m_82546_(player.m_20182_());
            // Fallback when a threat sits on the player: index 0 gets (1, 0, -1), index 1 gets
            // (-1, 0, -1) and index 2 gets (-1, 0, 1), so stacked threats scatter in different
            // directions.
            if (away.m_82556_() < 0.01D) {
                away = new Vec3(i == 0 ? 1.0D : -1.0D, 0.0D, i == 2 ? 1.0D : -1.0D);
            }
            e.m_20256_(away.m_82541_().m_82490_(1.0D).m_82520_(0.0D, 0.24D, 0.0D));
            e.f_19864_ = true;
        }
        return true;
    }

    /**
     * Always returns true. Up to three arms take guard points 1.7 to the left, behind and to the
     * right, at 0.78 of the player's height plus 0.45, held for 18. Then the valid threat with the
     * smallest m_20280_, if that is at most 49, is struck by a random arm from m_188503_ and
     * pushed away at 0.72.
     */
    private static boolean bodyguardFormation(ServerPlayer player, List<TendrilFxEntity> arms, List<LivingEntity> threats, long now) {
        Vec3 f = flat(player.m_20154_());
        Vec3 r = new Vec3(-f.f_82481_, 0.0D, f.f_82479_);
        Vec3 c = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.78D + 0.45D, 0.0D);
        List<Vec3> guardPoints = List.of(
                c.m_82549_(r.m_82490_(-1.7D)),
                c.m_82546_(f.m_82490_(1.7D)),
                c.m_82549_(r.m_82490_(1.7D))
        );
        jobPoints(arms, guardPoints, now, 18);
        if (threats.isEmpty()) {
            return true;
        }
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity e : threats) {
            Vec3 rel = flat(e.m_20182_().m_82546_(player.m_20182_()));
            // rel is flattened and normalised, so front lies between -1 and 1. An enemy straight
            // ahead gives 1 and is skipped, while one to the side gives 0 and counts.
            double front = f.m_82526_(rel);
            if (front > 0.75D) {
                continue;
            }
            double d = player.m_20280_(e);
            if (d < bestScore) {
                bestScore = d;
                best = e;
            }
        }
        if (best != null && bestScore <= 49.0D) {
            TendrilFxEntity arm = arms.get(player.m_217043_().m_188503_(arms.size()));
            job(List.of(arm), best.m_20191_().m_82399_(), best, now, 1, 12);
            Vec3 away = best.m_20182_().m_82546_(player.m_20182_());
            if (away.m_82556_() > 0.01D) {
                best.m_20256_(away.m_82541_().m_82490_(0.72D).m_82520_(0.0D, 0.14D, 0.0D));
            }
            best.f_19864_ = true;
        }
        return true;
    }

    /**
     * Places from one slot's stack into the spots in order, using one item per success and
     * stopping once the stack is empty; failed spots cost nothing. It returns the count placed, so
     * three spots with two items give at most 2. The stack's item is recorded as the refund.
     */
    private static int placeTemporaryFromSlot(ServerPlayer player, ServerLevel level, RuntimeState state, List<TendrilFxEntity> arms, int slot, List<BlockPos> spots, long expire) {
        ItemStack stack = player.m_150109_().m_8020_(slot);
        if (!(stack.m_41720_() instanceof BlockItem bi)) {
            return 0;
        }
        int placed = 0;
        for (BlockPos pos : spots) {
            if (stack.m_41619_()) {
                break;
            }
            if (placeTemporary(player, level, state, arms, pos, bi.m_40614_(), stack.m_41720_(), expire)) {
                stack.m_41774_(1);
                placed++;
            }
        }
        return placed;
    }

    /**
     * Places the block's default state at pos if placement is enabled, pos passes m_60795_ and
     * m_60710_ allows it. It records a TempBlock with the expiry and refund item and sends one
     * arm. It never takes items, so callers shrink their own stack after it returns true.
     */
    private static boolean placeTemporary(ServerPlayer player, ServerLevel level, RuntimeState state, List<TendrilFxEntity> arms, BlockPos pos, Block block, Item refundItem, long expire) {
        if (!ApexConfig.COMBAT_BLOCK_PLACEMENT_ENABLED.get()) {
            return false;
        }
        if (!level.m_8055_(pos).m_60795_()) {
            return false;
        }
        BlockState placed = block.m_49966_();
        if (!placed.m_60710_(level, pos)) {
            return false;
        }
        level.m_7731_(pos, placed, 3);
        // Recorded so that cleanupTemporaryBlocks or clear can undo the placement later.
        state.tempBlocks.add(new TempBlock(pos.m_7949_(), block, refundItem, expire));
        job(arms, Vec3.m_82512_(pos), null, level.m_46467_(), 1, 12);
        return true;
    }

    /**
     * Walks the list and removes each expired entry through the iterator's remove, not through the
     * list inside the loop. The world is reverted and the item refunded only if the cell still
     * holds the recorded block. The entry is dropped either way, so a replaced or broken block is
     * forgotten without a refund.
     */
    private static void cleanupTemporaryBlocks(ServerPlayer player, ServerLevel level, RuntimeState state, long now) {
        Iterator<TempBlock> it = state.tempBlocks.iterator();
        while (it.hasNext()) {
            TempBlock temp = it.next();
            if (now < temp.expire) {
                continue;
            }
            if (level.m_8055_(temp.pos).m_60734_() == temp.block) {
                level.m_7731_(temp.pos, Blocks.f_50016_.m_49966_(), 3);
                ItemStack refund = new ItemStack(temp.refundItem);
                if (!player.m_150109_().m_36054_(refund)) {
                    player.m_36176_(refund, false);
                }
            }
            it.remove();
        }
    }

    /**
     * Once waterExpire has passed, removes the water if the cell still holds Blocks.f_49990_ and
     * undoes the item swap. waterPos is reset either way, so emergencyWater can fire again.
     */
    private static void cleanupWater(ServerPlayer player, ServerLevel level, RuntimeState state, long now) {
        if (state.waterPos == null || now < state.waterExpire) {
            return;
        }
        if (level.m_8055_(state.waterPos).m_60734_() == Blocks.f_49990_) {
            level.m_7731_(state.waterPos, Blocks.f_50016_.m_49966_(), 3);
            int bucket = findItem(player, Items.f_42446_);
            if (bucket >= 0) {
                player.m_150109_().m_6836_(bucket, new ItemStack(Items.f_42447_));
            } else if (!player.m_150109_().m_36054_(new ItemStack(Items.f_42447_))) {
                player.m_36176_(new ItemStack(Items.f_42447_), false);
            }
        }
        state.waterPos = null;
        state.waterExpire = 0L;
    }

    /**
     * Returns the first slot, in index order up to m_6643_, holding a non-empty BlockItem whose
     * block is in the fixed list below; otherwise -1.
     */
    private static int findCheapBlockSlot(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (!(s.m_41720_() instanceof BlockItem bi) || s.m_41619_()) {
                continue;
            }
            Block b = bi.m_40614_();
            if (b == Blocks.f_50652_ || b == Blocks.f_152551_ || b == Blocks.f_50493_ || b == Blocks.f_50069_
                    || b == Blocks.f_50134_ || b == Blocks.f_50705_ || b == Blocks.f_50741_ || b == Blocks.f_50742_
                    || b == Blocks.f_50743_ || b == Blocks.f_50744_ || b == Blocks.f_50745_ || b == Blocks.f_220865_
                    || b == Blocks.f_271304_ || b == Blocks.f_244477_) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first non-empty slot whose stack matches item through m_150930_, or -1.
     */
    private static int findItem(ServerPlayer player, Item item) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && stack.m_150930_(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Probes distances 1 to radius along each Direction.Plane.HORIZONTAL direction, at the
     * origin's height only, and returns the first non-empty cell. Closer distances win, and within
     * one distance the direction order decides.
     */
    private static BlockPos nearbySolidWall(ServerLevel level, BlockPos origin, int radius) {
        for (int r = 1; r <= radius; r++) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos p = origin.m_5484_(d, r);
                if (!level.m_8055_(p).m_60795_()) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Searches the full cube of side 2 × radius + 1, which is 729 cells for radius 4 and 1331 for
     * radius 5. It keeps the non-empty cell with the smallest m_123331_ to origin; ties keep the
     * first in iteration order, and origin itself counts if it is not empty.
     */
    private static BlockPos nearestSolid(ServerLevel level, BlockPos origin, int radius) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos raw : BlockPos.m_121940_(origin.m_7918_(-radius, -radius, -radius), origin.m_7918_(radius, radius, radius))) {
            if (level.m_8055_(raw).m_60795_()) {
                continue;
            }
            double d = raw.m_123331_(origin);
            if (d < bestD) {
                bestD = d;
                best = raw.m_7949_();
            }
        }
        return best;
    }

    /**
     * Counts Enemy entities within radius that pass m_6084_, without the alliance or reach filters
     * of threats; only emergencyWater uses it.
     */
    private static int nearbyThreatCount(ServerPlayer player, ServerLevel level, double radius) {
        return level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius), e -> e instanceof Enemy && e.m_6084_()).size();
    }

    /**
     * Drops y and normalises. When the flat part has an m_82556_ under 1e-5, as with a straight-up
     * vector, it returns (0, 0, 1), so callers never get the degenerate vector.
     */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0.0D, v.f_82481_);
        return f.m_82556_() < 1.0E-5D ? new Vec3(0.0D, 0.0D, 1.0D) : f.m_82541_();
    }

    /**
     * Sends the first count arms, at least 1 and at most arms.size(), to target with arm kind 2
     * and reach override 4. Count 2 with one arm uses 1, and an empty list does nothing. With an
     * entity, every used arm gets its id, and only arm 0 calls PraetyrEvents.applyTendrilPoison,
     * and only when its owner is a ServerPlayer.
     */
    private static void job(List<TendrilFxEntity> arms, Vec3 target, LivingEntity entity, long now, int count, int hold) {
        int use = Math.min(Math.max(1, count), arms.size());
        for (int i = 0; i < use; i++) {
            TendrilFxEntity arm = arms.get(i);
            arm.beginMantleJob(target, now);
            arm.setUseBackOrigin(true);
            arm.setReachTicksOverride(4);
            arm.setArmKind(2);
            if (entity != null) {
                arm.setTargetId(entity.m_19879_());
                if (i == 0 && arm.getOwner() instanceof ServerPlayer owner) {
                    PraetyrEvents.applyTendrilPoison(owner, entity);
                }
            }
            // The hold has a floor of 10, so the hold of 8 in projectileCatch still ends at now +
            // 10.
            arm.endMantleJob(now + Math.max(10, hold));
        }
    }

    /**
     * Pairs arm i with point i for as many as both lists have. It uses arm kind 0 with no target
     * id and no poison, and takes hold as given with no floor.
     */
    private static void jobPoints(List<TendrilFxEntity> arms, List<Vec3> points, long now, int hold) {
        int use = Math.min(arms.size(), points.size());
        for (int i = 0; i < use; i++) {
            TendrilFxEntity arm = arms.get(i);
            arm.beginMantleJob(points.get(i), now);
            arm.setUseBackOrigin(true);
            arm.setReachTicksOverride(4);
            arm.setArmKind(0);
            arm.endMantleJob(now + hold);
        }
    }

    /**
     * An unset key defaults to Long.MIN_VALUE / 4, so now minus it is huge and the first use
     * passes without overflow for any nonnegative now. Example: last 100 with cooldown 30 becomes
     * ready again at now 130.
     */
    private static boolean ready(RuntimeState state, String key, long now, long cooldown) {
        return now - state.lastAction.getOrDefault(key, Long.MIN_VALUE / 4L) >= cooldown;
    }

    /**
     * Stamps the key and raises the global gate without ever lowering it.
     */
    private static void mark(RuntimeState state, String key, long now) {
        state.lastAction.put(key, now);
        state.nextGlobalAction = Math.max(state.nextGlobalAction, now + GLOBAL_ACTION_COOLDOWN);
    }

    /**
     * refundItem is returned when a block that is still present gets removed; expire is compared
     * against now.
     */
    private record TempBlock(BlockPos pos, Block block, Item refundItem, long expire) {
    }

    private static final class RuntimeState {
        /**
         * Starts at 0, so the first rotation attempt passes for any nonnegative now.
         */
        long nextGlobalAction;
        /**
         * Increments once per rotation attempt that reaches the switch.
         */
        int variantCursor;
        /**
         * Last success time per action key; keys are the string literals passed to ready and mark.
         */
        final Map<String, Long> lastAction = new HashMap<>();
        final List<TempBlock> tempBlocks = new ArrayList<>();
        /**
         * Non-null while this player owns placed water; emergencyWater refuses while it is set.
         */
        BlockPos waterPos;
        long waterExpire;
        /**
         * At most one sequence per player; anvilExecution refuses while this is set, and only
         * cleanupActiveAnvil resets it.
         */
        ActiveAnvil activeAnvil;
    }

    /**
     * State of one anvil sequence. The target and anvil are held by UUID, and the arms by int id
     * as returned by m_19879_.
     */
    private static final class ActiveAnvil {
        final UUID targetId;
        final UUID anvilId;
        final int pinArmId;
        final int anvilArmId;
        final Vec3 pinPoint;
        final float damage;
        /**
         * The earliest now at which tickActive moves the anvil again; it is pushed forward after
         * each impact and at each top.
         */
        long nextStepTick;
        final long timeoutAt;
        /**
         * 0 means descending, 1 rising, and 2 returning to the player.
         */
        int phase;

        ActiveAnvil(UUID targetId, UUID anvilId, int pinArmId, int anvilArmId, Vec3 pinPoint, float damage, long nextStepTick, long timeoutAt, int phase) {
            this.targetId = targetId;
            this.anvilId = anvilId;
            this.pinArmId = pinArmId;
            this.anvilArmId = anvilArmId;
            this.pinPoint = pinPoint;
            this.damage = damage;
            this.nextStepTick = nextStepTick;
            this.timeoutAt = timeoutAt;
            this.phase = phase;
        }
    }
}
