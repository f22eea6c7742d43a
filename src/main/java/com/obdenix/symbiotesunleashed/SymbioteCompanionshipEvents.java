/*
 * Tracks what a player does alongside a bonded symbiote and turns it into counters, requests and
 * spoken lines. Forge event handlers record catches, broken and placed blocks, meals, advancements
 * and pet events into the persistent SymbioteProfile. The per-player tick runs timed checks for
 * distance, activity, exploration, home, pets, friends, fishing, scenery, weather, requests,
 * memories and gifts. Short-lived timers and samples live in RuntimeState objects in RUNTIME,
 * keyed by player UUID and never saved. A request picked from the profile's preference mask is
 * advanced through progressRequest by both the events and the tick checks, and completing it
 * raises trust and bond.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondProgression;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.ItemFishedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds only static handlers and helpers; the private constructor blocks instances.
 */
public final class SymbioteCompanionshipEvents {
    private SymbioteCompanionshipEvents() {}

    /**
     * Single-bit flags, so any set of them can be combined with | into companionPreferenceMask or
     * companionDislikeMask and tested with &.
     */
    private static final int FISH = 1;
    private static final int EXPLORE = 2;
    private static final int MINE = 4;
    private static final int SWIM = 8;
    private static final int BUILD = 16;
    private static final int PETS = 32;
    private static final int HEIGHTS = 64;
    private static final int RAIN = 128;
    private static final int NIGHT = 256;
    private static final int QUIET = 512;

    /**
     * Runtime state per player UUID. Entries are created lazily by computeIfAbsent and removed on
     * logout or when the tick finds no bonded profile. Nothing here is persisted, so all cooldowns
     * and samples start over after a restart or a re-login.
     */
    private static final Map<UUID, RuntimeState> RUNTIME = new HashMap<>();

    /**
     * Server-side END-phase driver. Checks run every 20 ticks, every 100 ticks and every 200 ticks
     * (persist), plus on deadlines: requests every 1200 ticks, memories every 3600 ticks plus a
     * random extra, gifts every 18000 ticks plus a random extra. The modulo checks use absolute
     * level time, so they fire only on ticks that are exact multiples, and at the same moment for
     * every player.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteTracker tracker = SymbioteTracker.get(level);
        SymbioteProfile profile = tracker.peek(player.m_20148_());
        // Dropping the runtime entry here means a player who bonds again starts with fresh timers
        // and samples.
        if (profile == null || !profile.stage.isBonded()) {
            RUNTIME.remove(player.m_20148_());
            return;
        }

        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        // Returns before any runtime state is created, so a bonded player with no variant gets no
        // tick-driven behaviour at all.
        if (variant == null) return;

        long now = level.m_46467_();
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState());
        // Called every tick, but it returns at once once the profile's initialized flag is set.
        initializePreferences(profile, variant);

        if (now % 20 == 0) {
            updateDistance(player, profile, state);
            updateContinuousActivities(player, profile, state);
            updateExploration(player, level, profile, variant, state);
            updateFavoriteActivity(profile);
            updateHome(player, level, profile, state, now);
            updateLostBehavior(player, profile, state, now);
            tickPettingSequence(player, level, profile, variant, state, now);
        }
        if (now % 100 == 0) {
            scanPets(player, level, profile, variant, state, now);
            scanFriends(player, level, profile, variant, now);
            fishingUtility(player, level, profile, variant, state, now);
            scenicMoment(player, level, profile, variant, state, now);
            weatherOpinion(player, level, profile, variant, state, now);
        }
        // New RuntimeState deadlines are 0, so the first eligible tick fires each of these blocks
        // at once. For example, a request check at now=5000 schedules the next one for 6200.
        if (now >= state.nextRequestCheck) {
            state.nextRequestCheck = now + 20L * 60L;
            tickCompanionshipRequest(player, level, profile, variant, state, now);
        }
        if (now >= state.nextAmbientMemory) {
            // Example: with a drawn offset of 1000, a line at now=10000 schedules the next for
            // 10000+3600+1000 = 14600.
            state.nextAmbientMemory = now + 20L * 60L * 3L + player.m_217043_().m_188503_(20 * 60 * 3);
            ambientMemoryLine(player, profile, variant);
        }
        if (now >= state.nextGift) {
            state.nextGift = now + 20L * 60L * 15L + player.m_217043_().m_188503_(20 * 60 * 15);
            maybeGift(player, level, profile, variant);
        }
        if (now % 200 == 0) tracker.persist(player);
    }

    /**
     * Each catch counts toward fishing stats and a pending "fishing" request, which completes
     * after 3 catches. There is a 1-in-4 chance of a phenotype line.
     */
    @SubscribeEvent
    public static void onFish(ItemFishedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile profile = bonded(player);
        if (profile == null) return;
        profile.companionFishingCount++;
        progressRequest(player, profile, "fishing", 1, 3);
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        if (variant != null) {
            RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
            if (player.m_217043_().m_188503_(4) == 0) {
                // The switch covers all five phenotypes with no default, so any new phenotype must
                // get its own line here.
                String line = switch (variant.mobPhenotype()) {
                    case PREDATOR -> "Finally. Something in the water was worth waiting for.";
                    case GUARDIAN -> "I like this. We should do it again.";
                    case NEGATIVE -> "Peaceful. I understand why you return to this.";
                    case ROYAL -> "A modest catch. Continue.";
                    case ANOMALIES -> "Again. I want to know what else lives below us.";
                };
                ModNetwork.sendGuiMessage(player, line);
            }
            // fishingUtility waits more than 80 ticks after this time before commenting on the
            // cast, so a fresh catch holds back the waiting line.
            state.lastFishingCatch = player.m_284548_().m_46467_();
        }
        save(player, profile);
    }

