/*
 * Runs a per-player loop of requests from a bonded symbiote. At randomized intervals it picks a
 * demand, announces it with a GUI message, watches for its completion and rewards bond and trust
 * when it is met. tick is the driver: it expires or advances the active demand, and when none is
 * active it chooses a new one. The choice follows a fixed priority: hunger first, then
 * variant-specific kills or structures, then a random draw in chooseDemand whose starts live in
 * tryStart. tickActive polls goals based on distance, light, height and inventory, while
 * onConsumed, onPlayerKill, onManualAttack, onBlockPlaced and onTentacleLaunch complete or cancel
 * the demands that hinge on those events. All of them share one mutable DemandState per player in
 * STATES, and every ending goes through clearActive, which resets the per-demand fields but keeps
 * the request schedule.
 */
package com.obdenix.symbiotesunleashed.symbiote.personality;

import com.obdenix.symbiotesunleashed.LuxumbraEvents;
import com.obdenix.symbiotesunleashed.VeylEvents;
import com.obdenix.symbiotesunleashed.VharaxisEvents;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondProgression;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class SymbioteDemandSystem {
    /**
     * Created lazily by tick on the first bonded tick and removed only through clear. The event
     * hooks read it with get and do nothing when a player has no entry yet.
     */
    private static final Map<UUID, DemandState> STATES = new HashMap<>();
    /**
     * Pool for GATHER_MATERIAL; tryStart picks one entry by a random index and asks for 12 more
     * than the player already holds.
     */
    private static final Item[] COMMON_MATERIALS = {Items.f_42594_, Items.f_41837_, Items.f_42329_, Items.f_42413_};
    /**
     * Pool for FIND_VALUABLE; one entry is picked and a single item beyond the starting count is
     * enough.
     */
    private static final Item[] VALUABLES = {Items.f_42415_, Items.f_42616_, Items.f_42419_, Blocks.f_50722_.m_5456_()};

    private SymbioteDemandSystem() {
    }

    /**
     * Forgets the whole state, request schedule included, so the next bonded tick recreates it
     * with a fresh initial delay; a null id is ignored.
     */
    public static void clear(UUID playerId) {
        if (playerId != null) {
            STATES.remove(playerId);
        }
    }

    /**
     * Expects a server tick count as now and does nothing unless the profile's stage reports
     * bonded. At most one demand is active per player. An active one either expires or is
     * advanced, and a new one is chosen only when none is active and now has reached
     * nextRequestTick.
     */
    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, long now) {
        if (player == null || profile == null || variant == null || !profile.stage.isBonded()) return;

        // The first call seeds the schedule: the DemandState constructor puts the first request
        // 500 ticks plus a random jitter bounded by 240 after now.
        DemandState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new DemandState(now, player.m_217043_().m_188503_(240)));
        if (state.kind != Demand.NONE) {
            // Expiry is strict, so a demand can still be answered on the tick equal to expires.
            // Expiring ends this call without choosing a new demand; a new one can come on a later
            // tick at the earliest.
            if (now > state.expires) {
                // Veyl and Luxumbra react when an active demand runs out unanswered.
                if (variant == SymbioteVariant.VEYL) VeylEvents.onDemandIgnored(player, profile);
                if (variant == SymbioteVariant.LUXUMBRA) LuxumbraEvents.onDemandIgnored(player, profile);
                clearActive(state);
                return;
            }
            // Completion checks run only while the demand is unexpired. A demand finished by an
            // event hook between ticks is already NONE by the time this runs.
            tickActive(player, level, profile, variant, state, now);
            return;
        }

        // clearActive never touches nextRequestTick, so a demand that ends early does not shorten
        // the wait. If that wait already passed while the demand ran, the next request comes on
        // the very next tick.
        if (now < state.nextRequestTick) return;
        
        // The next slot is scheduled before anything is tried, so it advances even when no demand
        // can start. With the random terms bounded by 181, 241 and 91, PRAETYR waits 20*(180..360)
        // = 3600..7200 ticks, VHARAXIS 4800..9600 and every other variant 1100..2900.
        state.nextRequestTick = variant == SymbioteVariant.PRAETYR
                ? now + 20L * (180 + player.m_217043_().m_188503_(181))
                : variant == SymbioteVariant.VHARAXIS
                    ? now + 20L * (240 + player.m_217043_().m_188503_(241))
                    : now + 20L * (55 + player.m_217043_().m_188503_(91));

        // Hunger outranks every other demand, Vharaxis included, for any phenotype except
        // NEGATIVE. At hunger 60 or less the only request is FEED, which has no target and is
        // completed by onConsumed rather than by polling.
        if (variant.mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE && profile.hunger <= 60) {
            startSimple(player, level, state, Demand.FEED, now + 1800L, variant == SymbioteVariant.VHARAXIS ? "Hungry." : "Feed us. We are getting hungry.");
            return;
        }

        // Vharaxis only ever asks for the strongest powerful creature nearby;
        // when there is none, it makes no other demand.
        if (variant == SymbioteVariant.VHARAXIS) {
            LivingEntity prey = VharaxisEvents.strongestPowerfulCandidate(player, level, 30.0);
            if (prey != null) {
                // Only the UUID is kept. tickActive clears the demand if that entity is gone, and
                // onPlayerKill rewards it only when the player kills exactly this entity.
                state.kind = Demand.KILL;
                state.target = prey.m_20148_();
                state.expires = now + 2400L;
                ModNetwork.sendGuiMessage(player, "Strong.");
            }
            return;
        }

        // Predator phenotypes get a 45-in-100 chance to demand a KILL on the nearest huntable
        // entity within 26. If there is none, control falls through to the Luxumbra check and
        // chooseDemand instead of giving up.
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR && player.m_217043_().m_188503_(100) < 45) {
            LivingEntity prey = nearestHuntTarget(player, level, 26.0);
            if (prey != null) {
                state.kind = Demand.KILL;
                state.target = prey.m_20148_();
                state.expires = now + 1800L;
                String line = PredatorDemandLines.KILL[player.m_217043_().m_188503_(PredatorDemandLines.KILL.length)];
                ModNetwork.sendGuiMessage(player, line);
                return;
            }
        }

        // Luxumbra is biased toward investigating structures.
        if (variant == SymbioteVariant.LUXUMBRA
                && player.m_217043_().m_188503_(100) < 58
                && tryStart(player, level, profile, variant, state, now, Demand.INVESTIGATE_STRUCTURE)) {
            return;
        }

        chooseDemand(player, level, profile, variant, state, now);
    }

    /**
     * Draws candidates without replacement until one starts. CLIMB_HIGHER is in the base set, is
     * never removed for any phenotype and always starts, so this method always leaves a demand
     * active; the draw only decides which one.
     */
    private static void chooseDemand(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, DemandState state, long now) {
        // EnumSet iterates in declaration order, so the list begins with one entry per kind, each
        // with equal weight before the phenotype adjustments.
        List<Demand> candidates = new ArrayList<>(EnumSet.of(
                Demand.INVESTIGATE,
                Demand.FOLLOW_IT,
                Demand.SPARE_THIS_ONE,
                Demand.CLIMB_HIGHER,
                Demand.GO_UNDERGROUND,
                Demand.EXPLORE_DARKNESS,
                Demand.HUNT_AT_NIGHT,
                Demand.TENTACLES_ONLY,
                Demand.FIGHT_STRONGER,
                Demand.PROTECT_VILLAGER,
                Demand.SAVE_ANIMAL,
                Demand.BRING_ME_THERE,
                Demand.LET_ME_MOVE,
                Demand.DONT_INTERFERE,
                Demand.COLLECT_TROPHY,
                Demand.GATHER_MATERIAL,
                Demand.FIND_VALUABLE,
                Demand.OPEN_CONTAINER,
                Demand.INVESTIGATE_STRUCTURE,
                Demand.VISIT_VILLAGE,
                Demand.OBSERVE_SYMBIOTE,
                Demand.CHALLENGE_SYMBIOTE,
                Demand.LET_IT_ESCAPE,
                Demand.TRAVEL_BY_TENTACLE,
                Demand.SURVIVE_FIGHT,
                Demand.STAND_GROUND,
                Demand.BUILD_HERE,
                Demand.LIGHT_AREA,
                Demand.ENTER_DIMENSION,
                Demand.PERSONALITY_CRAVING
        ));

        // Predators swap LIGHT_AREA for PREDATOR_FEAST and get extra copies that raise some
        // weights: EXPLORE_DARKNESS appears three times, GO_UNDERGROUND and HUNT_AT_NIGHT twice
        // each. With 34 entries in all, darkness is the first pick with probability 3/34.
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
            candidates.remove(Demand.LIGHT_AREA);
            candidates.add(Demand.PREDATOR_FEAST);
            candidates.add(Demand.EXPLORE_DARKNESS);
            candidates.add(Demand.EXPLORE_DARKNESS);
            candidates.add(Demand.GO_UNDERGROUND);
            candidates.add(Demand.HUNT_AT_NIGHT);
        }
        // removeAll drops every copy of each listed kind, nine kinds for NEGATIVE and four for
        // GUARDIAN. PREDATOR_FEAST is only present for predators, so listing it here removes
        // nothing.
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) {
            candidates.removeAll(EnumSet.of(Demand.HUNT_AT_NIGHT, Demand.TENTACLES_ONLY, Demand.FIGHT_STRONGER, Demand.DONT_INTERFERE, Demand.COLLECT_TROPHY, Demand.CHALLENGE_SYMBIOTE, Demand.PREDATOR_FEAST, Demand.SURVIVE_FIGHT, Demand.STAND_GROUND));
        } else if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN) {
            candidates.removeAll(EnumSet.of(Demand.HUNT_AT_NIGHT, Demand.FIGHT_STRONGER, Demand.CHALLENGE_SYMBIOTE, Demand.PREDATOR_FEAST));
        }

        while (!candidates.isEmpty()) {
            // remove(int) takes out the entry at the drawn index. A kind whose start fails is
            // therefore not retried, unless it had duplicate copies, which stay in the list.
            Demand kind = candidates.remove(player.m_217043_().m_188503_(candidates.size()));
            if (tryStart(player, level, profile, variant, state, now, kind)) return;
        }
    }

    /**
     * Each case checks its precondition first (a nearby entity, a position, inventory or the time
     * of day) and returns false without touching state when it fails. Otherwise it fills the
     * fields that its tick or hook needs, sets the expiry relative to now and announces it.
     * CLIMB_HIGHER, EXPLORE_DARKNESS, GATHER_MATERIAL, FIND_VALUABLE, TRAVEL_BY_TENTACLE and
     * ENTER_DIMENSION have no precondition and always succeed.
     */
    private static boolean tryStart(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, DemandState state, long now, Demand kind) {
        switch (kind) {
            case INVESTIGATE -> {
                LivingEntity target = nearestInvestigateTarget(player, level, 22.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 1800L);
                ModNetwork.sendGuiMessage(player, "Closer... I want to understand that creature.");
                return true;
            }
            case FOLLOW_IT -> {
                LivingEntity target = nearestFollowTarget(player, level, 22.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 2000L);
                state.lastTargetPos = target.m_20182_();
                ModNetwork.sendGuiMessage(player, "Do not lose the " + target.m_7755_().getString() + ".");
                return true;
            }
            case SPARE_THIS_ONE -> {
                // Uses the same selection as FOLLOW_IT, a live non-Monster Mob that is not a
                // symbiote, within 18.
                LivingEntity target = nearestSpareTarget(player, level, 18.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 1500L);
                ModNetwork.sendGuiMessage(player, "Not that one. Leave the " + target.m_7755_().getString() + " alive.");
                return true;
            }
            case CLIMB_HIGHER -> {
                state.kind = kind;
                // Records the start height; tickActive completes the demand once the player is 12
                // above it. The direct field sets here rely on the state already being cleared,
                // which holds because new demands start only while kind is NONE.
                state.startY = player.m_20186_();
                state.expires = now + 2400L;
                ModNetwork.sendGuiMessage(player, "Higher. I want to feel the whole area.");
                return true;
            }
            case GO_UNDERGROUND -> {
                // Refuses below y 48 so there is room to descend. Completion needs 10 below the
                // start height, or y 40 or lower.
                if (player.m_20186_() < 48.0) return false;
                state.kind = kind;
                state.startY = player.m_20186_();
                state.expires = now + 3000L;
                ModNetwork.sendGuiMessage(player, "Down. Something below us has my attention.");
                return true;
            }
            case EXPLORE_DARKNESS -> {
                state.kind = kind;
                state.expires = now + 3000L;
                ModNetwork.sendGuiMessage(player, "Darkness. Somewhere the light cannot reach.");
                return true;
            }
            case HUNT_AT_NIGHT -> {
                // Only starts while level.m_46461_() is false, and onPlayerKill checks the same
                // flag again when the kill lands.
                if (level.m_46461_()) return false;
                LivingEntity target = nearestHuntTarget(player, level, 28.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 1800L);
                ModNetwork.sendGuiMessage(player, "The " + target.m_7755_().getString() + " is moving in the dark. I want it.");
                return true;
            }
            case TENTACLES_ONLY -> {
                // Completion comes through onPlayerKill. A manual hit on the target, recorded by
                // onManualAttack, turns the later kill into a cancellation.
                LivingEntity target = nearestHuntTarget(player, level, 24.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 1800L);
                ModNetwork.sendGuiMessage(player, "No weapon. Let me take the " + target.m_7755_().getString() + ".");
                return true;
            }
            case FIGHT_STRONGER -> {
                // Strong means m_21233_ of at least max(24, the player's own plus 6); see
                // nearestStrongTarget.
                LivingEntity target = nearestStrongTarget(player, level, 30.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 2400L);
                ModNetwork.sendGuiMessage(player, "That " + target.m_7755_().getString() + " is strong... good.");
                return true;
            }
            case PROTECT_VILLAGER -> {
                LivingEntity target = nearestVillager(player, level, 28.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 2000L);
                ModNetwork.sendGuiMessage(player, "Keep that villager alive. Something is watching it.");
                return true;
            }
            case SAVE_ANIMAL -> {
                // Candidates are already below 80% of m_21233_. tickActive completes the demand
                // once the animal climbs back to 80% or sits out 120 net safe ticks.
                LivingEntity target = nearestInjuredAnimal(player, level, 26.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 2000L);
                ModNetwork.sendGuiMessage(player, "That " + target.m_7755_().getString() + " is hurt. I do not want it to die here.");
                return true;
            }
            case BRING_ME_THERE -> {
                // A random open surface point 18 to 38 blocks away. Completion needs the player's
                // block within 5 of it, squared 25.
                BlockPos destination = randomGroundDestination(player, level, 18, 38);
                if (destination == null) return false;
                setupDestination(state, kind, destination, now + 2800L);
                ModNetwork.sendGuiMessage(player, "Something about " + coords(destination) + " keeps pulling at my attention.");
                return true;
            }
            case LET_ME_MOVE -> {
                // The destination is handed to WalkSeizure only after the player has stood still;
                // see tickLetMeMove.
                BlockPos destination = randomGroundDestination(player, level, 14, 28);
                if (destination == null) return false;
                setupDestination(state, kind, destination, now + 1800L);
                ModNetwork.sendGuiMessage(player, "Be still... let me move us for a moment.");
                return true;
            }
            case DONT_INTERFERE -> {
                // The target is the nearest live Monster within 22. tickDontInterfere then damages
                // it on a cooldown and pays out if those strikes kill it.
                LivingEntity target = nearestHostile(player, level, 22.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 1500L);
                ModNetwork.sendGuiMessage(player, "Do not interfere. I want the " + target.m_7755_().getString() + ".");
                return true;
            }
            // The trophy is any net gain in total item count after the target dies. onPlayerKill
            // restarts the baseline at the kill and grants 900 more ticks.
            case COLLECT_TROPHY -> {
                LivingEntity target = nearestHuntTarget(player, level, 24.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 2400L);
                state.inventoryBaseline = inventoryTotal(player);
                ModNetwork.sendGuiMessage(player, "The " + target.m_7755_().getString() + " carries something I want to examine.");
                return true;
            }
            case GATHER_MATERIAL -> {
                // Counting from the current holding means items already carried do not count. With
                // 5 in the inventory the goal is 5 + 12 = 17.
                Item item = COMMON_MATERIALS[player.m_217043_().m_188503_(COMMON_MATERIALS.length)];
                state.kind = kind;
                state.item = item;
                state.requiredCount = 12;
                state.inventoryBaseline = player.m_150109_().m_18947_(item);
                state.expires = now + 3600L;
                ModNetwork.sendGuiMessage(player, "I keep noticing the " + item.m_41466_().getString() + ". Bring me more.");
                return true;
            }
            case FIND_VALUABLE -> {
                // A long 12000-tick window; any count at least one above the starting count
                // completes it.
                Item item = VALUABLES[player.m_217043_().m_188503_(VALUABLES.length)];
                state.kind = kind;
                state.item = item;
                state.requiredCount = 1;
                state.inventoryBaseline = player.m_150109_().m_18947_(item);
                state.expires = now + 12000L;
                ModNetwork.sendGuiMessage(player, "I want to see a " + item.m_41466_().getString() + " up close.");
                return true;
            }
            case OPEN_CONTAINER -> {
                // Searches ±14 horizontally and ±6 vertically around the player. Completion needs
                // the player within 12 of this point while player.f_36096_ differs from f_36095_.
                BlockPos destination = findNearbyContainer(player, level, 14);
                if (destination == null) return false;
                setupDestination(state, kind, destination, now + 2000L);
                ModNetwork.sendGuiMessage(player, "There is a container near " + coords(destination) + ". I keep wondering what is inside.");
                return true;
            }
            case INVESTIGATE_STRUCTURE -> {
                BlockPos destination = findStructureLikePoint(player, level);
                if (destination == null) return false;
                setupDestination(state, kind, destination, now + 3200L);
                ModNetwork.sendGuiMessage(player, "That structure near " + coords(destination) + " feels wrong. I want a closer look.");
                return true;
            }
            case VISIT_VILLAGE -> {
                LivingEntity target = nearestVillager(player, level, 96.0);
                // Needs a villager within the range-96 search that is at least 24 blocks away, so
                // the demand fires only while the player is not already among them. Arrival is
                // judged by villager count in tickActive, not by this target.
                if (target == null || player.m_20280_(target) < 24.0 * 24.0) return false;
                setupTarget(state, kind, target, now + 4800L);
                ModNetwork.sendGuiMessage(player, "That village is noisy with life. I want to watch it.");
                return true;
            }
            case OBSERVE_SYMBIOTE -> {
                // OBSERVE_SYMBIOTE and CHALLENGE_SYMBIOTE both pick the nearest live
                // SymbioteMassEntity. Observing is completed by keeping 3 to 14 blocks away; the
                // challenge is completed by killing it.
                LivingEntity target = nearestSymbiote(player, level, 28.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 1800L);
                ModNetwork.sendGuiMessage(player, "Another symbiote. Do not attack yet. I want to watch it.");
                return true;
            }
            case CHALLENGE_SYMBIOTE -> {
                LivingEntity target = nearestSymbiote(player, level, 30.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 2400L);
                ModNetwork.sendGuiMessage(player, "That symbiote is testing us. Do not back away.");
                return true;
            }
            case PREDATOR_FEAST -> {
                if (variant.mobPhenotype() != SymbioteVariant.MobPhenotype.PREDATOR) return false;
                LivingEntity target = nearestSymbiote(player, level, 30.0);
                if (target == null) return false;
                setupTarget(state, kind, target, now + 3000L);
                ModNetwork.sendGuiMessage(player, "That biomass... mine.");
                return true;
            }
            case LET_IT_ESCAPE -> {
                LivingEntity target = nearestHostile(player, level, 20.0);
                // Only a nearest Monster already at or below 80% of m_21233_ qualifies. A
                // healthier nearest Monster vetoes the demand even if a wounded one stands further
                // away.
                if (target == null || target.m_21223_() > target.m_21233_() * 0.8f) return false;
                setupTarget(state, kind, target, now + 1600L);
                ModNetwork.sendGuiMessage(player, "Let the " + target.m_7755_().getString() + " run. I want to see where it goes.");
                return true;
            }
            case TRAVEL_BY_TENTACLE -> {
                state.kind = kind;
                // Completion is measured from the point of the most recent tentacle launch
                // recorded by onTentacleLaunch, not from this position.
                state.startPos = player.m_20182_();
                state.expires = now + 2400L;
                ModNetwork.sendGuiMessage(player, "Use the tendrils. I want to move.");
                return true;
            }
            case SURVIVE_FIGHT -> {
                // Requires at least three live Monsters within 20. The floor is 40% of m_21233_ at
                // the start, for example 8 out of 20, and dropping under it cancels the demand.
                if (nearbyHostileCount(player, level, 20.0) < 3) return false;
                state.kind = kind;
                state.startHealthFloor = player.m_21233_() * 0.4f;
                state.expires = now + 2400L;
                ModNetwork.sendGuiMessage(player, "Stay standing. Let me see how long we can hold this ground.");
                return true;
            }
            case STAND_GROUND -> {
                // Needs a Monster within 20 to start. The player must then stay within 6 blocks
                // horizontally of this spot or the demand ends.
                if (nearestHostile(player, level, 20.0) == null) return false;
                state.kind = kind;
                state.startPos = player.m_20182_();
                state.expires = now + 1400L;
                ModNetwork.sendGuiMessage(player, "Stay here. I want to hold this ground.");
                return true;
            }
            case BUILD_HERE -> {
                BlockPos destination = randomGroundDestination(player, level, 6, 12);
                // The 10 placeable blocks checked here match requiredCount, so the player can
                // finish with what they carry. Placements within 7 of the destination count in
                // onBlockPlaced.
                if (destination == null || countPlaceableBlocks(player) < 10) return false;
                setupDestination(state, kind, destination, now + 3600L);
                state.requiredCount = 10;
                ModNetwork.sendGuiMessage(player, "I keep thinking about a shelter near " + coords(destination) + ".");
                return true;
            }
            case LIGHT_AREA -> {
                // Predators never get LIGHT_AREA. chooseDemand already removes it for them, and
                // this check repeats the rule.
                if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) return false;
                // Adds the counts of two items. At least 6 are needed, which matches the
                // requiredCount used by onBlockPlaced.
                int torches = player.m_150109_().m_18947_(Items.f_42000_) + player.m_150109_().m_18947_(Items.f_42053_);
                if (torches < 6) return false;
                state.kind = kind;
                state.startPos = player.m_20182_();
                state.requiredCount = 6;
                state.expires = now + 2400L;
                ModNetwork.sendGuiMessage(player, "Too dark here. Give us some light.");
                return true;
            }
            case ENTER_DIMENSION -> {
                state.kind = kind;
                state.expires = now + 24000L;
                // aux records which dimension satisfies the demand in tickActive. While in the
                // f_46428_ dimension it is 1, or 2 when bond is at least 75 percent and a 1-in-4
                // draw hits. Anywhere else it is 0, which asks for a return to f_46428_.
                if (level.m_46472_() == Level.f_46428_) {
                    boolean endRequest = BondScale.toPercent(profile.bond) >= 75 && player.m_217043_().m_188503_(4) == 0;
                    state.aux = endRequest ? 2 : 1;
                    ModNetwork.sendGuiMessage(player, endRequest ? "The End. I want to feel it again." : "The Nether is on my mind.");
                } else {
                    state.aux = 0;
                    ModNetwork.sendGuiMessage(player, "I want familiar air again.");
                }
                return true;
            }
            case PERSONALITY_CRAVING -> {
                return startPersonalityCraving(player, level, variant, state, now);
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Chooses the craving by variant and stores its completion rule in aux: 1 guard a villager, 2
     * reach a wounded creature, 3 watch closely, 4 kill a strong target, 5 and 6 reach a place. A
     * case returns false without changing state when its search finds nothing; FAESARAL and
     * LUXUMBRA try a second search before that.
     */
    private static boolean startPersonalityCraving(ServerPlayer player, ServerLevel level, SymbioteVariant variant, DemandState state, long now) {
        switch (variant) {
            case MAEVE, VIRIDIAN, GUARDIAN, RAVOK -> {
                LivingEntity target = nearestVillager(player, level, 30.0);
                if (target == null) return false;
                setupTarget(state, Demand.PERSONALITY_CRAVING, target, now + 2000L);
                state.aux = 1;
                ModNetwork.sendGuiMessage(player, "Stay close to that villager. I do not trust what is nearby.");
                return true;
            }
            case VESPERA -> {
                LivingEntity target = nearestInjuredLiving(player, level, 28.0);
                if (target == null) return false;
                setupTarget(state, Demand.PERSONALITY_CRAVING, target, now + 1800L);
                state.aux = 2;
                ModNetwork.sendGuiMessage(player, "Closer. The wounded one is fading.");
                return true;
            }
            case REAPER, BLIGHT, JUGGERNAUT, NYCTUS, PREDATOR, VEXREN, TENACITY -> {
                LivingEntity target = nearestStrongTarget(player, level, 30.0);
                if (target == null) return false;
                setupTarget(state, Demand.PERSONALITY_CRAVING, target, now + 2400L);
                state.aux = 4;
                ModNetwork.sendGuiMessage(player, "Worthy.");
                return true;
            }
            case VHARAXIS -> {
                LivingEntity target = nearestStrongTarget(player, level, 30.0);
                if (target == null) return false;
                setupTarget(state, Demand.PERSONALITY_CRAVING, target, now + 2400L);
                state.aux = 4; // completed by the kill handler in onPlayerKill
                ModNetwork.sendGuiMessage(player, "Strong.");
                return true;
            }
            case FAESARAL -> {
                LivingEntity target = nearestSymbiote(player, level, 30.0);
                if (target == null) target = nearestInvestigateTarget(player, level, 24.0);
                if (target == null) return false;
                setupTarget(state, Demand.PERSONALITY_CRAVING, target, now + 2000L);
                state.aux = 3;
                ModNetwork.sendGuiMessage(player, "That is unusual... closer.");
                return true;
            }
            case LUXUMBRA -> {
                BlockPos destination = findStructureLikePoint(player, level);
                if (destination == null) destination = randomGroundDestination(player, level, 18, 40);
                if (destination == null) return false;
                setupDestination(state, Demand.PERSONALITY_CRAVING, destination, now + 3600L);
                state.aux = 6;
                ModNetwork.sendGuiMessage(player, "Wait... this place has history. I want to remember it.");
                return true;
            }
            default -> {
                // Variants not listed fall back to visiting a random point 16 to 34 blocks away.
                BlockPos destination = randomGroundDestination(player, level, 16, 34);
                if (destination == null) return false;
                setupDestination(state, Demand.PERSONALITY_CRAVING, destination, now + 2800L);
                state.aux = 5;
                ModNetwork.sendGuiMessage(player, "Something at " + coords(destination) + " has my attention.");
                return true;
            }
        }
    }

    /**
     * Polls the active demand once per tick. The target UUID is resolved again on every tick, so a
     * missing or non-living entity appears as null, which most target-based kinds treat as failure
     * and clear.
     */
    private static void tickActive(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, DemandState state, long now) {
        LivingEntity target = resolve(level, state.target);
        switch (state.kind) {
            case INVESTIGATE -> tickObserveTarget(player, level, profile, variant, state, target, 45, "Yes. That is what we wanted to see.");
            case FOLLOW_IT -> {
                if (target == null || !target.m_6084_()) { clearActive(state); return; }
                double d = player.m_20280_(target);
                state.lastTargetPos = target.m_20182_();
                // Counts ticks spent between 2.5 and 14 blocks (squared 6.25 to 196). Ticks too
                // close or too far each take one away, so 240 net ticks are needed.
                if (d >= 6.25 && d <= 196.0) state.progress++;
                else state.progress = Math.max(0, state.progress - 1);
                if (state.progress >= 240) fulfill(player, level, profile, variant, state, "Good. We learned its path.", 14, 3);
            }
            case SPARE_THIS_ONE -> {
                if (target == null || !target.m_6084_()) { clearActive(state); return; }
                // There is no decay here: ticks within 24 blocks accumulate and 500 complete the
                // demand. Killing or hitting the target cancels it through the hooks.
                if (player.m_20280_(target) <= 24.0 * 24.0) state.progress++;
                if (state.progress >= 500) fulfill(player, level, profile, variant, state, "Good. Let it live.", 13, 4);
            }
            case CLIMB_HIGHER -> {
                if (player.m_20186_() >= state.startY + 12.0) fulfill(player, level, profile, variant, state, "Yes. Higher is better.", 13, 3);
            }
            case GO_UNDERGROUND -> {
                if (player.m_20186_() <= state.startY - 10.0 || player.m_20186_() <= 40.0) {
                    // Reaching the depth is not enough on its own; level.m_45527_ must also be
                    // false at the player's block.
                    if (!level.m_45527_(player.m_20183_())) fulfill(player, level, profile, variant, state, "Good. The world feels different down here.", 13, 3);
                }
            }
            case EXPLORE_DARKNESS -> {
                // Needs m_46803_ at the player's block to be 4 or less. Each brighter tick undoes
                // two dark ones, so 400 net dark ticks are needed.
                if (level.m_46803_(player.m_20183_()) <= 4) state.progress++;
                else state.progress = Math.max(0, state.progress - 2);
                if (state.progress >= 400) fulfill(player, level, profile, variant, state, "Stay close to the dark. We like it here.", 14, 3);
            }
            case HUNT_AT_NIGHT, TENTACLES_ONLY, FIGHT_STRONGER, COLLECT_TROPHY, CHALLENGE_SYMBIOTE, PREDATOR_FEAST, FEED, KILL -> {
                // A vanished or dead target ends these kinds, with two exceptions: COLLECT_TROPHY
                // after the kill (aux 1) keeps waiting for loot, and FEED has no target at all.
                // Only a kill credited in onPlayerKill pays out; a death noticed here just clears
                // the demand.
                if (state.target != null && (target == null || !target.m_6084_())) {
                    if (state.kind == Demand.COLLECT_TROPHY && state.aux == 1) {
                        if (inventoryTotal(player) > state.inventoryBaseline) {
                            fulfill(player, level, profile, variant, state, "Good. Keep the trophy.", 16, 3);
                        }
                    } else if (state.kind != Demand.FEED) clearActive(state);
                    return;
                }
                if (state.kind == Demand.COLLECT_TROPHY && state.aux == 1 && inventoryTotal(player) > state.inventoryBaseline) {
                    fulfill(player, level, profile, variant, state, "Good. Keep the trophy.", 16, 3);
                }
            }
            case PROTECT_VILLAGER -> {
                if (target == null || !target.m_6084_()) { clearActive(state); return; }
                // Each tick within 20 blocks gains one and each tick away loses one; 600 net ticks
                // complete the demand.
                if (player.m_20280_(target) <= 20.0 * 20.0) state.progress++;
                else state.progress = Math.max(0, state.progress - 1);
                if (state.progress >= 600) fulfill(player, level, profile, variant, state, "You kept them safe. Good.", 18, 5);
            }
            case SAVE_ANIMAL -> {
                if (target == null || !target.m_6084_()) { clearActive(state); return; }
                // There are two ways to succeed: health back to 80% of m_21233_, or 120 net ticks
                // with no Monster within 8 of the animal while the player stays within 18.
                if (target.m_21223_() >= target.m_21233_() * 0.8f) {
                    fulfill(player, level, profile, variant, state, "It is healthy again.", 18, 5);
                } else if (nearestHostileTo(target, level, 8.0) == null && player.m_20280_(target) <= 18.0 * 18.0) {
                    state.progress++;
                    if (state.progress >= 120) fulfill(player, level, profile, variant, state, "It is safe now.", 18, 5);
                } else {
                    state.progress = Math.max(0, state.progress - 1);
                }
            }
            // Completes at 5 blocks, squared 25. The same helper serves PERSONALITY_CRAVING with
            // aux 5.
            case BRING_ME_THERE -> tickDestination(player, level, profile, variant, state, 5.0 * 5.0, "This is what we wanted to see.", 13, 3);
            case LET_ME_MOVE -> tickLetMeMove(player, level, profile, variant, state, now);
            case DONT_INTERFERE -> tickDontInterfere(player, level, profile, variant, state, target, now);
            case GATHER_MATERIAL, FIND_VALUABLE -> {
                // Compares the live count with the baseline taken at the start, so items used up
                // again before the check undo progress.
                if (state.item != null && player.m_150109_().m_18947_(state.item) >= state.inventoryBaseline + state.requiredCount) {
                    fulfill(player, level, profile, variant, state, "Yes. That is what we wanted.", state.kind == Demand.FIND_VALUABLE ? 20 : 14, state.kind == Demand.FIND_VALUABLE ? 5 : 3);
                }
            }
            case OPEN_CONTAINER -> {
                // Completes while the player is within 12 blocks of the recorded position and
                // player.f_36096_ is not the same object as f_36095_. Which block produced that
                // state is not checked.
                if (state.destination != null && player.m_20183_().m_123331_(state.destination) <= 12.0 * 12.0 && player.f_36096_ != player.f_36095_) {
                    fulfill(player, level, profile, variant, state, "Interesting. Now we know what was inside.", 12, 3);
                }
            }
            case INVESTIGATE_STRUCTURE -> {
                if (state.destination == null) { clearActive(state); return; }
                // Within 8 blocks counts up and further away counts down; 120 net ticks complete
                // the demand.
                if (player.m_20183_().m_123331_(state.destination) <= 8.0 * 8.0) state.progress++;
                else state.progress = Math.max(0, state.progress - 1);
                if (state.progress >= 120) fulfill(player, level, profile, variant, state, "Good. We have seen enough of this place.", 16, 4);
            }
            case VISIT_VILLAGE -> {
                // Villagers are counted around the player, not around the chosen villager, so any
                // three live villagers within 28 complete the demand. The target only matters for
                // cancelling once it is gone.
                if (nearbyVillagerCount(player, level, 28.0) >= 3) {
                    fulfill(player, level, profile, variant, state, "Good. Let us watch them for a while.", 16, 4);
                } else if (target == null || !target.m_6084_()) {
                    clearActive(state);
                }
            }
            case OBSERVE_SYMBIOTE -> {
                if (target == null || !target.m_6084_()) { clearActive(state); return; }
                double d = player.m_20280_(target);
                // The band is 3 to 14 blocks. Outside it progress drops by two per tick, so 200
                // net ticks are needed.
                if (d >= 3.0 * 3.0 && d <= 14.0 * 14.0 && !state.manualInterference) state.progress++;
                else state.progress = Math.max(0, state.progress - 2);
                if (state.progress >= 200) fulfill(player, level, profile, variant, state, "Enough. We understand that one better now.", 18, 5);
            }
            case LET_IT_ESCAPE -> {
                if (target == null || !target.m_6084_()) { clearActive(state); return; }
                // The player must keep at least 18 blocks from the target for 180 net ticks.
                // Hitting or killing it cancels the demand through the hooks.
                if (player.m_20280_(target) >= 18.0 * 18.0 && !state.manualInterference) state.progress++;
                else state.progress = Math.max(0, state.progress - 1);
                if (state.progress >= 180) fulfill(player, level, profile, variant, state, "Good. Let it go.", 12, 5);
            }
            case TRAVEL_BY_TENTACLE -> {
                if (state.launchArmed && state.launchStart != null) {
                    // Checked only after onTentacleLaunch has armed it. Horizontal distance from
                    // the latest launch point must reach 28, so vertical travel does not count.
                    double traveled = Math.sqrt(horizontalDistanceSqr(state.launchStart, player.m_20182_()));
                    if (traveled >= 28.0) fulfill(player, level, profile, variant, state, "That was better than walking.", 15, 4);
                }
            }
            case SURVIVE_FIGHT -> {
                if (player.m_21223_() < state.startHealthFloor) { clearActive(state); return; }
                // Here progress counts the Monster kills that onPlayerKill recorded while health
                // stayed at or above the floor; three complete the demand.
                if (state.progress >= 3) fulfill(player, level, profile, variant, state, "You survived. We approve.", 20, 5);
            }
            case STAND_GROUND -> {
                // Moving more than 6 blocks horizontally from the start spot cancels the demand at
                // once.
                if (state.startPos == null || horizontalDistanceSqr(state.startPos, player.m_20182_()) > 6.0 * 6.0) { clearActive(state); return; }
                LivingEntity hostile = nearestHostile(player, level, 18.0);
                // While a Monster is within 18, progress climbs every tick and the symbiote
                // strikes it for 3.5 damage at most once every 20 ticks.
                if (hostile != null) {
                    state.progress++;
                    if (now >= state.nextActionTick) {
                        state.nextActionTick = now + 20L;
                        TendrilMantle.strikePrimary(player, level, hostile.m_146892_(), 3, 4, 5);
                        hostile.m_6469_(level.m_269111_().m_269075_(player), 3.5f);
                    }
                } else if (state.progress >= 120) {
                    fulfill(player, level, profile, variant, state, "You held the ground and cleared the threat.", 18, 4);
                    return;
                } else {
                    state.progress = Math.max(0, state.progress - 1);
                }
                // Holding the ground for 360 ticks pays out even while enemies remain.
                if (state.progress >= 360) fulfill(player, level, profile, variant, state, "You held the ground.", 18, 4);
            }
            case ENTER_DIMENSION -> {
                // Matches the aux set by tryStart against the current dimension key. The demand is
                // fulfilled on the first tick spent in the requested dimension.
                boolean matched = (state.aux == 1 && level.m_46472_() == Level.f_46429_)
                        || (state.aux == 2 && level.m_46472_() == Level.f_46430_)
                        || (state.aux == 0 && level.m_46472_() == Level.f_46428_);
                if (matched) fulfill(player, level, profile, variant, state, "A different world. Good.", 24, 6);
            }
            case PERSONALITY_CRAVING -> tickPersonalityCraving(player, level, profile, variant, state, target);
            default -> {
                // BUILD_HERE and LIGHT_AREA advance in onBlockPlaced().
            }
        }
    }

    /**
     * Shared by INVESTIGATE, which needs 45, and the FAESARAL craving, which needs 90. Progress
     * changes only while the target is within 5 blocks and passes player.m_142582_; out of range
     * it is frozen rather than decayed. The reward is a fixed 12 bond and 3 trust whoever the
     * caller is.
     */
    private static void tickObserveTarget(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, DemandState state, LivingEntity target, int needed, String successLine) {
        if (target == null || !target.m_6084_()) { clearActive(state); return; }
        double d = player.m_20280_(target);
        if (d <= 5.0 * 5.0 && player.m_142582_(target)) {
            Vec3 to = target.m_146892_().m_82546_(player.m_146892_());
            // The eye-to-eye direction is normalised and its dot product with m_20154_() must
            // exceed 0.8, which for unit vectors means within about 37 degrees. The length check
            // avoids normalising a near-zero vector.
            if (to.m_82556_() > 0.001 && player.m_20154_().m_82526_(to.m_82541_()) > 0.8) state.progress++;
            else state.progress = Math.max(0, state.progress - 1);
        }
        if (state.progress >= needed) fulfill(player, level, profile, variant, state, successLine, 12, 3);
    }

    /**
     * Uses the squared distance between block positions, so the threshold is measured in whole
     * blocks.
     */
    private static void tickDestination(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, DemandState state, double distanceSqr, String line, int bond, int trust) {
        if (state.destination != null && player.m_20183_().m_123331_(state.destination) <= distanceSqr) {
            fulfill(player, level, profile, variant, state, line, bond, trust);
        }
    }

    /**
     * Two phases share state.progress: first a stillness count, then, once WalkSeizure.start has
     * succeeded, a wait for the seizure to end.
     */
    private static void tickLetMeMove(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, DemandState state, long now) {
        if (state.destination == null) { clearActive(state); return; }
        if (!state.auxStarted) {
            // The player has to stand still for a while before the symbiote takes over walking.
            Vec3 horizontal = new Vec3(player.m_20184_().f_82479_, 0.0, player.m_20184_().f_82481_);
            // A squared horizontal speed below 0.0025, that is under 0.05 per tick, counts as
            // still. Moving costs two, so 35 net still ticks are needed.
            if (horizontal.m_82556_() < 0.0025) state.progress++;
            else state.progress = Math.max(0, state.progress - 2);
            if (state.progress >= 35) {
                // If start returns false, auxStarted stays false and progress is reset, so the
                // player must stand still another 35 net ticks before the next attempt.
                state.auxStarted = WalkSeizure.start(player, level, profile, state.destination, true);
                state.progress = 0;
            }
            return;
        }
        // Success is judged only after the seizure has ended. Within 6 blocks of the destination
        // pays out; anywhere else fails.
        if (!WalkSeizure.isActive(player.m_20148_())) {
            if (player.m_20183_().m_123331_(state.destination) <= 6.0 * 6.0) {
                fulfill(player, level, profile, variant, state, "Thank you for trusting us with the body.", 20, 7);
            } else {
                clearActive(state);
            }
        }
    }

    /**
     * Carries out the symbiote's own attack. It waits while the target is more than 26 blocks away
     * and strikes at most once every 18 ticks.
     */
    private static void tickDontInterfere(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, DemandState state, LivingEntity target, long now) {
        if (target == null || !target.m_6084_()) { clearActive(state); return; }
        if (state.manualInterference) { clearActive(state); return; }
        if (player.m_20280_(target) > 26.0 * 26.0) return;
        if (now < state.nextActionTick) return;
        state.nextActionTick = now + 18L;
        TendrilMantle.strikePrimary(player, level, target.m_146892_(), 3, 4, 6);
        // Opens a 3-tick window in which a kill reported to onPlayerKill counts as the symbiote's
        // own, since the damage source is built with the player.
        state.autonomousKillWindowUntil = now + 3L;
        // Damage is 4 plus 4% of the bond percent, with the bonus capped at 6. At 75 percent bond
        // that gives 4 + 3 = 7.
        target.m_6469_(level.m_269111_().m_269075_(player), 4.0f + Math.min(6.0f, BondScale.toPercent(profile.bond) * 0.04f));
        // The kind is checked again because the demand may already have been settled and cleared
        // by the time the damage call returns, and this prevents a second reward.
        if (!target.m_6084_() && state.kind == Demand.DONT_INTERFERE) {
            fulfill(player, level, profile, variant, state, "See? We did not need your hands.", 18, 5);
        }
    }

    /**
     * Dispatches on the aux code chosen in startPersonalityCraving; any unknown code clears the
     * demand.
     */
    private static void tickPersonalityCraving(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, DemandState state, LivingEntity target) {
        switch (state.aux) {
            case 1 -> {
                if (target == null || !target.m_6084_()) { clearActive(state); return; }
                // As with SPARE_THIS_ONE, time away from the villager is not subtracted; 500 ticks
                // within 20 blocks complete the demand.
                if (player.m_20280_(target) <= 20.0 * 20.0) state.progress++;
                if (state.progress >= 500) fulfill(player, level, profile, variant, state, "That feels right. We protected them together.", 22, 7);
            }
            case 2 -> {
                if (target == null || !target.m_6084_()) { clearActive(state); return; }
                // Reaching 4.5 blocks finishes at once: the tendrils strike, then m_21153_ sets
                // the target to its m_21233_ value before the reward is paid.
                if (player.m_20280_(target) <= 4.5 * 4.5) {
                    TendrilMantle.passiveStrike(player, level, target, 8, 18);
                    target.m_21153_(target.m_21233_());
                    fulfill(player, level, profile, variant, state, "Better. They did not need to suffer.", 16, 4);
                }
            }
            case 3 -> tickObserveTarget(player, level, profile, variant, state, target, 90, "Interesting. Thank you for showing me.");
            case 4 -> {
                if (target == null || !target.m_6084_()) { clearActive(state); return; }
                // Completion comes from onPlayerKill when the player kills this target.
            }
            case 5 -> tickDestination(player, level, profile, variant, state, 5.0 * 5.0, "Good. I wanted to see somewhere new.", 18, 5);
            case 6 -> tickDestination(player, level, profile, variant, state, 6.0 * 6.0, "Catalogued. History survives if something remembers it.", 24, 8);
            default -> clearActive(state);
        }
    }

    /**
     * Only voluntary consumption counts. FEED accepts anything that is not a SymbioteMassEntity,
     * while PREDATOR_FEAST requires the very symbiote it named; every other active kind is left
     * untouched.
     */
    public static void onConsumed(ServerPlayer player, LivingEntity target, boolean voluntary, SymbioteProfile profile, SymbioteVariant variant) {
        DemandState state = STATES.get(player.m_20148_());
        if (state == null || state.kind == Demand.NONE || !voluntary) return;
        boolean ateSymbiote = target instanceof SymbioteMassEntity;
        if (state.kind == Demand.FEED && !ateSymbiote) {
            fulfill(player, player.m_284548_(), profile, variant, state, "You fed us when we asked.", 14, 3);
        } else if (state.kind == Demand.PREDATOR_FEAST && ateSymbiote && matchesTarget(state, target)) {
            fulfill(player, player.m_284548_(), profile, variant, state, "Yes. That bond was worth the feast.", 34, 4);
        }
    }

    /**
     * Looks up the profile and variant again because the hook receives only the player, and
     * nothing happens without a tracked profile. Every kind checks the victim against the stored
     * target UUID, except SURVIVE_FIGHT, which counts any Monster.
     */
    public static void onPlayerKill(ServerPlayer player, LivingEntity victim) {
        DemandState state = STATES.get(player.m_20148_());
        if (state == null || state.kind == Demand.NONE) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) return;
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        switch (state.kind) {
            case SPARE_THIS_ONE -> {
                // Killing the creature that was meant to be spared ends the demand with no reward.
                if (matchesTarget(state, victim)) clearActive(state);
            }
            case OBSERVE_SYMBIOTE, LET_IT_ESCAPE -> {
                if (matchesTarget(state, victim)) clearActive(state);
            }
            case HUNT_AT_NIGHT -> {
                // The time-of-day flag is checked again at the kill, so a target marked while it
                // was dark but killed after the flag changes earns nothing.
                if (matchesTarget(state, victim) && !level.m_46461_()) {
                    fulfill(player, level, profile, variant, state, "A proper night hunt.", 16, 4);
                }
            }
            case TENTACLES_ONLY -> {
                // Any earlier manual hit on this target turns the kill into a cancellation.
                if (matchesTarget(state, victim) && !state.manualInterference) {
                    fulfill(player, level, profile, variant, state, "Only our tentacles. Better.", 18, 5);
                } else if (matchesTarget(state, victim)) {
                    clearActive(state);
                }
            }
            case FIGHT_STRONGER -> {
                if (matchesTarget(state, victim)) {
                    fulfill(player, level, profile, variant, state, "Strong prey. Stronger bond.", 20, 5);
                }
            }
            case DONT_INTERFERE -> {
                if (matchesTarget(state, victim)) {
                    // Credited only when the kill lands within the 3-tick window opened by a
                    // tickDontInterfere strike. A kill at any other time cancels the demand.
                    if (level.m_46467_() <= state.autonomousKillWindowUntil && !state.manualInterference) {
                        fulfill(player, level, profile, variant, state, "See? We did not need your hands.", 18, 5);
                    } else {
                        clearActive(state);
                    }
                }
            }
            case COLLECT_TROPHY -> {
                if (matchesTarget(state, victim)) {
                    // The kill does not complete the demand; it starts the loot phase. aux 1, a
                    // fresh item-total baseline and 900 more ticks mean any net gain in items
                    // within that time pays out in tickActive.
                    state.aux = 1;
                    state.inventoryBaseline = inventoryTotal(player);
                    state.expires = level.m_46467_() + 900L;
                }
            }
            case CHALLENGE_SYMBIOTE -> {
                if (matchesTarget(state, victim)) fulfill(player, level, profile, variant, state, "That symbiote knows our strength now.", 22, 5);
            }
            case SURVIVE_FIGHT -> {
                // The health floor is checked at each kill, so kills made while below it do not
                // count. tickActive cancels the demand once it sees health under the floor.
                if (victim instanceof Monster && player.m_21223_() >= state.startHealthFloor) state.progress++;
            }
            case PERSONALITY_CRAVING -> {
                // Kill cravings complete when the player kills their target.
                if (state.aux == 4 && matchesTarget(state, victim)) {
                    fulfill(player, level, profile, variant, state, "Yes. That was the hunt I wanted.", 24, 5);
                }
            }
            case KILL -> {
                if (matchesTarget(state, victim)) fulfill(player, level, profile, variant, state, "Good. You gave us the kill.", 14, 3);
            }
            default -> {
            }
        }
    }

    /**
     * Reacts only to hits on the demand's own target. For TENTACLES_ONLY it only marks
     * interference and keeps the demand running so the kill can be refused; for the other four
     * kinds the hit ends the demand at once.
     */
    public static void onManualAttack(ServerPlayer player, LivingEntity target) {
        DemandState state = STATES.get(player.m_20148_());
        if (state == null || state.kind == Demand.NONE || target == null) return;
        if (!matchesTarget(state, target)) return;
        if (state.kind == Demand.TENTACLES_ONLY || state.kind == Demand.DONT_INTERFERE || state.kind == Demand.OBSERVE_SYMBIOTE || state.kind == Demand.SPARE_THIS_ONE || state.kind == Demand.LET_IT_ESCAPE) {
            state.manualInterference = true;
            if (state.kind != Demand.TENTACLES_ONLY) clearActive(state);
        }
    }

    /**
     * Advances the two placement demands. BUILD_HERE counts any block within 7 of its destination
     * (squared 49), while LIGHT_AREA counts only the four listed blocks placed within 18 blocks
     * horizontally of where it began. They need 10 and 6 placements, taken from requiredCount.
     */
    public static void onBlockPlaced(ServerPlayer player, BlockPos pos, BlockState placed) {
        DemandState state = STATES.get(player.m_20148_());
        if (state == null || state.kind == Demand.NONE || pos == null || placed == null) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null) return;
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        if (state.kind == Demand.BUILD_HERE && state.destination != null && pos.m_123331_(state.destination) <= 7.0 * 7.0) {
            state.progress++;
            if (state.progress >= state.requiredCount) fulfill(player, level, profile, variant, state, "Good. This place is ours now.", 18, 5);
        } else if (state.kind == Demand.LIGHT_AREA && state.startPos != null && horizontalDistanceSqr(state.startPos, Vec3.m_82512_(pos)) <= 18.0 * 18.0 && (placed.m_60713_(Blocks.f_50081_) || placed.m_60713_(Blocks.f_50082_) || placed.m_60713_(Blocks.f_50139_) || placed.m_60713_(Blocks.f_50140_))) {
            state.progress++;
            if (state.progress >= state.requiredCount) fulfill(player, level, profile, variant, state, "Better. We can see everything around us.", 14, 4);
        }
    }

    /**
     * Arms TRAVEL_BY_TENTACLE and records the launch point. A later launch overwrites it, so
     * distance is always measured from the latest one.
     */
    public static void onTentacleLaunch(ServerPlayer player) {
        DemandState state = STATES.get(player.m_20148_());
        if (state != null && state.kind == Demand.TRAVEL_BY_TENTACLE) {
            state.launchArmed = true;
            state.launchStart = player.m_20182_();
        }
    }

    /**
     * Every demand pays out through this method. Predator phenotypes scale rewards down with
     * floors: a base of 14 bond and 3 trust becomes max(4, round(9.8)) = 10 and max(1,
     * round(1.35)) = 1. An active catalyst then doubles trust after that scaling.
     */
    private static void fulfill(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, DemandState state, String line, int baseBond, int baseTrust) {
        int bond = baseBond;
        int trust = baseTrust;
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
            // Predators gain less bond and trust from fulfilled demands.
            bond = Math.max(4, Math.round(baseBond * 0.70f));
            trust = Math.max(1, Math.round(baseTrust * 0.45f));
        }
        if (ExpansionContent.catalystActive(player)) {
            trust *= 2;
        }
        // Bond goes through BondProgression, while trust is passed through Mth.m_14045_ with the
        // bounds 0 and 100. refreshStage runs after both so the stage reflects the new values.
        BondProgression.addPositive(player, profile, bond);
        profile.trust = Mth.m_14045_(profile.trust + trust, 0, 100);
        profile.refreshStage();
        // The kind is saved first because clearActive resets it to NONE, and the Luxumbra hook
        // needs to know what was completed.
        Demand completedKind = state.kind;
        clearActive(state);
        if (variant == SymbioteVariant.LUXUMBRA && (completedKind == Demand.INVESTIGATE_STRUCTURE || completedKind == Demand.PERSONALITY_CRAVING)) {
            LuxumbraEvents.onArchiveSatisfied(player, profile);
        }
        // Profile changes are saved through the tracker and synced to the client before the reward
        // line is shown.
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
        ModNetwork.sendGuiMessage(player, line);
    }

    /**
     * Used only for FEED. No target, position or item is set, so the demand depends entirely on
     * its hook.
     */
    private static void startSimple(ServerPlayer player, ServerLevel level, DemandState state, Demand kind, long expires, String line) {
        state.kind = kind;
        state.expires = expires;
        ModNetwork.sendGuiMessage(player, line);
    }

    /**
     * Clears first so that fields left by any earlier kind cannot leak into this one. Only the
     * UUID is kept, and tickActive resolves it again on every tick.
     */
    private static void setupTarget(DemandState state, Demand kind, LivingEntity target, long expires) {
        clearActive(state);
        state.kind = kind;
        state.target = target.m_20148_();
        state.expires = expires;
    }

    private static void setupDestination(DemandState state, Demand kind, BlockPos destination, long expires) {
        clearActive(state);
        state.kind = kind;
        state.destination = destination.m_7949_();
        state.expires = expires;
    }

    /**
     * Resets every per-demand field except nextRequestTick, so ending a demand never changes when
     * the next one may be requested.
     */
    private static void clearActive(DemandState state) {
        state.kind = Demand.NONE;
        state.target = null;
        state.destination = null;
        state.item = null;
        state.expires = 0L;
        state.progress = 0;
        state.requiredCount = 0;
        state.inventoryBaseline = 0;
        state.startY = 0.0;
        state.startPos = null;
        state.lastTargetPos = null;
        state.launchStart = null;
        state.startHealthFloor = 0.0f;
        state.nextActionTick = 0L;
        state.autonomousKillWindowUntil = 0L;
        state.aux = 0;
        state.auxStarted = false;
        state.manualInterference = false;
        state.launchArmed = false;
    }

    /**
     * Returns false when either side is null, so a demand without a target never matches a kill or
     * a hit.
     */
    private static boolean matchesTarget(DemandState state, LivingEntity entity) {
        return state.target != null && entity != null && state.target.equals(entity.m_20148_());
    }

    /**
     * Sums m_41613_() over every slot regardless of item, so for the trophy check any picked-up
     * item counts.
     */
    private static int inventoryTotal(ServerPlayer player) {
        int total = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            total += player.m_150109_().m_8020_(i).m_41613_();
        }
        return total;
    }

    /**
     * Sums the stack sizes only where the stack's item is a BlockItem.
     */
    private static int countPlaceableBlocks(ServerPlayer player) {
        int total = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof BlockItem) total += stack.m_41613_();
        }
        return total;
    }

    /**
     * Squared distance on x and z only; differences in y are ignored.
     */
    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Returns null for a null id, for an id with no entity in this level, and for a non-living
     * entity.
     */
    @Nullable
    private static LivingEntity resolve(ServerLevel level, @Nullable UUID id) {
        if (id == null) return null;
        Entity entity = level.m_8791_(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Any live LivingEntity except players and ArmorStands, so animals, villagers and symbiotes
     * all qualify; the nearest by squared distance wins.
     */
    @Nullable
    private static LivingEntity nearestHuntTarget(ServerPlayer player, ServerLevel level, double range) {
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), e ->
                e != player && e.m_6084_() && !(e instanceof Player) && !(e instanceof ArmorStand));
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    /**
     * Live Mobs that pass player.m_142582_, excluding SymbioteMassEntity.
     */
    @Nullable
    private static LivingEntity nearestInvestigateTarget(ServerPlayer player, ServerLevel level, double range) {
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), e ->
                e != player && e.m_6084_() && e instanceof Mob && !(e instanceof SymbioteMassEntity) && player.m_142582_(e));
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    /**
     * Live Mobs that are neither Monsters nor symbiotes.
     */
    @Nullable
    private static LivingEntity nearestFollowTarget(ServerPlayer player, ServerLevel level, double range) {
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), e ->
                e != player && e.m_6084_() && e instanceof Mob && !(e instanceof Monster) && !(e instanceof SymbioteMassEntity));
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    @Nullable
    private static LivingEntity nearestSpareTarget(ServerPlayer player, ServerLevel level, double range) {
        return nearestFollowTarget(player, level, range);
    }

    /**
     * The threshold is m_21233_ of at least max(24, the player's m_21233_ + 6). A player at 20
     * needs a target of at least 26; at 18 or less the floor of 24 applies.
     */
    @Nullable
    private static LivingEntity nearestStrongTarget(ServerPlayer player, ServerLevel level, double range) {
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), e ->
                e != player && e.m_6084_() && !(e instanceof ArmorStand) &&
                        e.m_21233_() >= Math.max(24.0f, player.m_21233_() + 6.0f));
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    @Nullable
    private static LivingEntity nearestHostile(ServerPlayer player, ServerLevel level, double range) {
        List<Monster> list = level.m_6443_(Monster.class, player.m_20191_().m_82400_(range), LivingEntity::m_6084_);
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    /**
     * The same search centred on the given entity, used to judge whether an animal is threatened.
     */
    @Nullable
    private static LivingEntity nearestHostileTo(LivingEntity target, ServerLevel level, double range) {
        List<Monster> list = level.m_6443_(Monster.class, target.m_20191_().m_82400_(range), LivingEntity::m_6084_);
        return list.stream().min(Comparator.comparingDouble(target::m_20280_)).orElse(null);
    }

    @Nullable
    private static LivingEntity nearestVillager(ServerPlayer player, ServerLevel level, double range) {
        List<Villager> list = level.m_6443_(Villager.class, player.m_20191_().m_82400_(range), LivingEntity::m_6084_);
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    private static int nearbyVillagerCount(ServerPlayer player, ServerLevel level, double range) {
        return level.m_6443_(Villager.class, player.m_20191_().m_82400_(range), LivingEntity::m_6084_).size();
    }

    private static int nearbyHostileCount(ServerPlayer player, ServerLevel level, double range) {
        return level.m_6443_(Monster.class, player.m_20191_().m_82400_(range), LivingEntity::m_6084_).size();
    }

    /**
     * The animal must be below 80% of m_21233_ and also either below 75% or within 8 of a Monster.
     * With m_21233_ 10, health 7.6 qualifies only with a Monster nearby, while 7.4 qualifies on
     * its own.
     */
    @Nullable
    private static LivingEntity nearestInjuredAnimal(ServerPlayer player, ServerLevel level, double range) {
        List<Animal> list = level.m_6443_(Animal.class, player.m_20191_().m_82400_(range), e ->
                e.m_6084_() && e.m_21223_() < e.m_21233_() * 0.8f && (e.m_21223_() < e.m_21233_() * 0.75f || nearestHostileTo(e, level, 8.0) != null));
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    /**
     * Any live entity below 80% except this player, ArmorStands and symbiotes; other players are
     * allowed.
     */
    @Nullable
    private static LivingEntity nearestInjuredLiving(ServerPlayer player, ServerLevel level, double range) {
        List<LivingEntity> list = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), e ->
                e != player && e.m_6084_() && !(e instanceof ArmorStand) &&
                        !(e instanceof SymbioteMassEntity) && e.m_21223_() < e.m_21233_() * 0.8f);
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    @Nullable
    private static LivingEntity nearestSymbiote(ServerPlayer player, ServerLevel level, double range) {
        List<SymbioteMassEntity> list = level.m_6443_(SymbioteMassEntity.class, player.m_20191_().m_82400_(range), LivingEntity::m_6084_);
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    /**
     * Makes up to 20 random tries around the player: a random angle, and a radius of minRange plus
     * m_188500_() times max(1, maxRange - minRange). Each y comes from the
     * MOTION_BLOCKING_NO_LEAVES heightmap, and a point is accepted when both it and the block
     * above pass m_60795_; after 20 misses the result is null.
     */
    @Nullable
    private static BlockPos randomGroundDestination(ServerPlayer player, ServerLevel level, int minRange, int maxRange) {
        for (int i = 0; i < 20; i++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
            double radius = minRange + player.m_217043_().m_188500_() * Math.max(1, maxRange - minRange);
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * radius);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * radius);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_()) return pos;
        }
        return null;
    }

    /**
     * Scans every position in a box of ±range horizontally and ±min(6, range) vertically, keeping
     * the nearest whose m_7702_ result is a Container. Range 14 visits 29 × 13 × 29 = 10,933
     * positions and range 24 visits 49 × 13 × 49 = 31,213. Ties keep the first one found, since
     * only a strictly smaller distance replaces it.
     */
    @Nullable
    private static BlockPos findNearbyContainer(ServerPlayer player, ServerLevel level, int range) {
        BlockPos origin = player.m_20183_();
        BlockPos best = null;
        double bestD2 = Double.MAX_VALUE;
        int vertical = Math.min(6, range);
        for (int x = -range; x <= range; x++) {
            for (int y = -vertical; y <= vertical; y++) {
                for (int z = -range; z <= range; z++) {
                    BlockPos pos = origin.m_7918_(x, y, z);
                    if (level.m_7702_(pos) instanceof Container) {
                        double d2 = origin.m_123331_(pos);
                        if (d2 < bestD2) {
                            bestD2 = d2;
                            best = pos.m_7949_();
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Prefers a container within 24; otherwise the block position of the nearest villager within
     * 64; null when neither exists.
     */
    @Nullable
    private static BlockPos findStructureLikePoint(ServerPlayer player, ServerLevel level) {
        BlockPos container = findNearbyContainer(player, level, 24);
        if (container != null) return container;
        LivingEntity villager = nearestVillager(player, level, 64.0);
        return villager == null ? null : villager.m_20183_();
    }

    /**
     * Formats x, y, z for messages and prints a question mark for null.
     */
    private static String coords(BlockPos pos) {
        return pos == null ? "?" : pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
    }

    /**
     * NONE marks an idle state. KILL and FEED are set directly by tick, and every other kind is
     * started through tryStart.
     */
    private enum Demand {
        NONE, KILL, FEED, INVESTIGATE, FOLLOW_IT, SPARE_THIS_ONE, CLIMB_HIGHER, GO_UNDERGROUND,
        EXPLORE_DARKNESS, HUNT_AT_NIGHT, TENTACLES_ONLY, FIGHT_STRONGER, PROTECT_VILLAGER,
        SAVE_ANIMAL, BRING_ME_THERE, LET_ME_MOVE, DONT_INTERFERE, COLLECT_TROPHY, GATHER_MATERIAL,
        FIND_VALUABLE, OPEN_CONTAINER, INVESTIGATE_STRUCTURE, VISIT_VILLAGE, OBSERVE_SYMBIOTE,
        CHALLENGE_SYMBIOTE, PREDATOR_FEAST, LET_IT_ESCAPE, TRAVEL_BY_TENTACLE, SURVIVE_FIGHT,
        STAND_GROUND, BUILD_HERE, LIGHT_AREA, ENTER_DIMENSION, PERSONALITY_CRAVING
    }

    /**
     * Mutable per-player record. Apart from kind and nextRequestTick, each field has meaning only
     * for the kinds that set it, and clearActive resets all of them between demands.
     */
    private static final class DemandState {
        Demand kind = Demand.NONE;
        @Nullable UUID target;
        @Nullable BlockPos destination;
        @Nullable Item item;
        long expires;
        /**
         * The tick from which a new demand may be requested; only tick and the constructor assign
         * it.
         */
        long nextRequestTick;
        /**
         * Its meaning depends on kind: ticks of qualifying behaviour, block placements, or
         * qualifying kills for SURVIVE_FIGHT.
         */
        int progress;
        int requiredCount;
        /**
         * The zero point captured at the start: an item count for GATHER_MATERIAL and
         * FIND_VALUABLE, or the total item count for COLLECT_TROPHY.
         */
        int inventoryBaseline;
        double startY;
        float startHealthFloor;
        @Nullable Vec3 startPos;
        @Nullable Vec3 lastTargetPos;
        @Nullable Vec3 launchStart;
        /**
         * Cooldown gate for the symbiote's own strikes in STAND_GROUND and DONT_INTERFERE.
         */
        long nextActionTick;
        long autonomousKillWindowUntil;
        /**
         * A kind-specific code: COLLECT_TROPHY uses 1 after the kill, ENTER_DIMENSION uses 0 to 2
         * for the wanted dimension, and PERSONALITY_CRAVING uses 1 to 6 for its completion rule.
         */
        int aux;
        /**
         * Set once WalkSeizure has started for LET_ME_MOVE.
         */
        boolean auxStarted;
        /**
         * Set by onManualAttack when the player hits the demand's target.
         */
        boolean manualInterference;
        boolean launchArmed;

        DemandState(long now, int jitter) {
            this.nextRequestTick = now + 500L + jitter;
        }
    }
}
