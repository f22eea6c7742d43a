/*
 * Runs a per-player nature adaptation layer on the server: Forge event handlers and public ability
 * entry points read and change fields of the player's SymbioteProfile, and keep short-lived timers
 * in the player's persistent data. onPlayerTick is the main loop: it runs rooted defense every
 * tick and the hybrid, personality, sense, dominion and particle steps once per second. Completed
 * adaptations raise packed mastery, fill a three-slot memory and may set a permanent mutation bit.
 * Shaping places blocks that are tracked in the shared TEMP_BLOCKS map and put back by onLevelTick
 * or at server stop. Profile changes are followed by SymbioteTracker.persist and
 * ApexNetwork.syncVaelBiology.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.skilltree.SymbioteSkillTree;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Nature Codex: permanent mutations, skills, hybrids, active and passive systems. */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class NatureEvolutionSystem {
    /**
     * Hybrid codes stored in natureHybridType; each nonzero code is also a bit index in
     * natureHybridUnlockedMask (1 << code), so codes must stay between 1 and 30.
     */
    public static final int HYBRID_NONE = 0, HYBRID_GLACIAL = 1, HYBRID_VOLCANIC = 2, HYBRID_VOIDSTONE = 3, HYBRID_SWAMP = 4, HYBRID_PERMAFROST = 5;
    /**
     * Player persistent-data key holding how many consecutive ticks the rooted-defense condition
     * has held, capped at 200 and reset to 0 by movement or any handled damage.
     */
    private static final String ROOT_TICKS = "su_nature_root_ticks";
    /**
     * Game time before which Nature Sense stays silent; it is written only when a warning is sent,
     * pushing the next check 200 ticks out.
     */
    private static final String SENSE_UNTIL = "su_nature_sense_until";
    /**
     * Game time at which Natural Dominion's per-second effects stop; cleared by
     * pauseAdaptationEffects.
     */
    private static final String DOMINION_UNTIL = "su_nature_dominion_until";
    /**
     * Game time at which Natural Dominion may be invoked again; pauseAdaptationEffects does not
     * clear it, so pausing does not reset the cooldown.
     */
    private static final String DOMINION_CD = "su_nature_dominion_cd";
    /**
     * Three keys that together describe an active Memory Recall: a flag, the recalled type code,
     * and the game time it expires; clearMemoryRecall removes all three together.
     */
    private static final String RECALL_ACTIVE = "su_nature_recall_active";
    private static final String RECALL_TYPE = "su_nature_recall_type";
    private static final String RECALL_UNTIL = "su_nature_recall_until";
    private static final long DOMINION_DURATION = 500L; // 25 seconds
    /**
     * The cooldown is counted from the same activation tick as the duration, so after the 500-tick
     * effect ends the player waits a further 5500 ticks.
     */
    private static final long DOMINION_COOLDOWN = 6000L; // 5 minutes
    /**
     * Map key made of the dimension id string and the packed long from pos.m_121878_(); as a
     * record it compares by value, so equal positions in one dimension collide.
     */
    private record TempKey(String dimension, long pos) {}
    /**
     * original is what gets restored, placed is compared against the live block before restoring,
     * and expires is the level game time at which restoration is due.
     */
    private record TempBlock(BlockState original, BlockState placed, long expires) {}
    /**
     * Shared by all players and dimensions and held only in memory; entries are added by
     * placeTemporary and removed by onLevelTick or onServerStopping.
     */
    private static final Map<TempKey, TempBlock> TEMP_BLOCKS = new HashMap<>();

    private NatureEvolutionSystem() {}

    /**
     * Mastery uses three bits per type inside one int: type 1 in bits 0-2 up to type 8 in bits
     * 21-23. For type 3 the shift is 6, so a packed value of 320 gives (320 >> 6) & 7 = 5. A null
     * profile or a type outside 1..8 reads as 0.
     */
    public static int mastery(SymbioteProfile profile, int type) {
        if (profile == null || type < 1 || type > 8) return 0;
        int shift = (type - 1) * 3;
        return (profile.natureMasteryPacked >> shift) & 7;
    }

    /**
     * Clears the type's three-bit field with ~(7 << shift) and ORs in the level passed through
     * Mth.m_14045_ with 0 and 7, leaving every other type's bits unchanged; invalid input is
     * ignored silently.
     */
    private static void setMastery(SymbioteProfile profile, int type, int level) {
        if (profile == null || type < 1 || type > 8) return;
        int shift = (type - 1) * 3;
        profile.natureMasteryPacked = (profile.natureMasteryPacked & ~(7 << shift)) | (Mth.m_14045_(level, 0, 7) << shift);
    }

    /**
     * Maps type codes 1..8 to upper-case names; every other code gives "NONE". stageLine
     * lowercases these for player messages.
     */
    public static String typeName(int type) { return switch (type) { case 1 -> "THERMAL"; case 2 -> "FROST"; case 3 -> "AQUATIC"; case 4 -> "ARID"; case 5 -> "END"; case 6 -> "CAVE"; case 7 -> "SCULK"; case 8 -> "DARKNESS"; default -> "NONE"; }; }
    public static String hybridName(int h) { return switch (h) { case 1 -> "GLACIAL"; case 2 -> "VOLCANIC"; case 3 -> "VOIDSTONE"; case 4 -> "SWAMP"; case 5 -> "PERMAFROST"; default -> "NONE"; }; }

    /**
     * Scales a base tick count per progress step by multiplying factors together. Mastery removes
     * 0.12 per level, floored at 0.48, which is reached at mastery 5. Example: mastery 3 gives
     * 0.64, a favored type brings it to 0.512, and rapid adaptation to 0.39936; with a base of 9
     * that is 3.59, rounded to 4. The result is never below 2, and a null profile or a type of 0
     * or less returns the base unchanged.
     */
    public static int adaptationStepTicks(ServerPlayer player, SymbioteProfile profile, int type, int vanillaTicks) {
        if (profile == null || type <= 0) return vanillaTicks;
        double multiplier = 1.0;
        int learned = mastery(profile, type);
        multiplier *= Math.max(0.48, 1.0 - learned * 0.12);
        if (isFavored(profile, type)) multiplier *= 0.80;
        if (SymbioteSkillTree.has(profile, "nature_rapid_adaptation")) multiplier *= 0.78;
        if (SymbioteSkillTree.has(profile, "nature_perfect_adaptation")) multiplier *= 0.75;
        return Math.max(2, (int) Math.round(vanillaTicks * multiplier));
    }

    /**
     * Each listed variant id favors exactly two type codes; a null profile, a null variant id or
     * an unlisted id matches no case and gives false.
     */
    private static boolean isFavored(SymbioteProfile profile, int type) {
        String id = profile != null && profile.variantId != null ? profile.variantId : "";
        return switch (id) {
            case "vaelthorn" -> type == 5 || type == 1;
            case "praetyr" -> type == 6 || type == 4;
            case "virelle" -> type == 2 || type == 3;
            case "viridian" -> type == 3 || type == 6;
            default -> false;
        };
    }

    /**
     * Called when an adaptation finishes. It raises mastery by one, moves the type to the front of
     * the memory slots and resets the full-adaptation counter. The mutation bit for the type is
     * set at most once: when the new mastery reaches 5, or earlier on a 14% roll. The method then
     * plays the pulse, persists the profile and syncs it, in that order.
     */
    public static void onAdaptationCompleted(ServerPlayer player, SymbioteProfile profile, int type) {
        if (player == null || profile == null || type <= 0 || type > 8) return;
        // Math.min keeps mastery at 7, so later completions at the cap still rewrite 7 rather than
        // spilling into the next type's bits.
        int next = Math.min(7, mastery(profile, type) + 1);
        setMastery(profile, type, next);
        remember(profile, type);
        profile.natureFullAdaptationTicks = 0;
        // Mutation bits are indexed by the type code itself, so bits 1..8 are used and bit 0 is
        // never set here.
        int bit = 1 << type;
        if ((profile.natureMutationMask & bit) == 0 && (next >= 5 || player.m_217043_().m_188501_() < 0.14f)) {
            profile.natureMutationMask |= bit;
            ModNetwork.sendGuiMessageRaw(player, symbioteName(profile) + ": That change stayed with me. I will remember it in my flesh.");
        }
        evolutionPulse(player, type);
        SymbioteTracker.get(player.m_284548_()).persist(player);
        ApexNetwork.syncVaelBiology(player);
    }

    /**
     * Keeps the three memory slots in most-recent-first order with no duplicates. With A=2, B=5,
     * C=1, remembering 1 gives A=1, B=2, C=5. Remembering a new 4 then gives A=4, B=1, C=2, and 5
     * drops out. A type already in A leaves the slots unchanged.
     */
    private static void remember(SymbioteProfile p, int type) {
        if (p.natureMemorySlotA == type) return;
        if (p.natureMemorySlotB == type) {
            p.natureMemorySlotB = p.natureMemorySlotA; p.natureMemorySlotA = type; return;
        }
        if (p.natureMemorySlotC == type) {
            p.natureMemorySlotC = p.natureMemorySlotB; p.natureMemorySlotB = p.natureMemorySlotA; p.natureMemorySlotA = type; return;
        }
        p.natureMemorySlotC = p.natureMemorySlotB; p.natureMemorySlotB = p.natureMemorySlotA; p.natureMemorySlotA = type;
    }

    /**
     * Sends one message and pulse for every threshold crossed by this change, so a jump from 20 to
     * 80 fires 25, 50 and 75 in order. Decreases and unchanged values do nothing.
     */
    public static void onProgressChanged(ServerPlayer player, SymbioteProfile profile, int oldValue, int newValue) {
        if (player == null || profile == null || newValue <= oldValue) return;
        for (int stage : new int[]{25, 50, 75}) {
            if (oldValue < stage && newValue >= stage) {
                String line = stageLine(profile, profile.vaelBioMemoryType, stage);
                if (!line.isBlank()) ModNetwork.sendGuiMessageRaw(player, symbioteName(profile) + ": " + line);
                stagePulse(player, profile.vaelBioMemoryType, stage);
            }
        }
    }

    /**
     * Picks the variant's line for the stage, with any stage other than 25 or 50 taking the third
     * phrase. Variants without their own lines, including a null id, get the generic percentage
     * line.
     */
    private static String stageLine(SymbioteProfile p, int type, int stage) {
        String id = p.variantId == null ? "" : p.variantId;
        String env = typeName(type).toLowerCase(Locale.ROOT);
        if ("vaelthorn".equals(id)) return stage == 25 ? env + " pattern recognized. Continue." : stage == 50 ? env + " response half understood. It is losing its advantage." : env + " correction nearly complete.";
        if ("praetyr".equals(id)) return stage == 25 ? "The " + env + " ground is speaking through the roots." : stage == 50 ? "I know how this " + env + " place survives." : "The " + env + " change is almost ours. Let it grow through me.";
        if ("viridian".equals(id)) return stage == 25 ? "Oh... I can feel the " + env + " environment changing us." : stage == 50 ? "I understand the " + env + " response now." : "Almost there. This " + env + " form is becoming natural.";
        if ("virelle".equals(id)) return stage == 25 ? "I am reading the " + env + " environment." : stage == 50 ? "The " + env + " response is stable." : "The " + env + " adaptation is nearly complete.";
        return typeName(type) + " adaptation " + stage + "% complete.";
    }

    /**
     * Falls back to "Symbiote" when the profile is null or SymbioteVariant.byId returns null.
     */
    private static String symbioteName(SymbioteProfile p) { SymbioteVariant v = p == null ? null : SymbioteVariant.byId(p.variantId); return v == null ? "Symbiote" : v.displayName(); }

    /**
     * Plays 42 particles of the type's kind and a sound whose pitch rises by 0.05 per type code,
     * for example 0.72 + 8 * 0.05 = 1.12 for type 8. It looks the profile up again, so the mantle
     * is deployed and kept up with 55 only when one is tracked and it is not fully hiding.
     */
    private static void evolutionPulse(ServerPlayer player, int type) {
        ServerLevel level = player.m_284548_();
        ParticleOptions particle = particleFor(type);
        level.m_8767_(particle, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 42, 0.7, 0.9, 0.7, 0.08);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.1f, 0.72f + type * 0.05f);
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile != null && !profile.fullHiding) {
            TendrilMantle.deploy(player, level, profile, 55);
            TendrilMantle.ensureUp(player, level, profile, 55);
        }
    }

    /**
     * Particle count is a quarter of the stage with a floor of 5: stage 25 gives 6, 50 gives 12
     * and 75 gives 18.
     */
    private static void stagePulse(ServerPlayer player, int type, int stage) {
        player.m_284548_().m_8767_(particleFor(type), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), Math.max(5, stage / 4), 0.35, 0.55, 0.35, 0.025);
    }

    /**
     * Types 7 and 8, like 0 and any unknown code, all share the default particle.
     */
    private static ParticleOptions particleFor(int type) { return switch (type) { case 1 -> ParticleTypes.f_123744_; case 2 -> ParticleTypes.f_175821_; case 3 -> ParticleTypes.f_123795_; case 4 -> ParticleTypes.f_123796_; case 5 -> ParticleTypes.f_123760_; case 6 -> ParticleTypes.f_123783_; default -> ParticleTypes.f_123757_; }; }

    /**
     * Runs only in the END phase and only for server players with a bonded nature profile. The
     * hidden or disabled branch clears the root counter, full-adaptation ticks and effects on
     * every tick until the state changes.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || !VaelthornAdaptiveCore.isNature(player, profile)) return;
        if (profile.fullHiding || VaelthornAdaptiveCore.isAdaptationDisabled(player)) { player.getPersistentData().m_128473_(ROOT_TICKS); profile.natureFullAdaptationTicks = 0; VaelthornAdaptiveCore.clearNatureAdaptationEffects(player); return; }
        long now = player.m_284548_().m_46467_();
        // Root Defense runs every tick; it does not use the one-second cadence below.
        tickRootedDefense(player, profile);
        // Offsetting game time by the entity id spreads players across the 20-tick window, so each
        // player runs the steps below once per second on their own tick. With id 7 they run when
        // the time is 13 modulo 20.
        if (Math.floorMod(now + player.m_19879_(), 20L) != 0L) return;
        tickHybrid(player, profile);
        tickEnvironmentPersonality(player, profile);
        tickNatureSense(player, profile, now);
        tickDominion(player, profile, now);
        tickPermanentMutationParticles(player, profile, now);
        // While progress is 100 and the current environment matches the stored type, the counter
        // grows by 20 per second. The cap of Integer.MAX_VALUE - 20 keeps the next addition from
        // overflowing; any mismatch resets it to 0.
        if (profile.vaelBioProgress >= 100 && VaelthornAdaptiveCore.currentEnvironmentType(player) == profile.vaelBioMemoryType)
            profile.natureFullAdaptationTicks = Math.min(Integer.MAX_VALUE - 20, profile.natureFullAdaptationTicks + 20);
        else profile.natureFullAdaptationTicks = 0;
    }

    /**
     * The counter goes up by one each tick while "still" holds and drops straight to 0 on the
     * first tick it fails; "still" combines the m_6047_ and m_20096_ checks with a motion
     * threshold of 0.0015. From 60 ticks, with at least 50% progress, a 12-tick effect is
     * reapplied every tick so it never runs out. From 100 ticks, with the regeneration skill, a
     * 22-tick effect is added too.
     */
    private static void tickRootedDefense(ServerPlayer player, SymbioteProfile profile) {
        boolean still = player.m_6047_() && player.m_20184_().m_165925_() < 0.0015D && player.m_20096_();
        int ticks = still ? Math.min(200, player.getPersistentData().m_128451_(ROOT_TICKS) + 1) : 0;
        player.getPersistentData().m_128405_(ROOT_TICKS, ticks);
        if (ticks >= 60 && profile.vaelBioProgress >= 50) {
            VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19606_, 12, 0, false, false, true));
            if (ticks >= 100 && SymbioteSkillTree.has(profile, "nature_adaptive_regeneration"))
                VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19605_, 22, 0, false, false, true));
        }
    }

    /**
     * Requires at least 75% progress and the same 60-tick root counter that rooted defense uses;
     * onMobTarget relies on it to cancel targeting.
     */
    public static boolean isBiomeCamouflaged(ServerPlayer player, SymbioteProfile profile) {
        // Pure timer lookup; applies no effects.
        if (player == null || profile == null || profile.vaelBioProgress < 75 || VaelthornAdaptiveCore.isAdaptationDisabled(player)) return false;
        return player.getPersistentData().m_128451_(ROOT_TICKS) >= 60;
    }

    /**
     * Without the dual-adaptation skill, stored hybrid progress decays by 4 per second and the
     * type clears at 0. With the skill, a detected hybrid at 50% or more progress gains 1 per
     * second, taking 100 seconds the first time, or 4 per second (25 seconds) once that hybrid is
     * unlocked. A newly detected type restarts from 0. When nothing is detected, progress falls by
     * 5 per second.
     */
    private static void tickHybrid(ServerPlayer player, SymbioteProfile profile) {
        if (!SymbioteSkillTree.has(profile, "nature_dual_adaptation")) {
            if (profile.natureHybridProgress > 0) profile.natureHybridProgress = Math.max(0, profile.natureHybridProgress - 4);
            if (profile.natureHybridProgress == 0) profile.natureHybridType = HYBRID_NONE;
            return;
        }
        int detected = detectHybrid(player);
        int oldType = profile.natureHybridType;
        int oldProgress = profile.natureHybridProgress;
        if (detected != HYBRID_NONE && profile.vaelBioProgress >= 50) {
            if (profile.natureHybridType != detected) {
                profile.natureHybridType = detected;
                profile.natureHybridProgress = 0;
                ModNetwork.sendGuiMessageRaw(player, symbioteName(profile) + ": Two environments overlap. I can combine them: " + hybridName(detected) + ".");
            }
            boolean learned = (profile.natureHybridUnlockedMask & (1 << detected)) != 0;
            profile.natureHybridProgress = Math.min(100, profile.natureHybridProgress + (learned ? 4 : 1));
            // Unlocking happens only on the second that progress crosses 100, so the bit,
            // particles and message fire once per climb.
            if (oldProgress < 100 && profile.natureHybridProgress >= 100) {
                profile.natureHybridUnlockedMask |= 1 << detected;
                player.m_284548_().m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.65, 0.75, 0.65, 0.04);
                ModNetwork.sendGuiMessageRaw(player, symbioteName(profile) + ": Hybrid adaptation mastered: " + hybridName(detected) + ".");
            }
        } else if (profile.natureHybridProgress > 0) {
            profile.natureHybridProgress = Math.max(0, profile.natureHybridProgress - 5);
            if (profile.natureHybridProgress == 0) profile.natureHybridType = HYBRID_NONE;
        }
        // Persisting and syncing only when the type or progress changed avoids a save and a
        // network sync every second while the state is steady.
        if (oldType != profile.natureHybridType || oldProgress != profile.natureHybridProgress) {
            SymbioteTracker.get(player.m_284548_()).persist(player); ApexNetwork.syncVaelBiology(player);
        }
    }

    /**
     * Returns the first hybrid whose conditions hold, so the order of checks decides overlaps:
     * water in a frozen swamp biome is GLACIAL, not SWAMP. The cave test needs a y at or below the
     * lower of 48 and m_5736_() - 8, plus a failed m_45527_ check on the block above. Frost is a
     * temperature of 0.30 or less, or any of the frost keywords in the lowercased biome path,
     * which is empty when the biome has no key.
     */
    private static int detectHybrid(ServerPlayer player) {
        ServerLevel level = player.m_284548_(); BlockPos pos = player.m_20183_();
        boolean water = player.m_20069_();
        boolean cave = pos.m_123342_() <= Math.min(48, level.m_5736_() - 8) && !level.m_45527_(pos.m_7494_());
        float temp = level.m_204166_(pos).m_203334_().m_47554_();
        String biome = level.m_204166_(pos).m_203543_().map(k -> k.m_135782_().m_135815_().toLowerCase(Locale.ROOT)).orElse("");
        boolean frost = temp <= 0.30F || biome.contains("snow") || biome.contains("frozen") || biome.contains("ice") || biome.contains("frost") || biome.contains("glacier");
        boolean lush = biome.contains("swamp") || biome.contains("mangrove") || biome.contains("jungle") || biome.contains("forest") || biome.contains("lush");
        if (water && frost) return HYBRID_GLACIAL;
        if (level.m_46472_().equals(Level.f_46429_) && cave) return HYBRID_VOLCANIC;
        if (level.m_46472_().equals(Level.f_46430_) && cave) return HYBRID_VOIDSTONE;
        if (water && lush) return HYBRID_SWAMP;
        if (frost && cave) return HYBRID_PERMAFROST;
        return HYBRID_NONE;
    }

    /**
     * Biology bonuses apply only while the stored type is the current environment or a Memory
     * Recall is active, and only from 50% progress. Effects last 30 ticks and are refreshed each
     * second, so they overlap by 10 ticks and stay on. Types 7 and 8 get no effect at 100%.
     */
    private static void tickEnvironmentPersonality(ServerPlayer player, SymbioteProfile profile) {
        int type = profile.vaelBioMemoryType; int progress = profile.vaelBioProgress;
        // The learned biology applies in its own environment or while Memory Recall is active.
        boolean wearingMemory = type != 0 && (VaelthornAdaptiveCore.currentEnvironmentType(player) == type || isMemoryRecallActive(player));
        if (!wearingMemory || progress < 50) return;
        int amp = progress >= 100 ? 0 : -1;
        if (progress >= 100) switch (type) {
            case 1 -> VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19600_, 30, 0, false, false, true));
            case 2 -> VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19606_, 30, 0, false, false, true));
            case 3 -> VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19593_, 30, 0, false, false, true));
            case 4 -> VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19596_, 30, 0, false, false, true));
            case 5 -> VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19603_, 30, 0, false, false, true));
            case 6 -> VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19606_, 30, 0, false, false, true));
        }
        // This method runs only on ticks where (time + id) modulo 20 is 0, so this modulo-100 test
        // passes on every fifth call, healing at most once every five seconds and only below max
        // health.
        if (SymbioteSkillTree.has(profile, "nature_adaptive_regeneration") && progress >= 100 && Math.floorMod(player.m_284548_().m_46467_() + player.m_19879_(), 100L) == 0L && player.m_21223_() < player.m_21233_())
            player.m_5634_(profile.livingArmorActive ? 1.5F : 1.0F);
        if (ClimbingState.isRequested(player) && progress >= 75) {
            if (type == 6 || type == 2) VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19596_, 25, 0, false, false, true));
            else if (type == 3 && player.m_20069_()) VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19593_, 25, 0, false, false, true));
            else if (type == 5) VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19603_, 25, 0, false, false, true));
        }
        // Hybrid progress drops below 100 in the first second the hybrid is no longer detected, so
        // these bonuses hold only while it is still detected and the gates above are met.
        if (profile.natureHybridProgress >= 100) switch (profile.natureHybridType) {
            case HYBRID_GLACIAL -> { player.m_146917_(0); VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19593_, 30, 0, false, false, true)); }
            case HYBRID_VOLCANIC -> { VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19607_, 30, 0, false, false, true)); VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19598_, 30, 0, false, false, true)); }
            case HYBRID_VOIDSTONE -> { VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19611_, 260, 0, false, false, true)); player.f_19789_ = 0.0F; }
            case HYBRID_SWAMP -> { VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19608_, 30, 0, false, false, true)); VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19605_, 30, 0, false, false, true)); }
            case HYBRID_PERMAFROST -> VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19606_, 30, 1, false, false, true));
        }
    }

    /**
     * Scans the 7 x 5 x 7 box of 245 blocks around the player; the labeled break leaves all three
     * loops at the first match, so only one warning is sent. The drop check runs only when no
     * block matched and m_20096_ is false, and requires all six blocks below to pass m_60795_. The
     * 200-tick silence starts only after a warning; otherwise the check repeats the next second.
     */
    private static void tickNatureSense(ServerPlayer player, SymbioteProfile profile, long now) {
        if (now < player.getPersistentData().m_128454_(SENSE_UNTIL)) return;
        ServerLevel level = player.m_284548_(); BlockPos center = player.m_20183_(); String warning = null;
        search:
        for (int dx = -3; dx <= 3; dx++) for (int dy = -2; dy <= 2; dy++) for (int dz = -3; dz <= 3; dz++) {
            BlockState state = level.m_8055_(center.m_7918_(dx, dy, dz));
            if (state.m_60713_(Blocks.f_49991_)) { warning = "lava nearby — Thermal response recommended"; break search; }
            if (state.m_60713_(Blocks.f_152499_)) { warning = "powder snow nearby — Frost response recommended"; break search; }
        }
        if (warning == null && !player.m_20096_()) { boolean drop = true; for (int y = 1; y <= 6; y++) if (!level.m_8055_(center.m_6625_(y)).m_60795_()) { drop = false; break; } if (drop) warning = "open drop below — tendrils are ready to catch us"; }
        if (warning != null) { ModNetwork.sendGuiMessageRaw(player, symbioteName(profile) + " • Nature Sense: " + warning + "."); player.getPersistentData().m_128356_(SENSE_UNTIL, now + 200L); }
    }

    /**
     * Running on once-per-second calls, the modulo-60 test passes every third call. The stored
     * type is shown when its mutation bit is set; otherwise the lowest mutated type from 1 to 8 is
     * used. A mask with bits 3 and 6 and stored type 5 shows type 3.
     */
    private static void tickPermanentMutationParticles(ServerPlayer player, SymbioteProfile profile, long now) {
        if (profile.natureMutationMask == 0 || Math.floorMod(now + player.m_19879_(), 60L) != 0L) return;
        int type = profile.vaelBioMemoryType;
        if (type <= 0 || (profile.natureMutationMask & (1 << type)) == 0) for (int i = 1; i <= 8; i++) if ((profile.natureMutationMask & (1 << i)) != 0) { type = i; break; }
        if (type > 0) player.m_284548_().m_8767_(particleFor(type), player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 2, 0.18, 0.35, 0.18, 0.002);
    }


    /** Clears rooted defense, Natural Dominion and Memory Recall state. */
    public static void pauseAdaptationEffects(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_(ROOT_TICKS);
        player.getPersistentData().m_128473_(DOMINION_UNTIL);
        clearMemoryRecall(player);
    }

    /**
     * Recalls a stored learned biology in the Overworld when no real environment is detected.
     * The recall lasts for a limited time.
     */
    public static void activateMemoryRecall(ServerPlayer player) {
        if (player == null) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !VaelthornAdaptiveCore.isNature(player, profile) || VaelthornAdaptiveCore.isAdaptationDisabled(player)) return;
        if (!player.m_284548_().m_46472_().equals(Level.f_46428_)) {
            ModNetwork.sendGuiMessageRaw(player, "Adaptation Memory can only be recalled in the Overworld.");
            return;
        }
        if (!SymbioteSkillTree.has(profile, "nature_environmental_memory")) {
            ModNetwork.sendGuiMessageRaw(player, "Recall Memory requires Environmental Memory in the Nature Codex branch.");
            return;
        }
        if (VaelthornAdaptiveCore.currentEnvironmentType(player) != 0) {
            ModNetwork.sendGuiMessageRaw(player, "A real environmental signal is already overriding recalled biology.");
            return;
        }
        if (profile.natureMemorySlotA == 0) {
            ModNetwork.sendGuiMessageRaw(player, "No completed adaptation has been stored yet.");
            return;
        }
        int current = profile.vaelBioMemoryType, type = profile.natureMemorySlotA;
        if (current == profile.natureMemorySlotA && profile.natureMemorySlotB != 0) type = profile.natureMemorySlotB;
        else if (current == profile.natureMemorySlotB && profile.natureMemorySlotC != 0) type = profile.natureMemorySlotC;
        else if (current == profile.natureMemorySlotC) type = profile.natureMemorySlotA;
        player.getPersistentData().m_128379_(RECALL_ACTIVE, true);
        player.getPersistentData().m_128405_(RECALL_TYPE, type);
        player.getPersistentData().m_128356_(RECALL_UNTIL, player.m_284548_().m_46467_() + 3600L);
        boolean switchingType = profile.vaelBioMemoryType != type;
        profile.vaelBioMemoryType = type;
        profile.vaelBioCandidateType = 0;
        profile.vaelBioExitTicks = 0;
        profile.vaelBioStepTicks = 0;
        int recalledStart = Math.min(65, 20 + mastery(profile, type) * 9);
        profile.vaelBioProgress = switchingType ? recalledStart : Math.max(profile.vaelBioProgress, recalledStart);
        SymbioteTracker.get(player.m_284548_()).persist(player);
        ApexNetwork.syncVaelBiology(player);
        ModNetwork.sendGuiMessageRaw(player, symbioteName(profile) + ": Recalling " + typeName(type) + " memory." );
    }

    /**
     * Advances recalled progress while the recall is active; clears it when the timer ends,
     * the player leaves the Overworld or a real environment is detected.
     */
    public static boolean tickMemoryRecall(ServerPlayer player, SymbioteProfile profile, int detectedEnvironment) {
        if (player == null || profile == null || VaelthornAdaptiveCore.isAdaptationDisabled(player) || !player.getPersistentData().m_128471_(RECALL_ACTIVE)) return false;
        long now = player.m_284548_().m_46467_();
        boolean expired = now >= player.getPersistentData().m_128454_(RECALL_UNTIL);
        if (!player.m_284548_().m_46472_().equals(Level.f_46428_) || detectedEnvironment != 0 || expired) {
            clearMemoryRecall(player);
            if (expired) {
                profile.vaelBioExitTicks = 6000;
                profile.vaelBioStepTicks = 0;
            }
            return false;
        }
        int type = Mth.m_14045_(player.getPersistentData().m_128451_(RECALL_TYPE), 0, 8);
        if (type == 0) { clearMemoryRecall(player); return false; }
        profile.vaelBioMemoryType = type;
        profile.vaelBioCandidateType = 0;
        profile.vaelBioExposureTicks = 0;
        profile.vaelBioExitTicks = 0;
        profile.vaelBioStepTicks += 20;
        int step = adaptationStepTicks(player, profile, type, 9);
        while (profile.vaelBioStepTicks >= step && profile.vaelBioProgress < 100) { profile.vaelBioStepTicks -= step; profile.vaelBioProgress++; }
        return true;
    }

    /**
     * Reads only the flag; the expiry time is enforced by tickMemoryRecall, which clears the flag.
     */
    public static boolean isMemoryRecallActive(ServerPlayer player) { return player != null && player.getPersistentData().m_128471_(RECALL_ACTIVE); }
    public static void cancelMemoryRecall(ServerPlayer player) { clearMemoryRecall(player); }
    private static void clearMemoryRecall(ServerPlayer player) { if (player != null) { player.getPersistentData().m_128473_(RECALL_ACTIVE); player.getPersistentData().m_128473_(RECALL_TYPE); player.getPersistentData().m_128473_(RECALL_UNTIL); } }

    /**
     * Requires the perfect-adaptation skill, 100% progress and a stored type, then the cooldown.
     * Remaining cooldown is rounded up to whole seconds: 21 ticks shows 2s and 1 tick shows 1s.
     * Both deadlines are set from the same tick, and type 5 also blinks the player up to 10 blocks
     * forward.
     */
    public static void activateNaturalDominion(ServerPlayer player) {
        if (player == null) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !VaelthornAdaptiveCore.isNature(player, profile) || VaelthornAdaptiveCore.isAdaptationDisabled(player)) return;
        if (!SymbioteSkillTree.has(profile, "nature_perfect_adaptation")) { ModNetwork.sendGuiMessageRaw(player, "Natural Dominion requires Perfect Adaptation in the Nature Codex branch."); return; }
        if (profile.vaelBioProgress < 100 || profile.vaelBioMemoryType == 0) { ModNetwork.sendGuiMessageRaw(player, "Reach 100% environmental adaptation before invoking Natural Dominion."); return; }
        long now = player.m_284548_().m_46467_(); long cd = player.getPersistentData().m_128454_(DOMINION_CD);
        if (now < cd) { ModNetwork.sendGuiMessageRaw(player, "Natural Dominion is recovering for " + Math.max(1L, (cd - now + 19L) / 20L) + "s."); return; }
        player.getPersistentData().m_128356_(DOMINION_UNTIL, now + DOMINION_DURATION); player.getPersistentData().m_128356_(DOMINION_CD, now + DOMINION_COOLDOWN);
        ModNetwork.sendGuiMessageRaw(player, symbioteName(profile) + ": This environment belongs to us now.");
        evolutionPulse(player, profile.vaelBioMemoryType);
        if (profile.vaelBioMemoryType == 5) blinkForward(player, 10.0D);
    }

    /**
     * Called once per second while the dominion deadline lies ahead. Self effects last 35 ticks so
     * they bridge to the next call. Mobs within 8 blocks that pass the m_6084_ check and fail
     * m_7307_ against the player are affected by type; type 4 has no mob effect.
     */
    private static void tickDominion(ServerPlayer player, SymbioteProfile profile, long now) {
        if (now >= player.getPersistentData().m_128454_(DOMINION_UNTIL)) return;
        int type = profile.vaelBioMemoryType;
        player.m_284548_().m_8767_(particleFor(type), player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 6, 0.7, 0.6, 0.7, 0.03);
        switch (type) {
            case 1 -> { VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19607_, 35, 0, false, false, true)); VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19600_, 35, 1, false, false, true)); }
            case 2 -> { VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19606_, 35, 1, false, false, true)); player.m_146917_(0); }
            case 3 -> { VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19593_, 35, 1, false, false, true)); VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19608_, 35, 0, false, false, true)); }
            case 4 -> { VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19596_, 35, 1, false, false, true)); VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19598_, 35, 1, false, false, true)); }
            case 5 -> { VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19603_, 35, 1, false, false, true)); player.f_19789_ = 0.0F; }
            case 6 -> { VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19606_, 35, 1, false, false, true)); VaelthornAdaptiveCore.applyNatureEffect(player, new MobEffectInstance(MobEffects.f_19611_, 260, 0, false, false, true)); }
        }
        // onPlayerTick calls this only when (time + id) modulo 20 is 0, so this modulo-10 test
        // also passes and mobs are affected on every call.
        if (Math.floorMod(now + player.m_19879_(), 10L) == 0L) for (Mob mob : player.m_284548_().m_6443_(Mob.class, player.m_20191_().m_82400_(8.0D), m -> m.m_6084_() && !m.m_7307_(player))) {
            if (type == 1) mob.m_20254_(3);
            else if (type == 2) { mob.m_146917_(Math.max(mob.m_146888_(), 180)); mob.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1)); }
            else if (type == 3 && mob.m_20069_()) mob.m_5997_(mob.m_20185_() - player.m_20185_(), 0.08D, mob.m_20189_() - player.m_20189_());
            else if (type == 6) mob.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30, 1));
            else if (type == 5) mob.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0));
        }
    }

    /**
     * All four preconditions share one failure message. Type 3 gives a self effect and a dash of
     * 1.1 along the look direction with 0.18 upward; type 2 freezes the layer below; type 6 raises
     * a wall; every other type, including 4, 7 and 8, builds a bridge whose block depends on
     * whether the type is 1, 5 or anything else. Placed blocks last 240 ticks.
     */
    public static void activateNatureShaping(ServerPlayer player) {
        if (player == null) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !VaelthornAdaptiveCore.isNature(player, profile) || profile.vaelBioProgress < 75 || profile.vaelBioMemoryType == 0) { ModNetwork.sendGuiMessageRaw(player, "Nature Shaping requires at least 75% adaptation."); return; }
        int type = profile.vaelBioMemoryType; ServerLevel level = player.m_284548_();
        if (type == 3) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 240, 1, false, true, true));
            Vec3 push = player.m_20154_().m_82541_().m_82490_(1.1D); player.m_5997_(push.f_82479_, 0.18D, push.f_82481_); player.f_19864_ = true;
            level.m_8767_(ParticleTypes.f_123795_, player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 45, 1.2, 0.8, 1.2, 0.08);
        } else if (type == 2) {
            shapeFrost(level, player);
        } else if (type == 6) {
            shapeWall(level, player, Blocks.f_152550_.m_49966_(), 240L);
        } else {
            BlockState block = type == 1 ? Blocks.f_50137_.m_49966_() : type == 5 ? Blocks.f_50259_.m_49966_() : Blocks.f_50062_.m_49966_();
            shapeBridge(level, player, block, 240L);
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.9f, 0.8f + type * 0.05f);
    }

    /**
     * Covers the 7 x 7 layer one block below the player's feet, replacing only blocks that match
     * Blocks.f_49990_.
     */
    private static void shapeFrost(ServerLevel level, ServerPlayer player) { BlockPos c = player.m_20183_(); for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) { BlockPos p = c.m_7918_(dx, -1, dz); BlockState s = level.m_8055_(p); if (s.m_60713_(Blocks.f_49990_)) placeTemporary(level, p, Blocks.f_50449_.m_49966_(), 240L); } }
    /**
     * Fills up to 24 positions, 8 forward by 3 wide, one level below the player. Only positions
     * that pass m_60795_ or hold one of the two listed blocks are replaced, so solid ground stays.
     */
    private static void shapeBridge(ServerLevel level, ServerPlayer player, BlockState state, long life) { Direction dir = player.m_6350_(); Direction side = dir.m_122427_(); BlockPos base = player.m_20183_().m_7495_(); for (int i = 1; i <= 8; i++) for (int w = -1; w <= 1; w++) { BlockPos p = base.m_5484_(dir, i).m_5484_(side, w); BlockState old = level.m_8055_(p); if (old.m_60795_() || old.m_60713_(Blocks.f_49991_) || old.m_60713_(Blocks.f_49990_)) placeTemporary(level, p, state, life); } }
    /**
     * Centered 3 blocks ahead, 5 wide by 3 high, for up to 15 positions; only positions passing
     * m_60795_ are filled.
     */
    private static void shapeWall(ServerLevel level, ServerPlayer player, BlockState state, long life) { Direction dir = player.m_6350_(); Direction side = dir.m_122427_(); BlockPos center = player.m_20183_().m_5484_(dir, 3); for (int w = -2; w <= 2; w++) for (int h = 0; h <= 2; h++) { BlockPos p = center.m_5484_(side, w).m_6630_(h); if (level.m_8055_(p).m_60795_()) placeTemporary(level, p, state, life); } }
    /**
     * Positions already tracked are skipped, so overlapping casts keep the first recorded original
     * instead of recording a placed block as the state to restore. The expiry is the level's
     * current game time plus life.
     */
    private static void placeTemporary(ServerLevel level, BlockPos pos, BlockState placed, long life) { TempKey key = new TempKey(level.m_46472_().m_135782_().toString(), pos.m_121878_()); if (TEMP_BLOCKS.containsKey(key)) return; BlockState old = level.m_8055_(pos); TEMP_BLOCKS.put(key, new TempBlock(old, placed, level.m_46467_() + life)); level.m_7731_(pos, placed, 3); }

    /**
     * Each level's END tick handles only entries from its own dimension. A block is put back only
     * if it still equals the placed state; a changed block is left alone but its entry is still
     * dropped. Removing through the iterator lets entries go while the map is being walked.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || TEMP_BLOCKS.isEmpty()) return;
        String dim = level.m_46472_().m_135782_().toString(); long now = level.m_46467_(); Iterator<Map.Entry<TempKey, TempBlock>> it = TEMP_BLOCKS.entrySet().iterator();
        while (it.hasNext()) { var e = it.next(); if (e.getKey().dimension.equals(dim) && e.getValue().expires <= now) { BlockPos pos = BlockPos.m_122022_(e.getKey().pos); if (level.m_8055_(pos).equals(e.getValue().placed)) level.m_7731_(pos, e.getValue().original, 3); it.remove(); } }
    }

    /**
     * The map lives only in memory, so every tracked block still matching its placed state is
     * restored at shutdown regardless of expiry, and the map is then emptied.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        if (TEMP_BLOCKS.isEmpty()) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            String dim = level.m_46472_().m_135782_().toString();
            for (var e : TEMP_BLOCKS.entrySet()) { if (!e.getKey().dimension.equals(dim)) continue; BlockPos pos = BlockPos.m_122022_(e.getKey().pos); if (level.m_8055_(pos).equals(e.getValue().placed)) level.m_7731_(pos, e.getValue().original, 3); }
        }
        TEMP_BLOCKS.clear();
    }

    /**
     * Tries distances from maxDistance down to 2 in half-block steps, 17 candidates for 10, and
     * teleports to the farthest spot whose feet and head blocks both pass m_60795_, also zeroing
     * f_19789_. If none passes, the player stays put.
     */
    private static void blinkForward(ServerPlayer player, double maxDistance) {
        Vec3 look = player.m_20154_().m_82541_(); Vec3 start = player.m_20182_();
        for (double d = maxDistance; d >= 2.0D; d -= 0.5D) { Vec3 target = start.m_82549_(look.m_82490_(d)); BlockPos feet = BlockPos.m_274446_(target); if (player.m_284548_().m_8055_(feet).m_60795_() && player.m_284548_().m_8055_(feet.m_7494_()).m_60795_()) { player.m_6021_(target.f_82479_, target.f_82480_, target.f_82481_); player.f_19789_ = 0.0F; return; } }
    }

    /**
     * HIGH priority lets the amount changes here happen before normal-priority listeners see the
     * damage. The type comes from substrings of the damage source's m_19385_ string, and the first
     * matching group wins.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return; SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || !VaelthornAdaptiveCore.isNature(player, profile) || VaelthornAdaptiveCore.isAdaptationDisabled(player)) return;
        String msg = event.getSource().m_19385_().toLowerCase(Locale.ROOT); int type = 0;
        if (msg.contains("fire") || msg.contains("lava") || msg.contains("hot")) type = 1; else if (msg.contains("freeze")) type = 2; else if (msg.contains("drown")) type = 3; else if (msg.contains("fall") || msg.contains("void") || msg.contains("out_of_world")) type = 5; else if (msg.contains("suffocat") || msg.contains("in_wall")) type = 6;
        if (profile.vaelBioProgress >= 75 && profile.vaelBioMemoryType == 2 && type == 1) event.setAmount(event.getAmount() * 1.12F);
        if (profile.vaelBioProgress >= 75 && profile.vaelBioMemoryType == 1 && type == 2) event.setAmount(event.getAmount() * 1.12F);
        // The boost is 16 when the hit would be lethal (amount at least current health) and 6
        // otherwise. It runs before the type comparison, so a lethal hit of a new type first
        // switches the stored type to it and then takes the 0.55 reduction too.
        if (type != 0 && SymbioteSkillTree.has(profile, "nature_emergency_evolution")) { boostAdaptation(player, profile, type, event.getAmount() >= player.m_21223_() ? 16 : 6); if (event.getAmount() >= player.m_21223_() && profile.vaelBioMemoryType == type) event.setAmount(event.getAmount() * 0.55F); }
        // Any damage reaching this point resets the root counter, ending rooted defense and
        // camouflage.
        player.getPersistentData().m_128405_(ROOT_TICKS, 0);
    }

    /**
     * Counts only kills by a server player of another entity. The victim's registry path is
     * matched against keyword groups in order, and the first match sets the type. The small boost
     * of 3 is given only when the player's current environment is that same type.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || event.getEntity() == player) return; SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !VaelthornAdaptiveCore.isNature(player, profile) || VaelthornAdaptiveCore.isAdaptationDisabled(player)) return;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(event.getEntity().m_6095_()); String path = id == null ? "" : id.m_135815_(); int type = 0;
        if (path.contains("strider") || path.contains("blaze") || path.contains("magma")) type = 1; else if (path.contains("drowned") || path.contains("guardian") || path.contains("fish") || path.contains("squid")) type = 3; else if (path.contains("stray") || path.contains("polar_bear") || path.contains("snow")) type = 2; else if (path.contains("enderman") || path.contains("shulker") || path.contains("endermite")) type = 5; else if (path.contains("husk") || path.contains("camel")) type = 4; else if (path.contains("cave_spider") || path.contains("bat") || path.contains("silverfish")) type = 6;
        if (type != 0 && VaelthornAdaptiveCore.currentEnvironmentType(player) == type) boostAdaptation(player, profile, type, 3);
    }

    /**
     * Switching to a new type sets it as both the memory and candidate type and starts progress at
     * the amount bounded to 1..25: an amount of 16 starts at 16, one of 30 at 25. The same type
     * adds the amount through Mth.m_14045_ with bounds 0 and 100.
     */
    private static void boostAdaptation(ServerPlayer player, SymbioteProfile profile, int type, int amount) {
        if (profile.vaelBioMemoryType != type) { profile.vaelBioMemoryType = type; profile.vaelBioCandidateType = type; profile.vaelBioProgress = Math.min(25, Math.max(1, amount)); profile.vaelBioStepTicks = 0; }
        else profile.vaelBioProgress = Mth.m_14045_(profile.vaelBioProgress + amount, 0, 100);
        SymbioteTracker.get(player.m_284548_()).persist(player); ApexNetwork.syncVaelBiology(player);
    }

    /**
     * Fires on right-clicking a block, gated on m_6047_ and the main-hand item check. It works
     * only below 100% and in a detected environment, and only on a block matching that
     * environment's material. The block is removed through m_46953_ with false, adaptation gains
     * 5, and the event is cancelled so the normal interaction does not also run.
     */
    @SubscribeEvent
    public static void onConsumeEnvironment(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6047_() || !player.m_21205_().m_41619_()) return; SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !VaelthornAdaptiveCore.isNature(player, profile) || VaelthornAdaptiveCore.isAdaptationDisabled(player) || profile.vaelBioProgress >= 100) return; int type = VaelthornAdaptiveCore.currentEnvironmentType(player); if (type == 0) return; BlockState s = player.m_284548_().m_8055_(event.getPos());
        if (matchesMaterial(s, type)) { player.m_284548_().m_46953_(event.getPos(), false, player); boostAdaptation(player, profile, type, 5); player.m_284548_().m_8767_(particleFor(type), event.getPos().m_123341_() + 0.5, event.getPos().m_123342_() + 0.5, event.getPos().m_123343_() + 0.5, 12, 0.25, 0.25, 0.25, 0.03); ModNetwork.sendGuiMessageRaw(player, symbioteName(profile) + ": I can use that. Adaptation accelerated."); event.setCanceled(true); }
    }

    /**
     * Lists the consumable blocks for types 1 to 6; types 7, 8 and any other code match nothing.
     */
    private static boolean matchesMaterial(BlockState s, int type) { return switch (type) { case 1 -> s.m_60713_(Blocks.f_50134_) || s.m_60713_(Blocks.f_50137_) || s.m_60713_(Blocks.f_50730_) || s.m_60713_(Blocks.f_50450_); case 2 -> s.m_60713_(Blocks.f_50126_) || s.m_60713_(Blocks.f_50354_) || s.m_60713_(Blocks.f_50568_) || s.m_60713_(Blocks.f_50127_) || s.m_60713_(Blocks.f_152499_); case 3 -> s.m_60713_(Blocks.f_50575_) || s.m_60713_(Blocks.f_50576_) || s.m_60713_(Blocks.f_50037_) || s.m_60713_(Blocks.f_50377_); case 4 -> s.m_60713_(Blocks.f_49992_) || s.m_60713_(Blocks.f_49993_) || s.m_60713_(Blocks.f_50062_) || s.m_60713_(Blocks.f_50128_); case 5 -> s.m_60713_(Blocks.f_50259_) || s.m_60713_(Blocks.f_50490_) || s.m_60713_(Blocks.f_50491_); case 6 -> s.m_60713_(Blocks.f_50069_) || s.m_60713_(Blocks.f_152550_) || s.m_60713_(Blocks.f_152496_) || s.m_60713_(Blocks.f_152497_); default -> false; }; }

    /**
     * HIGHEST priority cancels the new target before other listeners act on it. Only mobs
     * targeting a camouflaged nature player are affected; other target changes pass through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMobTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob) || !(event.getNewTarget() instanceof ServerPlayer player)) return; SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile != null && VaelthornAdaptiveCore.isNature(player, profile) && !VaelthornAdaptiveCore.isAdaptationDisabled(player) && isBiomeCamouflaged(player, profile)) event.setCanceled(true);
    }
}