    /**
     * Counts every broken block. A pending "mining" request completes after 48 blocks.
     */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        SymbioteProfile profile = bonded(player);
        if (profile == null) return;
        profile.companionMiningCount++;
        progressRequest(player, profile, "mining", 1, 48);
        // Equality checks, so each message is sent once, when the count lands exactly on 200 or on
        // 1000.
        if (profile.companionMiningCount == 200 || profile.companionMiningCount == 1_000) {
            ModNetwork.sendGuiMessage(player, profile.companionMiningCount >= 1_000
                    ? "We have broken a great deal of stone together. I know your mining rhythm now."
                    : "You spend a lot of time underground. I am learning what you look for.");
        }
        save(player, profile);
    }

    /**
     * Counts placed blocks. A "building" request completes after 24 placements, and a phenotype
     * line is sent on every 250th placement.
     */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile profile = bonded(player);
        if (profile == null) return;
        profile.companionBuildingCount++;
        progressRequest(player, profile, "building", 1, 24);
        if (profile.companionBuildingCount > 0 && profile.companionBuildingCount % 250 == 0) {
            SymbioteVariant variant = SymbioteVariant.forPlayer(player);
            if (variant != null) {
                ModNetwork.sendGuiMessage(player, buildingLine(variant, profile.companionBuildingCount));
            }
        }
        save(player, profile);
    }

    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile profile = bonded(player);
        // Only item uses that pass m_41614_() are counted as meals.
        if (profile == null || !event.getItem().m_41614_()) return;
        profile.companionMealsObserved++;
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        // The streak compares this string from m_41786_(). Any change resets the streak to 1, and
        // the same string again extends it.
        String id = event.getItem().m_41786_().getString();
        if (id.equals(state.lastFood)) state.sameFoodCount++;
        else {
            state.lastFood = id;
            state.sameFoodCount = 1;
        }
        // Each message fires once per streak: at exactly 8 and at exactly 20 repeats. Streaks of
        // 21 or more stay silent.
        if (state.sameFoodCount == 8) ModNetwork.sendGuiMessage(player, "Again? You do know other food exists.");
        else if (state.sameFoodCount == 20) ModNetwork.sendGuiMessage(player, "I can predict your meals now. It is always " + id + ".");
        save(player, profile);
    }

    /**
     * Each advancement adds to the explore count. Lines are limited to one per 900 ticks through
     * nextVictoryLine.
     */
    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile profile = bonded(player);
        if (profile == null) return;
        profile.companionExploreCount++;
        RuntimeState state = RUNTIME.computeIfAbsent(player.m_20148_(), id -> new RuntimeState());
        long now = player.m_284548_().m_46467_();
        if (now >= state.nextVictoryLine) {
            state.nextVictoryLine = now + 900L;
            SymbioteVariant variant = SymbioteVariant.forPlayer(player);
            String line = variant != null && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? "Good. Another thing the world said we could not do." : "We did that together. I will remember it.";
            ModNetwork.sendGuiMessage(player, line);
        }
        save(player, profile);
    }

    @SubscribeEvent
    public static void onPetInteract(PlayerInteractEvent.EntityInteract event) {
        // Only tamable animals whose owner UUID matches this player are handled.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof TamableAnimal pet)) return;
        SymbioteProfile profile = bonded(player);
        if (profile == null || pet.m_21805_() == null || !player.m_20148_().equals(pet.m_21805_())) return;
        // Interacting with the pet adds 2 affinity, whether or not the held item matters.
        rememberPet(profile, pet, 2);
        ItemStack held = player.m_21120_(event.getHand());
        // The reaction needs a non-empty held stack that m_6898_ accepts, trust of at least 45,
        // and a 1-in-8 roll.
        if (!held.m_41619_() && pet.m_6898_(held)) {
            if (profile.trust >= 45 && player.m_217043_().m_188503_(8) == 0) {
                SymbioteVariant variant = SymbioteVariant.forPlayer(player);
                // && binds tighter than ||, so this means LUXUMBRA, or a non-null variant with the
                // predator phenotype.
                if (variant == SymbioteVariant.LUXUMBRA || variant != null && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
                    // Luxumbra and predators react to the player feeding someone else.
                    ModNetwork.sendGuiMessage(player, "You fed " + petName(pet) + " again. I also require attention.");
                } else {
                    ModNetwork.sendGuiMessage(player, petName(pet) + " trusts you. I understand why.");
                }
            }
        }
        save(player, profile);
    }

    /**
     * Reacts when an owned pet is hurt while its owner is online and within 16 blocks (compared
     * against 256 because m_20280_ is squared distance). The pet gains 3 affinity, and a line is
     * sent at most once per 300 ticks.
     */
    @SubscribeEvent
    public static void onPetHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof TamableAnimal pet) || pet.m_21805_() == null || !(pet.m_9236_() instanceof ServerLevel level)) return;
        // The owner is looked up by UUID on the server's player list. An offline owner gives null
        // and the event is ignored.
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(pet.m_21805_());
        if (owner == null) return;
        SymbioteProfile profile = bonded(owner);
        if (profile == null || owner.m_20280_(pet) > 16 * 16) return;
        rememberPet(profile, pet, 3);
        profile.companionPetsProtected++;
        String name = petName(pet);
        // computeIfAbsent guarantees an entry exists, which the plain RUNTIME.get on the next line
        // relies on.
        if (level.m_46467_() >= RUNTIME.computeIfAbsent(owner.m_20148_(), id -> new RuntimeState()).nextPetProtectLine) {
            RUNTIME.get(owner.m_20148_()).nextPetProtectLine = level.m_46467_() + 300L;
            ModNetwork.sendGuiMessage(owner, "Something hurt " + name + ". I am watching it now.");
        }
        save(owner, profile);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof TamableAnimal pet) || pet.m_21805_() == null || !(pet.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(pet.m_21805_());
        if (owner == null) return;
        SymbioteProfile profile = bonded(owner);
        if (profile == null) return;
        UUID id = pet.m_20148_();
        // The stored name is used first so a remembered name survives. The live name is only the
        // fallback for pets never recorded.
        String name = profile.companionPets.getOrDefault(id, petName(pet));
        int affinity = profile.companionPetAffinity.getOrDefault(id, 0);
        // A farewell, and a tendril grab on a living killer, happen only for pets with affinity 5
        // or more, or when m_8077_() is true.
        if (affinity >= 5 || pet.m_8077_()) {
            Entity killer = event.getSource().m_7639_();
            // The grab needs the source entity to be a LivingEntity that still passes m_6084_().
            if (killer instanceof LivingEntity living && living.m_6084_()) {
                SymbioteVariant v = SymbioteVariant.forPlayer(owner);
                if (v != null) {
                    TendrilFxEntity t = TendrilFxEntity.spawnGrab(owner.m_284548_(), owner, living, 45, v.parentStrain());
                    t.setVisualVariantOrdinal(v.ordinal());
                }
            }
            ModNetwork.sendGuiMessage(owner, name + " is gone. I will remember them.");
        }
        // The pet is removed from both maps whether or not a farewell was sent.
        profile.companionPets.remove(id);
        profile.companionPetAffinity.remove(id);
        save(owner, profile);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        RUNTIME.remove(event.getEntity().m_20148_());
    }

    /**
     * Runs once per profile, then sets the persisted flag. The seed comes from symbioteId's hash,
     * or otherwise from the variant ordinal; for example ordinal 2 gives 2*7919+31 = 15869. The
     * same inputs therefore always give the same preferences. Changing the number or order of
     * draws changes the results for profiles not yet initialized.
     */
    private static void initializePreferences(SymbioteProfile profile, SymbioteVariant variant) {
        if (profile.companionPreferencesInitialized) return;
        int seed = profile.symbioteId != null ? profile.symbioteId.hashCode() : variant.ordinal() * 7919 + 31;
        Random random = new Random(seed);
        int[] all = {FISH, EXPLORE, MINE, SWIM, BUILD, PETS, HEIGHTS, RAIN, NIGHT, QUIET};
        int prefs = 0;
        // Three draws with replacement, so between one and three random flags are set.
        for (int i = 0; i < 3; i++) prefs |= all[random.nextInt(all.length)];
        // Each phenotype adds its own preferences on top of the random ones.
        switch (variant.mobPhenotype()) {
            case PREDATOR -> prefs |= EXPLORE | NIGHT;
            case GUARDIAN -> prefs |= BUILD | PETS;
            case ROYAL -> prefs |= EXPLORE | HEIGHTS;
            case ANOMALIES -> prefs |= EXPLORE;
            case NEGATIVE -> prefs |= PETS | QUIET;
        }
        // These four variants also get SWIM and EXPLORE on top of the phenotype bonus.
        if (variant == SymbioteVariant.PRAETYR || variant == SymbioteVariant.VIRIDIAN
                || variant == SymbioteVariant.VIRELLE || variant == SymbioteVariant.VAELTHORN) {
            prefs |= SWIM | EXPLORE;
        }
        profile.companionPreferenceMask = prefs;
        // The dislike is drawn after the preference draws. If it matches a preferred flag it
        // becomes 0, meaning no dislike.
        int dislike = all[random.nextInt(all.length)];
        if ((prefs & dislike) != 0) dislike = 0;
        profile.companionDislikeMask = dislike;
        profile.companionPreferencesInitialized = true;
    }

    /**
     * Called every 20 ticks. Distance between samples builds up in a fractional carry, and only
     * whole blocks go into the profile. Example: 0.4 then 0.7 gives 1.1, so 1 block is credited
     * and 0.1 carries over.
     */
    private static void updateDistance(ServerPlayer player, SymbioteProfile profile, RuntimeState state) {
        Vec3 pos = player.m_20182_();
        if (state.lastPos != null) {
            double d = pos.m_82554_(state.lastPos);
            // A sample that moved 20 or more blocks in one interval is not counted.
            if (d < 20 * 1.0) {
                state.distanceFraction += d;
                long whole = (long) state.distanceFraction;
                if (whole > 0) {
                    profile.companionDistanceBlocks += whole;
                    state.distanceFraction -= whole;
                    // Night travel only grows on samples that credit at least one whole block,
                    // moved more than 0.5, and fall while m_46462_() is true.
                    if (player.m_284548_().m_46462_() && d > 0.5) state.nightTravelTicks += 20;
                }
            }
        }
        state.lastPos = pos;
        // 1200 accumulated ticks of night travel count as one night travelled. The message fires
        // only when the total reaches exactly 3.
        if (state.nightTravelTicks >= 20 * 60) {
            profile.companionNightsTravelled++;
            state.nightTravelTicks = 0;
            if (profile.companionNightsTravelled == 3) ModNetwork.sendGuiMessage(player, "We have crossed several nights together now.");
        }
    }

    /**
     * Adds 20 ticks per call for each matching state. A "swimming" request needs 1200 ticks (60
     * samples) and a "quiet" request needs 600 ticks (30 samples).
     */
    private static void updateContinuousActivities(ServerPlayer player, SymbioteProfile profile, RuntimeState state) {
        if (player.m_20072_()) {
            profile.companionSwimmingTicks += 20;
            progressRequest(player, profile, "swimming", 20, 20 * 60);
        }
        // Still means an m_20184_().m_165925_() value below 0.001 and both m_6069_() and
        // m_21255_() false. m_5803_() must also be false before the tick counts.
        boolean still = player.m_20184_().m_165925_() < 0.001 && !player.m_6069_() && !player.m_21255_();
        if (still && !player.m_5803_()) {
            profile.companionSittingTicks += 20;
            state.stillTicks += 20;
            progressRequest(player, profile, "quiet", 20, 30 * 20);
        } else state.stillTicks = 0;
    }

    private static void updateExploration(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, RuntimeState state) {
        // Falls back to "unknown" when the biome holder has no key.
        String biome = level.m_204166_(player.m_20183_()).m_203543_().map(key -> key.m_135782_().toString()).orElse("unknown");
        if (profile.companionVisitedBiomes.add(biome)) {
            profile.companionExploreCount++;
            progressRequest(player, profile, "exploring", 1, 2);
            // The first biome ever recorded is silent because the set size must already exceed 1.
            // Later new biomes get a line on a 1-in-3 roll.
            if (profile.companionVisitedBiomes.size() > 1 && player.m_217043_().m_188503_(3) == 0) {
                ModNetwork.sendGuiMessage(player, explorationLine(variant, biome));
            }
        }
        // Divides each dimension into 128x128 cells. floorDiv keeps negative coordinates in their
        // own cells; for example x=300, z=-5 gives "<dimension>:2:-1".
        String region = level.m_46472_().m_135782_() + ":" + Math.floorDiv(player.m_20183_().m_123341_(), 128) + ":" + Math.floorDiv(player.m_20183_().m_123343_(), 128);
        if (profile.companionVisitedRegions.add(region)) {
            profile.companionExploreCount++;
            progressRequest(player, profile, "exploring", 1, 2);
        }
    }

    /**
     * Each activity gets a weighted score: explores x30, catches x45, mined and placed blocks x1,
     * swim seconds x1, pet interactions x60. A later activity wins only with a strictly higher
     * score, so ties go to the earlier one. Example: 10 explores score 300, 7 catches score 315
     * and win, then 320 mined blocks take over.
     */
    private static void updateFavoriteActivity(SymbioteProfile profile) {
        String favorite = "exploring";
        long score = profile.companionExploreCount * 30L;
        if (profile.companionFishingCount * 45L > score) { favorite = "fishing"; score = profile.companionFishingCount * 45L; }
        if (profile.companionMiningCount > score) { favorite = "mining"; score = profile.companionMiningCount; }
        if (profile.companionBuildingCount > score) { favorite = "building"; score = profile.companionBuildingCount; }
        if (profile.companionSwimmingTicks / 20 > score) { favorite = "swimming"; score = profile.companionSwimmingTicks / 20; }
        if (profile.companionPetInteractions * 60L > score) favorite = "pets";
        profile.companionFavoriteActivity = favorite;
    }

    /**
     * A home is set after the player stays near one spot, out of combat and slow-moving, for 6000
     * ticks. It is set only if no home exists (Long.MIN_VALUE) or the stored dimension differs, so
     * an existing home in the same dimension is never moved.
     */
    private static void updateHome(ServerPlayer player, ServerLevel level, SymbioteProfile profile, RuntimeState state, long now) {
        // Movement or combat restarts the wait at the current position.
        if (player.m_20184_().m_165925_() > 0.0025 || inCombat(player)) {
            state.homeCandidateSince = now;
            state.homeCandidate = player.m_20183_();
            return;
        }
        BlockPos current = player.m_20183_();
        // Drifting more than 64 from the candidate, as measured by m_123331_, also restarts the
        // wait.
        if (state.homeCandidate == null || state.homeCandidate.m_123331_(current) > 64) {
            state.homeCandidate = current;
            state.homeCandidateSince = now;
            return;
        }
        if (now - state.homeCandidateSince < 20L * 60L * 5L) return;
        if (profile.companionHomePos == Long.MIN_VALUE || !profile.companionHomeDimension.equals(level.m_46472_().m_135782_().toString())) {
            profile.companionHomePos = current.m_121878_();
            profile.companionHomeDimension = level.m_46472_().m_135782_().toString();
            ModNetwork.sendGuiMessage(player, "I know this place now. This is home.");
        }
    }

    /**
     * Watches for the player doubling back. Direction is sampled at most every 200 ticks, and a
     * counter goes up on each sharp reversal and down by one on any other sample.
     */
    private static void updateLostBehavior(ServerPlayer player, SymbioteProfile profile, RuntimeState state, long now) {
        BlockPos pos = player.m_20183_();
        if (state.lastDirectionPos == null) {
            state.lastDirectionPos = pos;
            state.lastDirectionSample = now;
            return;
        }
        if (now - state.lastDirectionSample < 200) return;
        // Block centers are used so both ends of the delta are measured the same way.
        Vec3 delta = Vec3.m_82512_(pos).m_82546_(Vec3.m_82512_(state.lastDirectionPos));
        // A reversal needs more than 4 blocks of travel (squared length over 16) and a dot product
        // with the previous delta below -8. Example: 10 blocks east, then 10 west, gives -100.
        if (state.lastDirection != null && delta.m_82556_() > 16 && state.lastDirection.m_82526_(delta) < -8) state.directionReversals++;
        else if (state.directionReversals > 0) state.directionReversals--;
        state.lastDirection = delta;
        state.lastDirectionPos = pos;
        state.lastDirectionSample = now;
        // After three net reversals a line is sent, the count resets, and further lines wait 2400
        // ticks.
        if (state.directionReversals >= 3 && now >= state.nextLostLine) {
            state.nextLostLine = now + 20L * 60L * 2L;
            state.directionReversals = 0;
            ModNetwork.sendGuiMessage(player, profile.bond >= 300 ? "You have doubled back several times. Are we lost?" : "We go here already.");
        }
    }

    /**
     * Every 100 ticks this finds the player's living pets within 10 blocks of the bounding box
     * that pass m_21824_(). It updates their affinity, may comment, and may start a petting
     * sequence.
     */
    private static void scanPets(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, RuntimeState state, long now) {
        List<TamableAnimal> pets = level.m_6443_(TamableAnimal.class,
                player.m_20191_().m_82400_(10),
                pet -> pet.m_6084_() && pet.m_21824_() && player.m_20148_().equals(pet.m_21805_()));
        // Nearest pets are handled first, so they are remembered and commented on first.
        pets.sort(Comparator.comparingDouble(player::m_20280_));
        for (TamableAnimal pet : pets) {
            boolean fresh = !profile.companionPets.containsKey(pet.m_20148_());
            rememberPet(profile, pet, fresh ? 2 : 1);
            // A newly seen pet is announced when m_8077_() is true or on a coin flip from
            // m_188499_().
            if (fresh && (pet.m_8077_() || player.m_217043_().m_188499_())) {
                ModNetwork.sendGuiMessage(player, pet.m_8077_() ? "So this is " + petName(pet) + ". I will remember that name." : "Your companion follows closely. I will remember them.");
            } else if (!fresh && pet.m_8077_() && profile.companionPetAffinity.getOrDefault(pet.m_20148_(), 0) == 12) {
                ModNetwork.sendGuiMessage(player, petComment(variant, petName(pet)));
            }
        }
        // Petting picks a random nearby pet. It needs trust of at least 45, stress below 70, no
        // combat, and the cooldown to have passed; the next attempt waits 3600 ticks plus a random
        // extra.
        if (!pets.isEmpty() && now >= state.nextPetting && !inCombat(player) && profile.trust >= 45 && profile.stress < 70) {
            TamableAnimal pet = pets.get(player.m_217043_().m_188503_(pets.size()));
            state.nextPetting = now + 20L * 60L * 3L + player.m_217043_().m_188503_(20 * 60 * 4);
            beginPetting(player, level, profile, variant, state, pet, now);
        }
    }

    /**
     * Every 100 ticks each other living player within 12 blocks (squared 144) gains 1 affinity,
     * capped at 1000. The stored name is refreshed each time.
     */
    private static void scanFriends(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant, long now) {
        for (ServerPlayer other : level.m_8795_(p -> p != player && p.m_6084_() && player.m_20280_(p) <= 144)) {
            UUID id = other.m_20148_();
            int affinity = profile.companionFriendAffinity.getOrDefault(id, 0) + 1;
            profile.companionFriendAffinity.put(id, Math.min(1_000, affinity));
            profile.companionFriends.put(id, other.m_36316_().getName());
            // The recognition line fires when the uncapped sum hits exactly 10, which takes about
            // 10 scans, or 1000 ticks, spent nearby.
            if (affinity == 10) ModNetwork.sendGuiMessage(player, "I recognize " + other.m_36316_().getName() + " now.");
        }
    }

    /**
     * Starts a three-stage petting sequence that tickPettingSequence advances. Starting it adds 4
     * pet affinity and one pet interaction.
     */
    private static void beginPetting(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant,
                                     RuntimeState state, TamableAnimal pet, long now) {
        state.petTarget = pet.m_20148_();
        state.petStage = 1;
        // tickPettingSequence runs only on 20-tick boundaries, so each stage fires at the first
        // boundary at or after this deadline. Started at now=1000, stage 2 spawns at 1020, stage 3
        // at 1040, and the sequence ends at 1060.
        state.nextPetStage = now + 18;
        TendrilFxEntity t = TendrilFxEntity.spawnGrab(level, player, pet, 34, variant.parentStrain());
        t.setVisualVariantOrdinal(variant.ordinal());
        t.setGirth(0.72f);
        level.m_8767_(ParticleTypes.f_123750_, pet.m_20185_(), pet.m_20186_() + pet.m_20206_() * 0.75, pet.m_20189_(), 3, 0.25, 0.25, 0.25, 0.02);
        profile.companionPetInteractions++;
        rememberPet(profile, pet, 4);
        ModNetwork.sendGuiMessage(player, pet.m_8077_() ? "Come here, " + petName(pet) + "." : "Come here, little one.");
    }

    /**
     * Advances the sequence started by beginPetting. It cancels if the target can't be found, no
     * longer passes m_6084_(), or is more than 10 blocks away (squared 100).
     */
    private static void tickPettingSequence(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                            SymbioteVariant variant, RuntimeState state, long now) {
        if (state.petTarget == null || now < state.nextPetStage) return;
        Entity raw = level.m_8791_(state.petTarget);
        if (!(raw instanceof TamableAnimal pet) || !pet.m_6084_() || player.m_20280_(pet) > 10 * 10) {
            state.petTarget = null;
            state.petStage = 0;
            return;
        }
        if (state.petStage == 1) { // Right side
            // right is built from the components of m_20154_() and normalized. Stage 1 reaches
            // from 0.42 along it, and stage 2 from -0.35, the opposite side.
            Vec3 right = new Vec3(-player.m_20154_().f_82481_, 0, player.m_20154_().f_82479_).m_82541_();
            Vec3 shoulder = player.m_20182_().m_82520_(0, 1.25, 0).m_82549_(right.m_82490_(0.42));
            TendrilFxEntity t = TendrilFxEntity.spawnGrabAtPoint(level, player, shoulder, 24, variant.parentStrain());
            t.setVisualVariantOrdinal(variant.ordinal()); t.setGirth(0.65f); state.petStage = 2; state.nextPetStage = now + 8;
            level.m_8767_(ParticleTypes.f_123750_, pet.m_20185_(), pet.m_20186_() + pet.m_20206_() * 0.8, pet.m_20189_(), 2, 0.2, 0.15, 0.2, 0.01);
        } else if (state.petStage == 2) { // Left side
            Vec3 right = new Vec3(-player.m_20154_().f_82481_, 0, player.m_20154_().f_82479_).m_82541_();
            Vec3 shoulder = player.m_20182_().m_82520_(0, 1.12, 0).m_82549_(right.m_82490_(-0.35));
            TendrilFxEntity t = TendrilFxEntity.spawnGrabAtPoint(level, player, shoulder, 22, variant.parentStrain());
            t.setVisualVariantOrdinal(variant.ordinal()); t.setGirth(0.62f); state.petStage = 3; state.nextPetStage = now + 8;
            level.m_8767_(ParticleTypes.f_123750_, pet.m_20185_(), pet.m_20186_() + pet.m_20206_() * 0.8, pet.m_20189_(), 2, 0.2, 0.15, 0.2, 0.01);
        } else {
            state.petTarget = null; state.petStage = 0;
            if (pet.m_8077_()) ModNetwork.sendGuiMessage(player, petComment(variant, petName(pet)));
        }
    }

    /**
     * Runs every 100 ticks. When f_36083_ is null or fails m_6084_(), the flag resets so the next
     * cast can get a line again.
     */
    private static void fishingUtility(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                       SymbioteVariant variant, RuntimeState state, long now) {
        if (player.f_36083_ == null || !player.f_36083_.m_6084_()) { state.fishingCommented = false; return; }
        // One line per cast, and only if the last catch was more than 80 ticks ago.
        if (!state.fishingCommented && now - state.lastFishingCatch > 20L * 4L) {
            state.fishingCommented = true;
            ModNetwork.sendGuiMessage(player, fishingLine(variant, profile));
        }
        // Because this runs only on multiples of 100, the tendril appears every 300 ticks while
        // trust is at least 55.
        if (profile.trust >= 55 && now % 300 == 0) {
            TendrilFxEntity t = TendrilFxEntity.spawnGrabAtPoint(level, player, player.f_36083_.m_20182_().m_82520_(0, 0.08, 0), 30, variant.parentStrain());
            t.setVisualVariantOrdinal(variant.ordinal()); t.setGirth(0.55f);
        }
    }

    /**
     * A scenic line needs the cooldown to have passed, the player to be still, a height of at
     * least m_5736_()+28, and m_45527_ to be true for the block above the player. After that,
     * 12000 ticks must pass before the next one.
     */
    private static void scenicMoment(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                     SymbioteVariant variant, RuntimeState state, long now) {
        if (now < state.nextScenic || player.m_20184_().m_165925_() > 0.001 || player.m_20186_() < level.m_5736_() + 28 || !level.m_45527_(player.m_20183_().m_7494_())) return;
        state.nextScenic = now + 20L * 60L * 10L;
        profile.companionScenicMoments++;
        String line = switch (variant.mobPhenotype()) {
            case PREDATOR -> "From here we can see anything coming."; case GUARDIAN -> "We can stay here for a little while.";
            case NEGATIVE -> "It is quiet up here. I do not mind it."; case ROYAL -> "A suitable view. Stay a moment.";
            case ANOMALIES -> "Look how far the world keeps going.";
        };
        ModNetwork.sendGuiMessage(player, line);
    }

    /**
     * Edge-triggered: it speaks only when the rain state above the player changes to raining.
     * Because state.raining starts false, the first check in rain also speaks.
     */
    private static void weatherOpinion(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                       SymbioteVariant variant, RuntimeState state, long now) {
        boolean raining = level.m_46758_(player.m_20183_().m_7494_());
        if (raining == state.raining) return;
        state.raining = raining;
        if (raining) {
            boolean likes = (profile.companionPreferenceMask & RAIN) != 0;
            ModNetwork.sendGuiMessage(player, likes ? "Good. Let us stay out in the rain for a while." :
                    "Rain again. I will tolerate it if you enjoy it.");
        }
    }

    /**
     * Only one request is active at a time, and one left incomplete for 72000 ticks is dropped. A
     * new offer needs no combat, stress of 65 or less, and hunger of at least 20.
     */
    private static void tickCompanionshipRequest(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                                                 SymbioteVariant variant, RuntimeState state, long now) {
        if (!profile.companionRequest.isBlank()) {
            if (now - profile.companionRequestSince > 20L * 60L * 60L) {
                profile.companionRequest = "";
                profile.companionRequestProgress = 0;
            }
            return;
        }
        if (now < state.nextRequestOffer || inCombat(player) || profile.stress > 65 || profile.hunger < 20) return;
        // The cooldown is set before the 1-in-3 roll, so a failed roll still waits 12000 ticks
        // plus a random extra before the next try.
        state.nextRequestOffer = now + 20L * 60L * 10L + player.m_217043_().m_188503_(20 * 60 * 10);
        if (player.m_217043_().m_188503_(3) != 0) return;
        String request = chooseRequest(player, profile);
        profile.companionRequest = request;
        profile.companionRequestProgress = 0;
        profile.companionRequestSince = now;
        ModNetwork.sendGuiMessage(player, requestLine(variant, request));
    }

    /**
     * Only FISH, EXPLORE, MINE, SWIM, BUILD and QUIET map to requests. PETS, HEIGHTS, RAIN and
     * NIGHT are never chosen.
     */
    private static String chooseRequest(ServerPlayer player, SymbioteProfile profile) {
        List<String> choices = new ArrayList<>();
        int m = profile.companionPreferenceMask;
        if ((m & FISH) != 0) choices.add("fishing"); if ((m & EXPLORE) != 0) choices.add("exploring");
        if ((m & MINE) != 0) choices.add("mining"); if ((m & SWIM) != 0) choices.add("swimming");
        if ((m & BUILD) != 0) choices.add("building"); if ((m & QUIET) != 0) choices.add("quiet");
        // Used when the mask has none of the six mapped flags, so a request can always be picked.
        if (choices.isEmpty()) choices.addAll(List.of("fishing", "exploring", "mining", "swimming", "building", "quiet"));
        return choices.get(player.m_217043_().m_188503_(choices.size()));
    }

    /**
     * Goals passed by callers: fishing 3 catches, mining 48 blocks, building 24 placements,
     * exploring 2 new biomes or regions, swimming 1200 ticks, quiet 600 ticks. Progress past the
     * goal is discarded because completion clears the request.
     */
    private static void progressRequest(ServerPlayer player, SymbioteProfile profile, String activity, int amount, int goal) {
        if (!activity.equals(profile.companionRequest)) return;
        profile.companionRequestProgress += amount;
        if (profile.companionRequestProgress < goal) return;
        profile.companionRequest = "";
        profile.companionRequestProgress = 0;
        // trust+2 is passed through Mth.m_14045_ with bounds 0 and 100, then the bond gets 2
        // positive through BondProgression.
        profile.trust = Mth.m_14045_(profile.trust + 2, 0, 100);
        BondProgression.addPositive(player, profile, 2);
        ModNetwork.sendGuiMessage(player, "Thank you. I wanted to do that with you.");
    }

    /**
     * Needs bond of at least 80 and a 1-in-2 roll. It tries the pet, then distance, then favorite
     * activity, and stops at the first that applies.
     */
    private static void ambientMemoryLine(ServerPlayer player, SymbioteProfile profile, SymbioteVariant variant) {
        if (profile.bond < 80 || player.m_217043_().m_188503_(2) != 0) return;
        if (!profile.companionPets.isEmpty()) {
            // Only the first key the map's iterator yields is considered. Another pet with high
            // affinity is ignored if it is not first.
            UUID id = profile.companionPets.keySet().iterator().next();
            String name = profile.companionPets.get(id);
            if (profile.companionPetAffinity.getOrDefault(id, 0) >= 10 && name != null && !name.isBlank()) {
                ModNetwork.sendGuiMessage(player, "I wonder what " + name + " is doing.");
                return;
            }
        }
        // Integer division rounds down; for example 23456 blocks reads as 23 thousand.
        if (profile.companionDistanceBlocks > 10_000) {
            ModNetwork.sendGuiMessage(player, "We have travelled more than " + (profile.companionDistanceBlocks / 1_000) + " thousand blocks together.");
            return;
        }
        if (!profile.companionFavoriteActivity.isBlank()) {
            ModNetwork.sendGuiMessage(player, "You spend a lot of time " + profile.companionFavoriteActivity + ". I think I understand why now.");
        }
    }

    /**
     * Needs trust of at least 75, no combat, and a 1-in-3 roll, then picks one of five items with
     * equal odds.
     */
    private static void maybeGift(ServerPlayer player, ServerLevel level, SymbioteProfile profile, SymbioteVariant variant) {
        if (profile.trust < 75 || inCombat(player) || player.m_217043_().m_188503_(3) != 0) return;
        ItemStack gift = switch (player.m_217043_().m_188503_(5)) {
            case 0 -> new ItemStack(Items.f_41939_);
            case 1 -> new ItemStack(Items.f_42402_);
            case 2 -> new ItemStack(Items.f_42780_);
            case 3 -> new ItemStack(Items.f_42526_);
            default -> new ItemStack(Items.f_151049_);
        };
        String id = BuiltInRegistries.f_257033_.m_7981_(gift.m_41720_()).toString();
        // The keepsake records only the first gift given and is never overwritten here.
        if (profile.companionKeepsake.isBlank()) profile.companionKeepsake = id;
        Vec3 target = player.m_20182_().m_82549_(player.m_20154_().m_82490_(0.7)).m_82520_(0, 1.0, 0);
        TendrilFxEntity t = TendrilFxEntity.spawnGrabAtPoint(level, player, target, 35, variant.parentStrain());
        t.setVisualVariantOrdinal(variant.ordinal());
        // If m_36054_ reports failure, the stack is handed to m_36176_ instead, so it isn't lost.
        if (!player.m_150109_().m_36054_(gift)) player.m_36176_(gift, false);
        ModNetwork.sendGuiMessage(player, "I found this. Keep it.");
    }

    /**
     * The name is refreshed on every call, so a renamed pet's new name replaces the stored one.
     * Affinity is capped at 1000.
     */
    private static void rememberPet(SymbioteProfile profile, TamableAnimal pet, int amount) {
        UUID id = pet.m_20148_();
        profile.companionPets.put(id, petName(pet));
        profile.companionPetAffinity.put(id, Math.min(1_000, profile.companionPetAffinity.getOrDefault(id, 0) + amount));
    }

    /**
     * Uses the m_7770_() text when m_8077_() is true, otherwise the entity type's m_20676_() text.
     */
    private static String petName(TamableAnimal pet) {
        return pet.m_8077_() ? pet.m_7770_().getString() : pet.m_6095_().m_20676_().getString();
    }

    private static String petComment(SymbioteVariant variant, String name) {
        // LUXUMBRA is checked before the phenotype switch, so its line wins over any phenotype
        // line.
        if (variant == SymbioteVariant.LUXUMBRA) return name + " is acceptable. Do not tell them I said that.";
        return switch (variant.mobPhenotype()) {
            case PREDATOR -> name + " is small, but brave. I approve.";
            case GUARDIAN -> name + " is happy. I like when they are nearby.";
            case NEGATIVE -> "Stay close to " + name + ". They trust you.";
            case ROYAL -> name + " understands their place beside us.";
            case ANOMALIES -> "I have been watching " + name + ". They make strange choices.";
        };
    }

    private static String fishingLine(SymbioteVariant variant, SymbioteProfile profile) {
        return switch (variant.mobPhenotype()) {
            case PREDATOR -> "We are waiting for food to volunteer. Strange hunting.";
            case GUARDIAN -> profile.companionFishingCount > 8 ? "I was hoping we would fish again." : "I can wait with you.";
            case NEGATIVE -> "This is peaceful. Continue.";
            case ROYAL -> "Very well. We will fish for a while.";
            case ANOMALIES -> "There is an entire world under that surface. I want to see what answers.";
        };
    }

    /**
     * Strips the namespace and replaces underscores with spaces. For example,
     * "minecraft:dark_forest" becomes "dark forest", and "unknown" has no colon, so indexOf gives
     * -1 and the string stays whole.
     */
    private static String explorationLine(SymbioteVariant variant, String biome) {
        String readable = biome.substring(biome.indexOf(':') + 1).replace('_', ' ');
        return switch (variant.mobPhenotype()) {
            case PREDATOR -> "New ground. New prey. I like " + readable + ".";
            case GUARDIAN -> "We found somewhere new: " + readable + ".";
            case NEGATIVE -> "We have not been through " + readable + " before.";
            case ROYAL -> "Remember this place: " + readable + ".";
            case ANOMALIES -> "New place. " + readable + ". Let us look around.";
        };
    }

    private static String buildingLine(SymbioteVariant variant, int blocks) {
        return switch (variant.mobPhenotype()) {
            case PREDATOR -> "If this is our shelter, give it another exit.";
            case GUARDIAN -> "The walls are stronger now. Good.";
            case NEGATIVE -> "A safe place is worth the work.";
            case ROYAL -> "You are shaping this place around us. Make it worthy.";
            case ANOMALIES -> "You moved that section again. I noticed.";
        };
    }

    private static String requestLine(SymbioteVariant variant, String request) {
        return switch (request) {
            case "fishing" -> variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? "Can we go fishing? I want to see what bites." : "Would you fish with me for a while?";
            case "exploring" -> "We have not been that way. Can we explore together?";
            case "mining" -> "Can we go underground for a while? I want to see what we find.";
            case "swimming" -> "I want to spend some time in the water with you.";
            case "building" -> "Build something with me. I want to watch how you shape it.";
            // Covers "quiet" and any other unmatched request string.
            default -> "Can we stay here together for a little while?";
        };
    }

    /**
     * Combat means a positive f_20916_ or a non-null m_21188_().
     */
    private static boolean inCombat(ServerPlayer player) { return player.f_20916_ > 0 || player.m_21188_() != null; }

    /**
     * Returns null for a missing or unbonded profile, which every event handler treats as "ignore
     * this event".
     */
    private static SymbioteProfile bonded(ServerPlayer player) {
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded() ? profile : null;
    }

    /**
     * Persists through the tracker for the player's level after each handled event.
     */
    private static void save(ServerPlayer player, SymbioteProfile profile) {
        SymbioteTracker.get(player.m_284548_()).persist(player);
    }

    /**
     * Transient per-player data. Deadline fields start at 0, so each deadline fires at its first
     * check, and position samples start null until the first sample.
     */
    private static final class RuntimeState {
        Vec3 lastPos;
        double distanceFraction;
        int nightTravelTicks, stillTicks;
        /**
         * next* fields are absolute level times after which an action may happen again.
         * lastFishingCatch is the time of the latest catch.
         */
        long nextRequestCheck, nextRequestOffer, nextAmbientMemory, nextGift, nextPetting,
                nextPetProtectLine, nextVictoryLine, nextScenic, nextLostLine, lastFishingCatch;
        boolean fishingCommented, raining;
        String lastFood = "";
        int sameFoodCount;
        BlockPos homeCandidate;
        long homeCandidateSince;
        UUID petTarget;
        int petStage;
        long nextPetStage;
        BlockPos lastDirectionPos;
        Vec3 lastDirection;
        long lastDirectionSample;
        int directionReversals;
    }
}
