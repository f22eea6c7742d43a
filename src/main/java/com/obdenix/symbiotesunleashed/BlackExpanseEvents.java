/*
 * Runs the server-side life of the Black Expanse dimension from Forge events: a per-world
 * awareness score, queued terrain conversion, native creature spawning and behaviour, Nexus
 * claiming and landmark building, and All Black progression. Each player's end-of-tick event in
 * the dimension drives most of it, in this order: entry bookkeeping, landmark upkeep, exposure
 * damage, buffs, creature reactions, the First Host fight, ambient effects and spawning. Player
 * and entity state lives in persistent NBT tags and in the SymbioteProfile returned by
 * SymbioteTracker. Terrain conversion is shared work: chunk loads fill a static queue, and level
 * ticks drain it under a fixed block budget. The static queue and the throne flag are reset when
 * the server stops.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalEvents;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalShape;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Black Expanse perception and first-contact systems.
 */
public final class BlackExpanseEvents {

    /**
     * Persistent-data keys. AWARENESS holds the 0–100 score, and AWARENESS_FLAGS holds bit 1/2/4
     * for the 50/75/100 messages so that each is sent once. ROLE and NATIVE are written by
     * createNative and read back by role() and isNative(). WAS_INSIDE drives the entry message.
     */
    private static final String AWARENESS = "SU_BlackExpanseAwareness";
    private static final String AWARENESS_FLAGS = "SU_BlackExpanseAwarenessFlags";
    private static final String ROLE = "SU_BlackExpanseRole";
    private static final String NATIVE = "SU_BlackExpanseNative";
    private static final String MIMIC_AWAKE = "SU_BlackExpanseMimicAwake";
    /**
     * Holds the game time at which Absolute Dominion ends. useAbsoluteDominion writes it and
     * absoluteDominionActive compares it with the current time.
     */
    private static final String ABSOLUTE_UNTIL = "SU_AllBlackAbsoluteDominionUntil";
    /**
     * Bitmask of the dominion milestones already announced (1 = 25%, 2 = 50%, 4 = 75%, 8 = 100%).
     * It keeps tickDominionMilestones from repeating a reward.
     */
    private static final String DOMINION_FLAGS = "SU_AllBlackDominionMilestones";
    private static final String LAST_HOST_LINE = "SU_BlackExpanseLastHostLine";
    private static final String WAS_INSIDE = "SU_BlackExpanseWasInside";

    /**
     * Game time before which the Abyssal black water warning stays quiet. This limits the message
     * to one per 160 ticks.
     */
    private static final String ABYSSAL_WATER_MESSAGE_UNTIL = "SU_AbyssalWaterMessageUntil";
    /**
     * Biome keys compared against biome holders in zoneFor, in isAbyssalBlackWater and in the
     * spawn checks. Any biome that matches none of them is treated as the Dead Expanse.
     */
    private static final ResourceKey<Biome> ABYSSAL_BIOME = ResourceKey.m_135785_(Registries.f_256952_,
            new ResourceLocation("symbiotesunleashed", "abyssal_depths"));
    private static final ResourceKey<Biome> LIVING_FOREST_BIOME = ResourceKey.m_135785_(Registries.f_256952_,
            new ResourceLocation("symbiotesunleashed", "living_forest"));
    private static final ResourceKey<Biome> BONE_WASTES_BIOME = ResourceKey.m_135785_(Registries.f_256952_,
            new ResourceLocation("symbiotesunleashed", "bone_wastes"));
    private static final ResourceKey<Biome> SOVEREIGNS_DOMAIN_BIOME = ResourceKey.m_135785_(Registries.f_256952_,
            new ResourceLocation("symbiotesunleashed", "sovereigns_domain"));

    /**
     * Base pool for wild spawns: every variant that is not a removed placeholder, not ALL_BLACK or
     * VAELTHORN, and not of the NEGATIVE phenotype. createNative would refuse the last two kinds
     * anyway.
     */
    private static final SymbioteVariant[] EXPANSE_SPAWN_POOL = Arrays.stream(SymbioteVariant.values())
            .filter(v -> !v.isRemovedPlaceholder() && v != SymbioteVariant.ALL_BLACK && v != SymbioteVariant.VAELTHORN
                    && v.mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE)
            .toArray(SymbioteVariant[]::new);

    /**
     * Narrows the base pool to one phenotype. The order of the result follows the order of
     * SymbioteVariant.values().
     */
    private static SymbioteVariant[] expansePoolFor(SymbioteVariant.MobPhenotype phenotype) {
        return Arrays.stream(EXPANSE_SPAWN_POOL)
                .filter(v -> v.mobPhenotype() == phenotype)
                .toArray(SymbioteVariant[]::new);
    }

    /**
     * Four phenotype pools in a fixed order. randomExpanseVariant picks among them uniformly by
     * index, so the order matters only for reading. NEGATIVE has no slot because the base pool
     * already excludes it.
     */
    private static final SymbioteVariant[][] EXPANSE_PHENOTYPE_POOLS = {
            /* GUARDIAN  */ expansePoolFor(SymbioteVariant.MobPhenotype.GUARDIAN),
            /* PREDATOR  */ expansePoolFor(SymbioteVariant.MobPhenotype.PREDATOR),
            /* ROYAL     */ expansePoolFor(SymbioteVariant.MobPhenotype.ROYAL),
            /* ANOMALIES */ expansePoolFor(SymbioteVariant.MobPhenotype.ANOMALIES)
    };

    /** Zone-bound variants spawn only in their home zone; all others may spawn anywhere. */
    private static boolean maySpawnInZone(SymbioteVariant variant, Zone zone) {
        // Listed variants are limited to one zone. For example, REAPER passes only for
        // BONE_WASTES, while any variant that is not listed passes for all five zones,
        // ABYSSAL_DEPTHS included.
        return switch (variant) {
            case VIRIDIAN, PRAETYR -> zone == Zone.LIVING_FOREST;
            case REAPER, COLOSSUS -> zone == Zone.BONE_WASTES;
            case NYCTUS, NOCTYRA -> zone == Zone.DEAD_EXPANSE;
            case VEYL, DESICORIAN -> zone == Zone.SOVEREIGNS_DOMAIN;
            case ECLIPSE -> zone == Zone.DEAD_EXPANSE;
            default -> true;
        };
    }

    /**
     * Spawn pools indexed by zone ordinal, then by phenotype.
     */
    private static final SymbioteVariant[][][] EXPANSE_ZONE_POOLS = Arrays.stream(Zone.values())
            .map(zone -> Arrays.stream(EXPANSE_PHENOTYPE_POOLS)
                    .map(pool -> Arrays.stream(pool)
                            .filter(variant -> maySpawnInZone(variant, zone))
                            .toArray(SymbioteVariant[]::new))
                    .toArray(SymbioteVariant[][]::new))
            .toArray(SymbioteVariant[][][]::new);

    /**
     * X/Z of the five Nexus sites. The row index is the Nexus index: it is the bit in
     * allBlackNexusMask and the index into NEXUS_NAMES and NEXUS_LINES, so all three arrays must
     * stay aligned.
     */
    private static final int[][] NEXUS_XZ = {
            {256, 0}, {-320, 192}, {384, -384}, {-448, -320}, {0, 640}
    };
    private static final String[] NEXUS_NAMES = {"Awareness", "Growth", "Dominion", "Passage", "Sovereignty"};
    private static final String[] NEXUS_LINES = {
            "The Expanse opens its senses to us.",
            "The flesh of this world remembers our shape.",
            "Lesser biomass answers our command.",
            "Distance is no longer a wall.",
            "The throne has heard us. Something older is waking."
    };
    /**
     * Only the X and Z of this point are used for distances and placement. The Y used is taken
     * from the heightmap and never set lower than 72 or 70.
     */
    private static final BlockPos FIRST_HOST_CENTER = new BlockPos(0, 72, -900);
    /**
     * Lets the first player tick after a server start check the throne once. After that,
     * onPlayerTick checks again every 1200 ticks. onServerStopped clears it.
     */
    private static boolean throneChecked;

    private BlackExpanseEvents() {
    }

    /**
     * Expects an All Black profile; any other player returns at once. Milestone bits are read,
     * added to and written back in one pass, so a jump from 20 to 80 Dominion fires the 25, 50 and
     * 75 rewards on the same tick.
     */
    public static void tickDominionMilestones(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        if (player == null || profile == null || !"all_black".equals(profile.variantId)) return;
        CompoundTag tag = player.getPersistentData();
        int flags = tag.m_128451_(DOMINION_FLAGS);
        if (profile.allBlackDominion >= 25 && (flags & 1) == 0) {
            flags |= 1;
            // Two followers spawn 1.5 blocks either side of the player on X, facing the player's
            // yaw. Each is bound with makeAllBlackFollower before it is added to the level.
            for (int i = 0; i < 2; i++) {
                var mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
                if (mass != null) {
                    mass.m_7678_(player.m_20185_() + (i == 0 ? 1.5 : -1.5), player.m_20186_() + 0.2, player.m_20189_(), player.m_146908_(), 0);
                    mass.makeAllBlackFollower(player);
                    level.m_7967_(mass);
                }
            }
            ModNetwork.sendGuiMessageRaw(player, "25% Dominion — two void-bound followers answer the call.");
        }
        if (profile.allBlackDominion >= 50 && (flags & 2) == 0) {
            flags |= 2;
            ModNetwork.sendGuiMessageRaw(player, "50% Dominion — your biomass continues to strengthen.");
        }
        if (profile.allBlackDominion >= 75 && (flags & 4) == 0) {
            flags |= 4;
            ModNetwork.sendGuiMessageRaw(player, "75% Dominion — corrupted followers regenerate and fight with greater force.");
        }
        if (profile.allBlackDominion >= 100 && (flags & 8) == 0) {
            flags |= 8;
            ModNetwork.sendGuiMessageRaw(player, "100% Dominion — lesser symbiotes submit to your presence.");
        }
        // Written on every call, even when nothing changed, so the tag always exists after the
        // first tick.
        tag.m_128405_(DOMINION_FLAGS, flags);

        // Every 20 ticks, followers within 48 blocks get effects lasting 35 ticks. Because the
        // refresh comes before expiry, the effects stay on without a gap. Followers below their
        // maximum are also topped up by 2.
        if (profile.allBlackDominion >= 75 && level.m_46467_() % 20L == 0L) {
            AABB area = player.m_20191_().m_82400_(48.0);
            for (var m : level.m_6443_(SymbioteMassEntity.class, area,
                    x -> x.isAllBlackFollowerOf(player))) {
                if (m.m_21223_() < m.m_21233_()) m.m_5634_(2.0F);
                // Hidden effects: no particles and no icon.
                m.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 35, 0, true, false, false));
                m.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 35, 0, true, false, false));
            }
        }

        // Absolute Dominion affects every living entity nearby except the player's own followers.
        if (absoluteDominionActive(player) && level.m_46467_() % 10L == 0L) {
            AABB field = player.m_20191_().m_82400_(16.0);
            for (LivingEntity entity : level.m_6443_(LivingEntity.class, field,
                    candidate -> candidate != player && candidate.m_6084_())) {
                if (entity instanceof SymbioteMassEntity mass
                        && mass.isAllBlackFollowerOf(player)) {
                    continue;
                }
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30, 2, true, false, false));
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1, true, false, false));
            }
        }
    }

    // ── Dimension / awareness ───────────────────────────────────────────────────────────

    public static boolean isBlackExpanse(Level level) {
        return level != null && level.m_46472_().equals(SymbiotePortalEvents.SYMBIOTE_VOID);
    }

    /**
     * Bit test on allBlackNexusMask. An out-of-range index or a null profile reads as false, so
     * callers may pass a profile straight from peek without a null check.
     */
    public static boolean hasNexus(SymbioteProfile p, int index) {
        return p != null && index >= 0 && index < 5 && (p.allBlackNexusMask & (1 << index)) != 0;
    }

    /**
     * Sovereignty needs both a defeated First Host and all five Nexus bits (0b11111 = 31). Other
     * bits in the mask are ignored.
     */
    public static boolean isSovereign(SymbioteProfile p) {
        return p != null && p.allBlackFirstHostDefeated && (p.allBlackNexusMask & 0b11111) == 0b11111;
    }

    /**
     * The stored value is clamped on read, so a missing or out-of-range tag still yields 0–100.
     */
    public static int awareness(ServerPlayer p) {
        return Mth.m_14045_(p.getPersistentData().m_128451_(AWARENESS), 0, 100);
    }

    /**
     * Ignores zero or negative amounts and players outside the dimension. If the score is already
     * at 100, clamping leaves it unchanged and the method returns before touching the flags.
     * Example: 48 + 3 = 51 stores 51, sets bit 1 and sends the 50 message once.
     */
    private static void addAwareness(ServerPlayer p, int amount) {
        if (p == null || amount <= 0 || !isBlackExpanse(p.m_9236_())) return;
        int old = awareness(p);
        int now = Mth.m_14045_(old + amount, 0, 100);
        if (old == now) return;
        p.getPersistentData().m_128405_(AWARENESS, now);
        int flags = p.getPersistentData().m_128451_(AWARENESS_FLAGS);
        if (now >= 50 && (flags & 1) == 0) { flags |= 1; ModNetwork.sendGuiMessageRaw(p, "The Black Expanse has begun watching you."); }
        if (now >= 75 && (flags & 2) == 0) { flags |= 2; ModNetwork.sendGuiMessageRaw(p, "Something in the dark has learned your movement."); }
        if (now >= 100 && (flags & 4) == 0) { flags |= 4; ModNetwork.sendGuiMessageRaw(p, "The world knows you now. It is hunting."); }
        p.getPersistentData().m_128405_(AWARENESS_FLAGS, flags);
    }

    /** Awareness persistence across respawn/death. */
    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // The two awareness keys and the Dominion milestone bits are carried to the new player
        // entity here. WAS_INSIDE is not
        // copied, so the fresh entity sees the entry handling again when it ticks inside the
        // dimension.
        var old = event.getOriginal().getPersistentData();
        var fresh = event.getEntity().getPersistentData();
        if (old.m_128441_(AWARENESS)) fresh.m_128405_(AWARENESS, old.m_128451_(AWARENESS));
        if (old.m_128441_(AWARENESS_FLAGS)) fresh.m_128405_(AWARENESS_FLAGS, old.m_128451_(AWARENESS_FLAGS));
        if (old.m_128441_(DOMINION_FLAGS)) fresh.m_128405_(DOMINION_FLAGS, old.m_128451_(DOMINION_FLAGS));
    }

    @SubscribeEvent
    public static void trackDimensionExit(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Clears the entry flag once the player is in any other level. The next arrival then runs
        // the entry message and +2 awareness in onPlayerTick again.
        if (!isBlackExpanse(player.m_9236_()) && player.getPersistentData().m_128471_(WAS_INSIDE)) player.getPersistentData().m_128379_(WAS_INSIDE, false);
    }

    // ── Chunk-scale dimension terrain ────────────────────────────────────────

    private static final class ChunkConversionTask {
        /**
         * Progress record for one chunk, kept across ticks. cursor is the next cell to examine,
         * changed records whether any block was replaced, and checkedNative/nativeTerrain hold the
         * once-per-task native test.
         */
        final int chunkX;
        final int chunkZ;
        int cursor;
        boolean changed;
        boolean checkedNative;
        boolean nativeTerrain;
        /**
         * -1 means no column cached yet, so the first surface cell always reads the heightmap.
         * Each later column reads it once and then reuses it for its five depth cells.
         */
        int cachedSurfaceColumn = -1;
        int cachedSurfaceY;

        ChunkConversionTask(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        /**
         * Packed chunk key. The same value is used in QUEUED_CONVERSIONS and in
         * BlackExpanseTerrainData, so deduplication and the converted mark agree.
         */
        long key() {
            return ChunkPos.m_45589_(chunkX, chunkZ);
        }
    }

    /**
     * FIFO of conversion work. The set mirrors the queue's keys so a chunk that loads again while
     * pending is not queued twice. Every removal from the deque is paired with a removal from the
     * set.
     */
    private static final Deque<ChunkConversionTask> PENDING_CONVERSIONS = new ArrayDeque<>();
    private static final Set<Long> QUEUED_CONVERSIONS = new HashSet<>();

    /** Blocks examined per tick for terrain conversion. */
    private static final int CONVERSION_BLOCK_BUDGET = 768;

    /**
     * Queue terrain conversion when a chunk loads in the dimension: end stone for the full scan,
     * native biomass for the surface re-dress. The work is spread over ticks.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only loaded LevelChunks in the Black Expanse on the server side are considered. Chunks
        // already marked converted, or whose four samples show neither end stone nor native
        // biomass, are skipped without being marked. A later load of the second kind is sampled again.
        if (!(event.getLevel() instanceof ServerLevel level) || !isBlackExpanse(level)
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        long key = chunk.m_7697_().m_45588_();
        BlackExpanseTerrainData terrain = BlackExpanseTerrainData.get(level);
        if (terrain.isConverted(key)) return;
        if (!hasLegacyEndStone(chunk) && !isNativeBiomassChunk(chunk)) return;
        if (QUEUED_CONVERSIONS.add(key)) PENDING_CONVERSIONS.addLast(new ChunkConversionTask(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_));

    }

    /**
     * Samples four surface columns for leftover end stone.
     */
    private static boolean hasLegacyEndStone(LevelChunk chunk) {
        // Sample columns are fixed: lx 3, 7, 11, 14 with lz = (lx*7)&15, giving (3,5), (7,1),
        // (11,13), (14,2). Each test reads the topmost block, whose Y the chunk's WORLD_SURFACE
        // height answers.
        for (int lx : new int[]{3, 7, 11, 14}) {
            int lz = (lx * 7) & 15;
            int y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz);
            if (chunk.m_8055_(new BlockPos(chunk.m_7697_().m_45604_() + lx, y,
                    chunk.m_7697_().m_45605_() + lz)).m_60713_(Blocks.f_50259_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consume queued terrain conversion within a per-tick block budget.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // The 768-block budget is shared by every queued chunk in this tick. A task that finishes
        // early lets the loop go on to the next task with what is left.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !isBlackExpanse(level)) return;
        int budget = CONVERSION_BLOCK_BUDGET;
        BlackExpanseTerrainData terrain = BlackExpanseTerrainData.get(level);
        while (budget > 0 && !PENDING_CONVERSIONS.isEmpty()) {
            ChunkConversionTask task = PENDING_CONVERSIONS.peekFirst();
            LevelChunk chunk = level.m_7726_().m_7131_(task.chunkX, task.chunkZ);
            // A chunk converted elsewhere since it was queued is dropped without spending budget.
            if (terrain.isConverted(task.key())) {
                PENDING_CONVERSIONS.removeFirst();
                QUEUED_CONVERSIONS.remove(task.key());
                continue;
            }
            // When the chunk lookup returns null, the task is dropped without being marked
            // converted. The cleared set entry then lets onChunkLoad queue the chunk again on its
            // next load.
            if (chunk == null) {
                PENDING_CONVERSIONS.removeFirst();
                QUEUED_CONVERSIONS.remove(task.key());
                continue;
            }

            // The zone comes from the biome at the chunk centre, and its base block is the default
            // replacement for every cell in this chunk.
            Zone zone = zoneFor(level, task.chunkX, task.chunkZ);
            BlockState replacement = zone.block().m_49966_();
            // The native test runs once, on the task's first turn. Later ticks reuse the answer,
            // because cursor positions mean different things in the two paths.
            if (!task.checkedNative) {
                task.checkedNative = true;
                task.nativeTerrain = isNativeBiomassChunk(chunk);
            }
            if (task.nativeTerrain) {
                BlockPos.MutableBlockPos surfacePos = new BlockPos.MutableBlockPos();
                int x0 = chunk.m_7697_().m_45604_();
                int z0 = chunk.m_7697_().m_45605_();
                // The native path visits the top five blocks of each of the 256 columns, 1280
                // cells in all. At 768 per tick that takes two ticks. Cell 87, for example, is
                // column 17 → lx 1, lz 1, at depth 87 % 5 = 2 below the surface block.
                int totalSurfaceCells = 16 * 16 * 5;
                while (budget > 0 && task.cursor < totalSurfaceCells) {
                    int cell = task.cursor++;
                    int column = cell / 5;
                    int lx = column & 15;
                    int lz = (column >> 4) & 15;
                    if (column != task.cachedSurfaceColumn) {
                        task.cachedSurfaceColumn = column;
                        task.cachedSurfaceY = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz);
                    }
                    int y = task.cachedSurfaceY - (cell % 5);
                    surfacePos.m_122178_(x0 + lx, y, z0 + lz);
                    // Only dormant biomass more than three blocks above the level's lower limit is
                    // replaced. The surface passed on is the cached top-block Y plus one, which is
                    // the same value the heightmap overload would pass.
                    if (y > level.m_141937_() + 3 && chunk.m_8055_(surfacePos).m_60713_(BlackExpanseContent.DORMANT_BIOMASS.get())) {
                        chunk.m_6978_(surfacePos, selectedTerrain(zone, surfacePos, replacement,
                                task.cachedSurfaceY + 1), false);
                        level.m_7726_().m_8450_(surfacePos);
                        task.changed = true;
                    }
                    budget--;
                }
                // Completion removes the task from both structures and marks it converted in the
                // saved data. m_8092_ is called only if a block was actually replaced.
                if (task.cursor >= totalSurfaceCells) {
                    PENDING_CONVERSIONS.removeFirst();
                    QUEUED_CONVERSIONS.remove(task.key());
                    terrain.markConverted(task.key());
                    if (task.changed) chunk.m_8092_(true);
                }
                continue;
            }
            // The full scan covers Y from max(lower limit, 0) to min(upper limit − 1, 160), so on
            // a 0..160 range each column is 161 blocks. 256 columns × 161 = 41216 cells, about 54
            // ticks at 768 per tick.
            int minY = Math.max(level.m_141937_(), 0);
            int maxY = Math.min(level.m_151558_() - 1, 160);
            int height = maxY - minY + 1;
            int total = 16 * 16 * height;
            int x0 = chunk.m_7697_().m_45604_();
            int z0 = chunk.m_7697_().m_45605_();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            while (budget > 0 && task.cursor < total) {
                // Y changes fastest, then lz, then lx. Example with height 161: index 500 gives
                // yOffset 500 % 161 = 17 and cell 3, so lz 3 and lx 0.
                int index = task.cursor++;
                int yOffset = index % height;
                int cell = index / height;
                int lz = cell & 15;
                int lx = (cell >> 4) & 15;
                pos.m_122178_(x0 + lx, minY + yOffset, z0 + lz);
                if (chunk.m_8055_(pos).m_60713_(Blocks.f_50259_)) {
                    // Only end stone is replaced. The choice between the zone base and a surface
                    // accent is made per block by selectedTerrain, using this column's heightmap.
                    chunk.m_6978_(pos, selectedTerrain(zone, pos, chunk, replacement), false);
                    level.m_7726_().m_8450_(pos);
                    task.changed = true;
                }
                budget--;
            }
            // Same completion step as the native path. The loop then reaches the next queued task
            // only if budget is left.
            if (task.cursor >= total) {
                PENDING_CONVERSIONS.removeFirst();
                QUEUED_CONVERSIONS.remove(task.key());
                terrain.markConverted(task.key());
                if (task.changed) chunk.m_8092_(true);
            }
        }

    }

    /**
     * A chunk counts as native biomass when no surface sample is end stone and at least three samples
     * are dormant biomass. Native chunks only have their top surface layers re-dressed.
     */
    private static boolean isNativeBiomassChunk(LevelChunk chunk) {
        // Uses the same four sample columns as hasLegacyEndStone. A single end stone sample rules
        // the chunk out at once, otherwise three of the four samples must be dormant biomass.
        int nativeSamples = 0;
        for (int lx : new int[]{3, 7, 11, 14}) {
            int lz = (lx * 7) & 15;
            int y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz);
            BlockPos sample = new BlockPos(chunk.m_7697_().m_45604_() + lx, y,
                    chunk.m_7697_().m_45605_() + lz);
            if (chunk.m_8055_(sample).m_60713_(Blocks.f_50259_)) return false;
            if (chunk.m_8055_(sample).m_60713_(BlackExpanseContent.DORMANT_BIOMASS.get())) nativeSamples++;
        }
        return nativeSamples >= 3;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Queue, dedup set and throne flag are static and outlive any one world. Clearing them
        // here stops a task or a cached throne check from one server run carrying into the next.
        PENDING_CONVERSIONS.clear();
        QUEUED_CONVERSIONS.clear();
        throneChecked = false;
    }

    // ── Awakening and creatures ────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs at the end of each server player's tick, and only inside the Black Expanse. Later
        // steps all share the same game time and the profile from peek, which may be null.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!isBlackExpanse(player.m_9236_())) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        // All Black handling requires both a bonded stage and the all_black variant id. The
        // dominion and Nexus checks elsewhere test only the variant id.
        boolean allBlack = profile != null && profile.stage.isBonded()
                && "all_black".equals(profile.variantId);

        // First tick after entering. The flag is set before the message so it is sent once per
        // visit, and the +2 awareness passes addAwareness's dimension check because the player is
        // already inside.
        if (!player.getPersistentData().m_128471_(WAS_INSIDE)) {
            player.getPersistentData().m_128379_(WAS_INSIDE, true);
            addAwareness(player, 2);
            ModNetwork.sendGuiMessageRaw(player, allBlack
                    ? "The Black Expanse recognizes us."
                    : "The world around you feels awake.");
        }

        // ensureThrone has its own built flag in saved data. This timer only limits how often that
        // flag is read.
        if (!throneChecked || now % 1200L == 0L) {
            ensureThrone(level);
            throneChecked = true;
        }
        // Runs every tick. ensureNexus scans for an existing core first, so only Nexus sites
        // within 180 blocks that lack a core are actually built.
        ensureNearbyNexuses(level, player.m_20183_());

        tickNanoDimensionSurvival(player, level, profile, now);
        tickAbyssalBlackWater(player, level, profile, now);
        if (allBlack) tickAllBlackDimensionBuffs(player, level, profile, now);
        reactToPhenotype(player, level, profile, now);
        tickNativeCreatures(player, level, profile, now);
        tickFirstHost(player, level, profile, now);
        tickWorldScaleLife(player, level, profile, now);

        // Spawn occasionally; cadence shortens mechanically with awareness.
        int cadence = spawnGap(player, allBlack, profile);
        // Spawns once every cadence ticks at an offset taken from the entity id, so players are
        // not all handled on the same tick. Example: cadence 100 and id 1234 fire when the game
        // time mod 100 is 34.
        if (now % cadence == Math.floorMod(player.m_19879_(), cadence)) spawnNative(level, player, profile);
    }

    /**
     * The Black Expanse hurts players who are neither bonded nor protected. A deployed Nano Suit
     * supersedes this damage entirely.
     */
    private static void tickNanoDimensionSurvival(ServerPlayer player, ServerLevel level,
                                                  SymbioteProfile profile, long now) {
        // Players excluded by these two checks skip all exposure handling, including the suit's
        // air refill.
        if (player.m_7500_() || player.m_5833_()) return;

        boolean nanoActive = SymbioteHunterContent.isDeployed(player);
        if (nanoActive) {
            // The suit refills air while submerged in Abyssal black water.
            if (player.m_20069_() && now % 20L == Math.floorMod(player.m_19879_(), 20)
                    && player.m_20146_() < player.m_6062_()
                    && isAbyssalBlackWater(player)) {
                player.m_20301_(player.m_6062_());
            }
            return;
        }
        // No exposure damage while the suit is still deploying.
        if (SymbioteHunterContent.isDeploying(player)) return;
        // Bonded hosts and AddOn symbiote hosts are not affected.
        if ((profile != null && profile.stage.isBonded())
                || AddonSymbioteUtil.hasAddonSymbiote(player)) return;
        // Unprotected players take 4 damage once a second at their own offset. The warning is
        // limited to one every 160 ticks through the stored next-allowed time.
        if (now % 20L != Math.floorMod(player.m_19879_(), 20)) return;
        player.m_6469_(level.m_269111_().m_269425_(), 4.0F);
        if (now >= player.getPersistentData().m_128454_("SU_NanoExpanseExposureWarn")) {
            player.getPersistentData().m_128356_("SU_NanoExpanseExposureWarn", now + 160L);
            ModNetwork.sendGuiMessageRaw(player, "Black Expanse exposure! Deploy the Nano Suit to survive.");
        }
    }

    /**
     * True while the player is in water inside the Abyssal biome of the Black Expanse.
     */
    public static boolean isAbyssalBlackWater(ServerPlayer player) {
        // Returns false outside the dimension or when the player is not in water, before either
        // biome is read.
        if (player == null || !isBlackExpanse(player.m_9236_()) || !player.m_20069_()) return false;
        // Test both the feet and eye biome reads: during entry, the body can briefly straddle the
        // biome boundary even when the player is meaningfully inside the Abyss.
        return player.m_9236_().m_204166_(player.m_20183_()).m_203565_(ABYSSAL_BIOME)
                || player.m_9236_().m_204166_(BlockPos.m_274446_(player.m_146892_())).m_203565_(ABYSSAL_BIOME);
    }

    private static void tickAbyssalBlackWater(ServerPlayer player, ServerLevel level,
                                              SymbioteProfile profile, long now) {
        // A deployed Nano Suit is unaffected by Abyssal black water.
        if (SymbioteHunterContent.isDeployed(player)) return;
        // Only bonded hosts are affected. Living Armor is forced off before the player-state check
        // below, so even players skipped by that check lose active armor in black water.
        if (profile == null || !profile.stage.isBonded()
                || !isAbyssalBlackWater(player)) return;
        // Black water forces active Living Armor off.
        if (profile.livingArmorActive) LivingArmor.forceOff(player, level, profile);
        if (player.m_7500_() || player.m_5833_()) return;
        // Damage is 2 once a second at the player's offset, with the same 160-tick limit on the
        // message as the exposure warning.
        if (now % 20L != Math.floorMod(player.m_19879_(), 20)) return;
        player.m_6469_(level.m_269111_().m_269425_(), 2.0F);
        if (now >= player.getPersistentData().m_128454_(ABYSSAL_WATER_MESSAGE_UNTIL)) {
            player.getPersistentData().m_128356_(ABYSSAL_WATER_MESSAGE_UNTIL, now + 160L);
            ModNetwork.sendGuiMessageRaw(player, "The black depths strip away our armor. Get out!");
        }
    }

    /**
     * A sovereign All Black host has a fixed 240-tick gap whatever the awareness. Otherwise the
     * gap shrinks with awareness: 0–49 → 140, 50–74 → 100, 75–99 → 70, 100 → 45 ticks.
     */
    private static int spawnGap(ServerPlayer p, boolean allBlack, SymbioteProfile profile) {
        if (allBlack && isSovereign(profile)) return 240;
        int a = awareness(p);
        return a >= 100 ? 45 : a >= 75 ? 70 : a >= 50 ? 100 : 140;
    }

    private static void tickAllBlackDimensionBuffs(ServerPlayer p, ServerLevel level, SymbioteProfile profile, long now) {
        // Hunger is pinned to 100 on every tick in the dimension. Stamina rises every 5 ticks by
        // 16, or by 30 for a sovereign, and is capped at staminaMax().
        profile.hunger = 100;
        if (now % 5L == 0L) profile.stamina = Math.min(profile.staminaMax(), profile.stamina + (isSovereign(profile) ? 30 : 16));
        // The first effect lasts 240 ticks and the second 40. Both are re-applied every tick, so
        // they never run out while the player stays in the dimension.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 240, 0, true, false, false));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, isSovereign(profile) ? 1 : 0, true, false, false));
        if (isSovereign(profile)) {
            p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 1, true, false, false));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 0, true, false, false));

            // A falling sovereign gets a temporary growth platform two blocks below.
            if (now % 6L == 0L && p.m_20184_().f_82480_ < -0.12) {
                BlockPos under = p.m_20183_().m_6625_(2);
                if (level.m_8055_(under).m_60795_()) {
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            BlockPos q = under.m_7918_(dx, 0, dz);
                            if (level.m_8055_(q).m_60795_()) level.m_7731_(q, BlackExpanseContent.TEMPORARY_GROWTH.get().m_49966_(), 3);
                        }
                    }
                }
            }
        }
        // Every 20 ticks, for masses within 64 blocks: Nexus 0 adds a 35-tick effect to all of
        // them, not just followers. The player's own followers are healed 1.5, or 3 for a
        // sovereign.
        if (now % 20L == 0L) {
            // Awareness Nexus marks nearby masses; the player's own followers regenerate.
            for (var m : level.m_6443_(SymbioteMassEntity.class,
                    p.m_20191_().m_82400_(64.0), Entity::m_6084_)) {
                if (hasNexus(profile, 0)) m.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 35, 0, true, false, false));
                if (m.isAllBlackFollowerOf(p) && m.m_21223_() < m.m_21233_()) m.m_5634_(isSovereign(profile) ? 3.0F : 1.5F);
            }
        }
        // The nursery only runs for a sovereign standing in a Living Forest chunk, every 600
        // ticks. It adds one ROYAL follower two blocks off on X and Z while fewer than six
        // followers are within 64 blocks.
        if (isSovereign(profile) && zoneFor(level, p.m_146902_().f_45578_, p.m_146902_().f_45579_) == Zone.LIVING_FOREST && now % 600L == 0L) {
            var followers = level.m_6443_(SymbioteMassEntity.class,
                    p.m_20191_().m_82400_(64.0), m -> m.isAllBlackFollowerOf(p));
            if (followers.size() < 6) {
                var m = createNative(level, p.m_20183_().m_7918_(2, 0, 2), "nursery_follower", SymbioteVariant.ROYAL,
                        34.0F, 8.0, 0.27);
                // createNative returns null when the spawn is refused, for example in the Abyss,
                // so binding is skipped in that case.
                if (m != null) m.makeAllBlackFollower(p);
            }
        }
    }

    private static void reactToPhenotype(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Runs once a second for bonded hosts whose variant id resolves, on natives within 18
        // blocks.
        if (profile == null || !profile.stage.isBonded() || now % 20L != 0L) return;
        SymbioteVariant variant = SymbioteVariant.byId(profile.variantId);
        if (variant == null) return;
        boolean allBlack = variant == SymbioteVariant.ALL_BLACK;
        var nearby = level.m_6443_(SymbioteMassEntity.class, player.m_20191_().m_82400_(18.0),
                m -> isNative(m) && m.m_6084_());
        for (SymbioteMassEntity m : nearby) {
            // Expired Royal Judgment guards are removed.
            if (m.getPersistentData().m_128471_("SU_RoyalJudgmentGuard")
                    && now >= m.getPersistentData().m_128454_("SU_RoyalJudgmentGuardExpires")) {
                m.m_146870_();
                continue;
            }
            String role = role(m);
            // A non-All-Black host is ignored by natives that share its phenotype. A Guardian host
            // also gets a 30-tick effect for each matching native nearby.
            if (!allBlack && m.getVariant().mobPhenotype() == variant.mobPhenotype()) {
                if (m.m_5448_() == player) m.m_6710_(null);
                if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN)
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 30, 0, true, false, false));
                continue;
            }
            // For All Black hosts: an ancient royal attacks within 14 blocks unless the host is
            // sovereign. Other roles, except ancient_negative and first_host, drop the host as a
            // target, and for a sovereign they also halt through m_21573_().m_26573_().
            if (allBlack) {
                if ("ancient_royal".equals(role) && !isSovereign(profile)) {
                    if (m.m_20280_(player) < 196.0) m.m_6710_(player);
                } else if (!"ancient_negative".equals(role) && !"first_host".equals(role)) {
                    if (m.m_5448_() == player) m.m_6710_(null);
                    if (isSovereign(profile)) m.m_21573_().m_26573_();
                }
                continue;
            }
            // Distance thresholds in this file are squares: 196 = 14², 64 = 8², 324 = 18², 625 =
            // 25², 900 = 30². Predators draw every non-warden native in range. Royals calm
            // non-ancient natives, and NEGATIVE hosts deal 1 damage with particles to natives
            // within the 64 threshold.
            switch (variant.mobPhenotype()) {
                case GUARDIAN -> {
                    if (("warden".equals(role) || "crawler".equals(role))) { if (m.m_5448_() == player) m.m_6710_(null); }
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 30, 0, true, false, false));
                }
                case PREDATOR -> { if (m.m_20280_(player) < 196.0 && !"warden".equals(role)) m.m_6710_(player); }
                case ROYAL -> {
                    if (!"ancient_royal".equals(role) && !"first_host".equals(role)) {
                        if (m.m_5448_() == player) m.m_6710_(null);
                        if (m.m_20280_(player) < 64.0) m.m_21573_().m_26573_();
                    }
                }
                case NEGATIVE -> { if (m.m_20280_(player) < 64.0) { m.m_6469_(level.m_269111_().m_269425_(), 1.0F);
                    level.m_8767_(ParticleTypes.f_123783_, m.m_20185_(), m.m_20186_() + 0.4, m.m_20189_(), 3, 0.25, 0.2, 0.25, 0.01);
                } }
                default -> {}
            }
        }
    }

    private static void tickNativeCreatures(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Runs every 5 ticks on all natives within 48 blocks, using this player's awareness. With
        // several players nearby, each one's pass can override the target set by another.
        if (now % 5L != 0L) return;
        boolean allBlack = profile != null && profile.stage.isBonded() && "all_black".equals(profile.variantId);
        int worldAwareness = awareness(player);
        for (SymbioteMassEntity m : level.m_6443_(SymbioteMassEntity.class,
                player.m_20191_().m_82400_(48.0), BlackExpanseEvents::isNative)) {
            String role = role(m);
            // At 75 awareness every native gets an 80-tick effect. At 100 every native except
            // brood mothers and mimics targets non-All-Black players, before the role rules below
            // apply.
            if (worldAwareness >= 75) m.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 80, 0, true, false, false));
            if (worldAwareness >= 100 && !allBlack && !"brood_mother".equals(role) && !"mimic".equals(role)) m.m_6710_(player);
            if ("watcher".equals(role)) {
                // A watcher freezes and drops its target while the player can see it and is
                // looking within about 33° of its centre (dot ≥ 0.84). Otherwise it hunts
                // non-All-Black players within 18 blocks.
                boolean seen = player.m_142582_(m) && lookingAt(player, m, 0.84);
                if (seen) { if (m.m_5448_() == player) m.m_6710_(null); m.m_21573_().m_26573_(); }
                else if (!allBlack && m.m_20280_(player) < 324.0) m.m_6710_(player);
            } else if ("mimic".equals(role)) {
                // A mimic wakes for good once a player comes within 5 blocks (25 = 5²). The tag
                // makes this permanent, and m_6842_ is set from !awake so it changes on the tick
                // it wakes.
                boolean awake = m.getPersistentData().m_128471_(MIMIC_AWAKE) || m.m_20280_(player) < 25.0;
                m.m_6842_(!awake);
                // The wake-up target and sound happen once, on the tick the tag is first written.
                if (awake && !m.getPersistentData().m_128471_(MIMIC_AWAKE)) {
                    m.getPersistentData().m_128379_(MIMIC_AWAKE, true);
                    if (!allBlack) m.m_6710_(player);
                    level.m_5594_(null, m.m_20183_(), SoundEvents.f_12388_, SoundSource.HOSTILE, 0.8F, 0.55F);
                }
            } else if ("brood_mother".equals(role)) {
                m.m_21573_().m_26573_();
                // A brood mother stays put. Every 160 ticks, at its own id offset, it adds a
                // crawler if fewer than four crawlers of any origin are within 10 blocks.
                if (now % 160L == Math.floorMod(m.m_19879_(), 160)) {
                    long babies = level.m_6443_(SymbioteMassEntity.class, m.m_20191_().m_82400_(10.0),
                            x -> "crawler".equals(role(x))).size();
                    if (babies < 4) createNative(level, m.m_20183_().m_7918_(1, 0, 1), "crawler", SymbioteVariant.GUARDIAN, 18.0F, 4.0, 0.30);
                }
            } else if ("hunter".equals(role) && !allBlack && m.m_20280_(player) < 625.0) {
                m.m_6710_(player);
            } else if ("ancient_negative".equals(role) && allBlack && m.m_20280_(player) < 900.0) {
                m.m_6710_(player);
            }
        }
    }

    private static boolean lookingAt(ServerPlayer player, LivingEntity target, double threshold) {
        // Compares the unit look vector with the unit vector to the target's box centre. A target
        // at the eye position (squared length under 0.001) counts as looked at, which also avoids
        // normalising a zero vector.
        Vec3 to = target.m_20191_().m_82399_().m_82546_(player.m_146892_());
        if (to.m_82556_() < 0.001) return true;
        return player.m_20154_().m_82541_().m_82526_(to.m_82541_()) >= threshold;
    }

    /** Picks a random phenotype pool for the zone, then a random variant from that pool. */
    private static SymbioteVariant randomExpanseVariant(RandomSource random, Zone zone) {
        // The phenotype is chosen first, then a variant, so a variant alone in its pool is more
        // likely than one in a crowded pool. With pool sizes 4, 2, 1 and 3, the lone one has a 1/4
        // chance and each of the four has 1/16.
        SymbioteVariant[][] zonePools = EXPANSE_ZONE_POOLS[zone.ordinal()];
        SymbioteVariant[] phenotypePool = zonePools[random.m_188503_(zonePools.length)];
        return phenotypePool[random.m_188503_(phenotypePool.length)];
    }

    /** Spawns a random zone-fitting variant with stats chosen by its phenotype. */
    private static void spawnWildSymbiote(ServerLevel level, BlockPos pos, Zone zone) {
        SymbioteVariant variant = randomExpanseVariant(level.f_46441_, zone);
        // Each row is health, attack, speed, in that order, passed to createNative.
        double[] stats = switch (variant.mobPhenotype()) {
            case GUARDIAN -> new double[] { 24.0, 5.0, 0.30 };
            case PREDATOR -> new double[] { 34.0, 9.0, 0.34 };
            case ROYAL -> new double[] { 46.0, 9.0, 0.29 };
            case NEGATIVE -> new double[] { 24.0, 5.0, 0.30 };
            case ANOMALIES -> new double[] { 52.0, 11.0, 0.32 };
        };
        createNative(level, pos, "wild_symbiote", variant, (float) stats[0], stats[1], stats[2]);
    }

    private static void spawnNative(ServerLevel level, ServerPlayer near, SymbioteProfile profile) {
        // The local cap is 5 plus one per 20 awareness, so 5 to 10 natives within 48 blocks. At
        // awareness 60 the cap is 8.
        int local = level.m_6443_(SymbioteMassEntity.class, near.m_20191_().m_82400_(48.0),
                BlackExpanseEvents::isNative).size();
        int cap = 5 + awareness(near) / 20;
        if (local >= cap) return;
        // The spawn point is a random angle at 18–35 blocks. Y comes from the
        // MOTION_BLOCKING_NO_LEAVES heightmap, and columns within 2 of the lower limit or 4 of the
        // upper limit are skipped.
        int r = 18 + near.m_217043_().m_188503_(18);
        double a = near.m_217043_().m_188500_() * Math.PI * 2.0;
        int x = Mth.m_14107_(near.m_20185_() + Math.cos(a) * r), z = Mth.m_14107_(near.m_20189_() + Math.sin(a) * r);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (y <= level.m_141937_() + 2 || y >= level.m_151558_() - 4) return;
        BlockPos pos = new BlockPos(x, y, z);
        // If the heightmap block fails the m_60795_ test, the spawn moves up one block.
        if (!level.m_8055_(pos).m_60795_()) pos = pos.m_7494_();
        Zone zone = zoneFor(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // Nothing spawns in the Abyss, whether the chunk-centre zone or the block's own biome says
        // so. That is why the switch below needs no Abyssal case.
        if (zone == Zone.ABYSSAL_DEPTHS || level.m_204166_(pos).m_203565_(ABYSSAL_BIOME)) return;

        // 70% of spawns are wild variants; the rest are zone-specific native roles.
        int roll = near.m_217043_().m_188503_(100);
        if (roll < 70) { spawnWildSymbiote(level, pos, zone); return; }

        // A second, separate roll picks the role inside each zone. Example: Living Forest with 12
        // gives a brood mother (ROYAL, 70 health, 9 attack, 0.12 speed), and 12 in the Bone Wastes
        // gives a mimic.
        int nativeRoll = near.m_217043_().m_188503_(100);
        switch (zone) {
            case LIVING_FOREST -> createNative(level, pos, nativeRoll < 20 ? "brood_mother" : "crawler",
                    nativeRoll < 20 ? SymbioteVariant.ROYAL : SymbioteVariant.GUARDIAN,
                    nativeRoll < 20 ? 70 : 18, nativeRoll < 20 ? 9.0 : 4.0, nativeRoll < 20 ? 0.12 : 0.30);
            case BONE_WASTES -> createNative(level, pos, nativeRoll < 45 ? "mimic" : "watcher",
                    nativeRoll < 45 ? SymbioteVariant.GUARDIAN : SymbioteVariant.PREDATOR, nativeRoll < 45 ? 24 : 32,
                    nativeRoll < 45 ? 6.0 : 8.0, 0.25);
            case SOVEREIGNS_DOMAIN -> createNative(level, pos, nativeRoll < 20 ? "ancient_royal" : "warden",
                    nativeRoll < 20 ? SymbioteVariant.ROYAL : SymbioteVariant.GUARDIAN,
                    nativeRoll < 20 ? 90 : 46, nativeRoll < 20 ? 14.0 : 8.0, nativeRoll < 20 ? 0.30 : 0.27);
            case DEAD_EXPANSE -> createNative(level, pos, "watcher", SymbioteVariant.PREDATOR, 32, 8.0, 0.27);
            default -> {}
        }
    }

    /** Summons a temporary Royal Judgment guard that targets the player, at most three nearby. */
    public static void spawnRoyalJudgmentGuard(ServerLevel level, ServerPlayer player) {
        // The cap counts every tagged guard within 26 blocks, including ones that have expired but
        // not yet been removed.
        if (!isBlackExpanse(level)) return;
        int count = level.m_6443_(SymbioteMassEntity.class, player.m_20191_().m_82400_(26.0),
                mass -> mass.getPersistentData().m_128471_("SU_RoyalJudgmentGuard")).size();
        if (count >= 3) return;
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
        int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * 10.0);
        int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * 10.0);
        // The guard is placed 10 blocks away at the heightmap Y. Both that block and the one above
        // must pass the m_60795_ test, or nothing spawns.
        BlockPos pos = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) return;
        SymbioteMassEntity guard = createNative(level, pos, "warden", SymbioteVariant.ROYAL,
                46.0F, 8.0, 0.30);
        if (guard != null) {
            guard.getPersistentData().m_128379_("SU_RoyalJudgmentGuard", true);
            // The guard lasts 2400 ticks from now. reactToPhenotype compares this stored time with
            // the game time.
            guard.getPersistentData().m_128356_("SU_RoyalJudgmentGuardExpires", level.m_46467_() + 2400L);
            guard.m_6710_(player);
        }
    }

    private static SymbioteMassEntity createNative(ServerLevel level, BlockPos pos, String role, SymbioteVariant variant,
                                                   float health, double attack, double speed) {
        // Vaelthorn and Negative variants never spawn here; only the First Host may spawn in the Abyss.
        if (variant == null || variant == SymbioteVariant.VAELTHORN
                || variant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) return null;
        // Applies to every role, so even a wild spawn rolled for a zone can be refused here.
        // Callers must expect null.
        if (!"first_host".equals(role) && level.m_204166_(pos).m_203565_(ABYSSAL_BIOME)) return null;
        SymbioteMassEntity m = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (m == null) return null;
        m.setVariant(variant);
        m.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.2, pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        // These two tags make an entity count as native everywhere else in the class: spawn caps,
        // behaviour ticks, the death reward and corruption immunity.
        m.getPersistentData().m_128379_(NATIVE, true);
        m.getPersistentData().m_128359_(ROLE, role);
        // Wild spawns show their variant's name and every other role shows its role label.
        // m_20340_ is set only for the First Host.
        m.m_6593_(Component.m_237113_("wild_symbiote".equals(role) ? variant.displayName() : displayRole(role)));
        m.m_20340_("first_host".equals(role));
        m.m_21530_();
        // All three stats go through setBase, which skips a missing attribute instead of failing.
        setBase(m.m_21051_(Attributes.f_22276_), health);
        setBase(m.m_21051_(Attributes.f_22281_), attack);
        setBase(m.m_21051_(Attributes.f_22279_), speed);
        // Heavier roles get two more stats: 22 and 0.85 for the First Host, 10 and 0.45 for
        // wardens and ancients.
        if ("warden".equals(role) || "ancient_royal".equals(role) || "ancient_negative".equals(role) || "first_host".equals(role)) {
            setBase(m.m_21051_(Attributes.f_22284_), "first_host".equals(role) ? 22 : 10);
            setBase(m.m_21051_(Attributes.f_22278_), "first_host".equals(role) ? 0.85 : 0.45);
        }
        // Health is set after the stat writes so that it matches the new maximum rather than the
        // entity type's default.
        m.m_21153_(m.m_21233_());
        if (role.equals("mimic")) m.m_6842_(true);
        // The effect on an ancient negative has the maximum int duration, so in practice it is
        // permanent.
        if (role.equals("ancient_negative")) m.m_7292_(new MobEffectInstance(MobEffects.f_19607_, Integer.MAX_VALUE, 0, true, false, false));
        level.m_7967_(m);
        return m;
    }

    private static void setBase(AttributeInstance attr, double value) { if (attr != null) attr.m_22100_(value); }

    /**
     * Null-safe test of the NATIVE tag. It is used as a predicate in entity searches.
     */
    private static boolean isNative(SymbioteMassEntity m) { return m != null && m.getPersistentData().m_128471_(NATIVE); }
    /**
     * Reads the ROLE tag as written by createNative. Masses not spawned by createNative have no
     * role tag, so every role comparison fails for them.
     */
    private static String role(SymbioteMassEntity m) { return m.getPersistentData().m_128461_(ROLE); }

    public static boolean isCorruptionImmuneNative(SymbioteMassEntity m) {
        if (!isNative(m)) return false;
        String r = role(m);
        // Only the Ancient Negative and the First Host resist corruption.
        return "ancient_negative".equals(r) || "first_host".equals(r);
    }

    private static String displayRole(String role) {
        // Labels shown as custom names. Any unknown role, including wild_symbiote, falls to the
        // generic label, but wild spawns never reach this method.
        return switch (role) {
            case "crawler" -> "Expanse Crawler";
            case "watcher" -> "Watcher";
            case "mimic" -> "Biomass Mimic";
            case "hunter" -> "Expanse Hunter";
            case "warden" -> "Living Warden";
            case "brood_mother" -> "Brood Mother";
            case "ancient_royal" -> "Ancient Royal";
            case "ancient_negative" -> "Ancient Negative";
            case "first_host" -> "The First Host";
            case "nursery_follower" -> "Void Brood";
            default -> "Black Expanse Life";
        };
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only natives that die in the server level are rewarded, and only when the killing entity
        // is a server player inside the dimension.
        if (!(event.getEntity() instanceof SymbioteMassEntity mass) || !isNative(mass) || !(mass.m_9236_() instanceof ServerLevel level)) return;
        Entity source = event.getSource().m_7639_();
        if (source instanceof ServerPlayer killer && isBlackExpanse(level)) {
            String role = role(mass);
            // Awareness: 0 for the First Host, which addAwareness ignores, 8 for ancients, 3
            // otherwise. An All Black killer gets +2 Dominion, or +25 for the First Host, which is
            // then set straight to 100 anyway.
            addAwareness(killer, "first_host".equals(role) ? 0 : ("ancient_royal".equals(role) || "ancient_negative".equals(role)) ? 8 : 3);
            SymbioteProfile p = SymbioteTracker.get(level).peek(killer.m_20148_());
            if (p != null && "all_black".equals(p.variantId)) {
                p.allBlackDominion = Mth.m_14045_(p.allBlackDominion + ("first_host".equals(role) ? 25 : 2), 0, 100);
                if ("first_host".equals(role)) {
                    p.allBlackFirstHostDefeated = true;
                    p.allBlackDominion = 100;
                    ModNetwork.sendGuiMessageRaw(killer, "The First Host is silent. The Black Expanse accepts its sovereign.");
                    level.m_5594_(null, killer.m_20183_(), SoundEvents.f_215779_, SoundSource.PLAYERS, 1.5F, 0.45F);
                }
                // The profile is changed in place, so it is persisted and then synced to the
                // client, or the new Dominion and defeat flag would not reach the saved data or
                // the client.
                SymbioteTracker.get(level).persist(killer);
                ModNetwork.syncToPlayer(level, killer);
            }
        }
    }

    /** Symbiote masses of the same phenotype cannot hurt each other in the Black Expanse, tendrils included. */
    @SubscribeEvent
    public static void onSamePhenotypeFriendlyFire(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof SymbioteMassEntity victim) || !isBlackExpanse(victim.m_9236_())) return;
        // The causing entity is used first. If it is not a mass but the direct source is a
        // tendril, the tendril's owner is treated as the attacker.
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof SymbioteMassEntity) && event.getSource().m_7640_()
                instanceof TendrilFxEntity tendril) {
            attacker = tendril.getOwner();
        }
        // Cancels only between two different masses of one phenotype. A mass hurting itself still
        // takes damage.
        if (attacker instanceof SymbioteMassEntity aggressor && aggressor != victim
                && aggressor.getVariant().mobPhenotype() == victim.getVariant().mobPhenotype()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isBlackExpanse(player.m_9236_())) return;
        // A hit from an ancient negative drains 80 stamina, never below 0, from an All Black host,
        // adds visible effects and persists the profile.
        if (event.getSource().m_7639_() instanceof SymbioteMassEntity mass && "ancient_negative".equals(role(mass))) {
            SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            if (p != null && "all_black".equals(p.variantId)) {
                p.stamina = Math.max(0, p.stamina - 80);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1, false, true, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, false, true, true));
                SymbioteTracker.get(player.m_284548_()).persist(player);
            }
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level) || !isBlackExpanse(level)) return;
        // Breaking any block from isLivingBlock adds 1 awareness.
        if (isLivingBlock(event.getState().m_60734_())) addAwareness(player, 1);
    }

    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level) || !isBlackExpanse(level)) return;
        BlockState clicked = level.m_8055_(event.getPos());
        // Clicking a Nexus core always cancels the interaction, whether or not the claim succeeds.
        if (clicked.m_60713_(BlackExpanseContent.NEXUS_CORE.get())) {
            claimNexus(player, event.getPos());
            event.setCanceled(true);
        } else if (event.getHand() == InteractionHand.MAIN_HAND && (event.getItemStack().m_150930_(Items.f_42409_)
                || event.getItemStack().m_150930_(Items.f_42613_))) {
            // Using these items on a block draws the Expanse's attention.
            addAwareness(player, 3);
        }
    }

    private static boolean isLivingBlock(Block b) {
        return b == BlackExpanseContent.LIVING_BIOMASS.get() || b == BlackExpanseContent.VEIN_BIOMASS.get()
                || b == BlackExpanseContent.PULSATING_BIOMASS_VARIANT_01.get()
                || b == BlackExpanseContent.PULSATING_BIOMASS_VARIANT_02.get()
                || b == BlackExpanseContent.PULSATING_BIOMASS_VARIANT_03.get()
                || b == BlackExpanseContent.PULSATING_BIOMASS_VARIANT_04.get()
                || b == BlackExpanseContent.PULSATING_BIOMASS_VARIANT_05.get()
                || b == BlackExpanseContent.PULSATING_BIOMASS_VARIANT_06.get()
                || b == BlackExpanseContent.PULSATING_BIOMASS_VARIANT_07.get()
                || b == BlackExpanseContent.PULSATING_BIOMASS_VARIANT_08.get()
                || b == BlackExpanseContent.PULSATING_BIOMASS_VARIANT_09.get()
                || b == BlackExpanseContent.PULSATING_BIOMASS_VARIANT_10.get()
                || b == BlackExpanseContent.DEAD_BIOMASS.get() || b == BlackExpanseContent.NURSERY_MEMBRANE.get()
                || b == BlackExpanseContent.MAW_FLESH.get() || b == BlackExpanseContent.ROYAL_BIOMASS.get()
                || b == BlackExpanseContent.NEXUS_CORE.get() || b == BlackExpanseContent.DORMANT_BIOMASS.get()
                || b == BlackExpanseContent.PULSATING_BIOMASS.get() || b == BlackExpanseContent.HARDENED_BIOMASS.get()
                || b == BlackExpanseContent.SENSORY_BIOMASS.get() || b == BlackExpanseContent.ADHESIVE_BIOMASS.get()
                || b == BlackExpanseContent.OSSIFIED_BIOMASS.get() || b == BlackExpanseContent.BIOMASS_ROOTS.get()
                || b == BlackExpanseContent.BIOMASS_VENT.get() || b == BlackExpanseContent.BIOMASS_HEART.get();
    }

    /**
     * Only a bonded All Black host may claim. The Nexus index comes from the click position, not
     * the block, so a core placed elsewhere matches a site only if it is within 32 blocks of one.
     */
    private static void claimNexus(ServerPlayer player, BlockPos pos) {
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded() || !"all_black".equals(p.variantId)) {
            ModNetwork.sendGuiMessageRaw(player, "The Nexus rejects you."); return; }
        int index = nearestNexus(pos);
        if (index < 0) return;
        int bit = 1 << index;
        // A Nexus is claimed once. The bit stops a repeat from giving Dominion again.
        if ((p.allBlackNexusMask & bit) != 0) { ModNetwork.sendGuiMessageRaw(player, "This Nexus already knows us."); return; }
        p.allBlackNexusMask |= bit;
        // Each new Nexus adds 15 Dominion, capped at 100, and the profile is persisted and synced
        // before the feedback.
        p.allBlackDominion = Mth.m_14045_(p.allBlackDominion + 15, 0, 100);
        SymbioteTracker.get(player.m_284548_()).persist(player); ModNetwork.syncToPlayer(player.m_284548_(), player);
        player.m_284548_().m_8767_(ParticleTypes.f_123760_, pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5, 80, 2.0, 3.0, 2.0, .2);
        player.m_284548_().m_5594_(null, pos, SoundEvents.f_12376_, SoundSource.BLOCKS, 1.2F, 0.45F);
        ModNetwork.sendGuiMessageRaw(player, "Nexus " + (index + 1) + "/5 — " + NEXUS_NAMES[index] + ". " + NEXUS_LINES[index]);
        // Checks the index, not the count, so claiming Sovereignty gives this message even when
        // other Nexuses are still missing.
        if (index == 4) ModNetwork.sendGuiMessageRaw(player, "Five Nexuses answer. The First Host waits in the far Hollow to the north.");
    }

    private static int nearestNexus(BlockPos pos) {
        // The search starts at 1024 (32²), so positions more than 32 blocks from every site return
        // −1. The strict < keeps the lower index on a tie. Example: (250, 5) is 61 from site 0, so
        // it returns 0.
        int best = -1; double d = 1024.0;
        for (int i = 0; i < NEXUS_XZ.length; i++) {
            double dx = pos.m_123341_() - NEXUS_XZ[i][0], dz = pos.m_123343_() - NEXUS_XZ[i][1];
            double q = dx * dx + dz * dz; if (q < d) { d = q; best = i; }
        }
        return best;
    }

    private static void ensureNearbyNexuses(ServerLevel level, BlockPos player) {
        for (int i = 0; i < NEXUS_XZ.length; i++) {
            double dx = player.m_123341_() - NEXUS_XZ[i][0], dz = player.m_123343_() - NEXUS_XZ[i][1];
            // Distance is horizontal only. 180² = 32400, so any Nexus within 180 blocks of the
            // player is checked on every tick.
            if (dx * dx + dz * dz <= 180.0 * 180.0) ensureNexus(level, i);
        }
    }

    private static void ensureNexus(ServerLevel level, int index) {
        int x = NEXUS_XZ[index][0], z = NEXUS_XZ[index][1];
        // The centre is on the heightmap but never below Y 70.
        int y = Math.max(70, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
        BlockPos center = new BlockPos(x, y, z);
        // Scans from −8 to +10 around the centre for an existing core. After a build the heightmap
        // rises to about the core, so on the next call the core sits about one below the new
        // centre, within this range, and the site is not rebuilt.
        for (int dy = -8; dy <= 10; dy++) if (level.m_8055_(center.m_6630_(dy)).m_60713_(BlackExpanseContent.NEXUS_CORE.get())) return;
        // Round floor: royal biomass core with a vein biomass rim.
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) {
            // The floor is a disc of radius 8.2 one block below the centre, with the outer band
            // beyond 6.5 in the rim block.
            double d = Math.sqrt(dx * dx + dz * dz); if (d > 8.2) continue;
            BlockPos q = center.m_7918_(dx, -1, dz);
            level.m_7731_(q, (d > 6.5 ? BlackExpanseContent.VEIN_BIOMASS.get() : BlackExpanseContent.ROYAL_BIOMASS.get()).m_49966_(), 2);
        }
        // Tapered vein biomass spire, topped by the Nexus core.
        for (int h = 0; h < 6; h++) {
            // Each layer is a diamond, |dx|+|dz| ≤ r: 13 blocks per layer for heights 0–2 and 5
            // for heights 3–5. The core goes directly on top at +6.
            int r = h < 3 ? 2 : 1;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                if (Math.abs(dx) + Math.abs(dz) <= r) level.m_7731_(center.m_7918_(dx, h, dz), BlackExpanseContent.VEIN_BIOMASS.get().m_49966_(), 2);
        }
        level.m_7731_(center.m_6630_(6), BlackExpanseContent.NEXUS_CORE.get().m_49966_(), 3);
        // Six vertical royal biomass ribs around the spire.
        for (int k = 0; k < 6; k++) {
            // Six ribs at 60° steps on a radius-6 circle with floored offsets, such as (+6, 0) for
            // k = 0 and (+3, +5) for k = 1. Their heights run 3, 4, 5, 3, 4, 5.
            double a = Math.PI * 2.0 * k / 6.0; int px = x + Mth.m_14107_(Math.cos(a) * 6.0), pz = z + Mth.m_14107_(Math.sin(a) * 6.0);
            for (int h = 0; h < 3 + (k % 3); h++) level.m_7731_(new BlockPos(px, y + h, pz), BlackExpanseContent.ROYAL_BIOMASS.get().m_49966_(), 2);
        }
    }

    // ── Progression landmarks ──────────────────────────────────────────────────────

    private static void ensureThrone(ServerLevel level) {
        // Building happens once per world, because the saved flag is set only after all blocks are
        // placed.
        BlackExpanseTerrainData data = BlackExpanseTerrainData.get(level);
        if (data.throneBuilt()) return;
        // The throne stands at (0, −96), based on the heightmap there but never below Y 12. The
        // floor is an ellipse with half-axes 12 on X and 10 on Z, one block below the base.
        int cx = 0, cz = -96, baseY = Math.max(12, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz));
        for (int x = -12; x <= 12; x++) for (int z = -10; z <= 10; z++) {
            double d = (x * x) / 144.0 + (z * z) / 100.0; if (d > 1.0) continue;
            level.m_7731_(new BlockPos(cx + x, baseY - 1, cz + z), BlackExpanseContent.LIVING_BIOMASS.get().m_49966_(), 2);
        }
        // Bowed dead biomass ribs behind the throne.
        for (int i = -5; i <= 5; i += 2) {
            // Ribs at X −10, −6, −2, 2, 6, 10, five blocks behind on Z. The outward lean |h−5|/3
            // gives 1 for heights 0–2 and 8–10, 0 for 3–7, and 2 at height 11.
            int x = i * 2;
            for (int h = 0; h <= 11; h++) {
                int bow = Math.abs(h - 5) / 3;
                level.m_7731_(new BlockPos(cx + x + (i < 0 ? -bow : bow), baseY + h, cz - 5), BlackExpanseContent.DEAD_BIOMASS.get().m_49966_(), 2);
            }
        }
        // A 5-wide, 5-tall frame made of the full rows at heights 0 and 4 plus the columns at X
        // ±2. One more block fills the centre at height 2.
        for (int h = 0; h <= 4; h++) for (int x = -2; x <= 2; x++) if (h == 0 || Math.abs(x) == 2 || h == 4)
            level.m_7731_(new BlockPos(cx + x, baseY + h, cz), BlackExpanseContent.ROYAL_BIOMASS.get().m_49966_(), 2);
        level.m_7731_(new BlockPos(cx, baseY + 2, cz), BlackExpanseContent.ROYAL_BIOMASS.get().m_49966_(), 2);
        data.setThroneBuilt();
    }

    private static void tickFirstHost(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // The fight needs the all_black variant id, all five Nexus bits and an undefeated host. A
        // bonded stage is not required here.
        if (profile == null || !"all_black".equals(profile.variantId) || (profile.allBlackNexusMask & 0b11111) != 0b11111
                || profile.allBlackFirstHostDefeated) return;
        double dx = player.m_20185_() - FIRST_HOST_CENTER.m_123341_(), dz = player.m_20189_() - FIRST_HOST_CENTER.m_123343_();
        // Only players within 170 blocks of the arena centre, measured horizontally, trigger the
        // arena and the host.
        if (dx * dx + dz * dz > 170.0 * 170.0) return;
        ensureFirstHostArena(level);
        // The search box reaches 160 around the centre. At most one living First Host is kept: a
        // new one is spawned only when none is found, and an existing one is pointed at the
        // current player again.
        SymbioteMassEntity host = level.m_6443_(SymbioteMassEntity.class,
                new AABB(FIRST_HOST_CENTER).m_82400_(160.0), m -> "first_host".equals(role(m)) && m.m_6084_()).stream().findFirst().orElse(null);
        if (host == null) {
            int y = Math.max(72, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, FIRST_HOST_CENTER.m_123341_(), FIRST_HOST_CENTER.m_123343_()));
            host = createNative(level, new BlockPos(FIRST_HOST_CENTER.m_123341_(), y, FIRST_HOST_CENTER.m_123343_()), "first_host", SymbioteVariant.PREDATOR, 500.0F, 28.0, 0.31);
            if (host != null) { host.m_6710_(player); level.m_5594_(null, host.m_20183_(), SoundEvents.f_215769_, SoundSource.HOSTILE, 2.0F, 0.55F);
                ModNetwork.sendGuiMessageRaw(player, "The First Host wakes beneath the Expanse."); }
        } else host.m_6710_(player);
        if (host == null) return;
        // Every 45 ticks, at the host's id offset, four arms spread 90° apart at radius 7. The
        // base angle moves 0.03 rad per tick, so the pattern turns between volleys.
        if (now % 45L == Math.floorMod(host.m_19879_(), 45)) {
            // Four rotating tendril arms around the host.
            for (int i = 0; i < 4; i++) {
                double a = Math.PI * 2.0 * i / 4.0 + now * 0.03;
                Vec3 end = host.m_20182_().m_82520_(Math.cos(a) * 7.0, 2.0 + Math.sin(a * 2.0), Math.sin(a) * 7.0);
                var arm = TendrilFxEntity.spawnArm(level, host, end, 28,
                        SymbioteStrain.PREDATOR, 2, 5, 3.2F);
                arm.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal()); arm.setThick(true);
            }
        }
        // Every 120 ticks a ring of 16 growth columns, up to three high, rises at radius 10, with
        // blocks placed only where the test passes. Below 65% health (325 of a 500 maximum), each
        // volley also adds a hunter.
        if (now % 120L == Math.floorMod(host.m_19879_(), 120)) {
            for (int i = 0; i < 16; i++) {
                double a = Math.PI * 2.0 * i / 16.0; BlockPos q = BlockPos.m_274561_(host.m_20185_() + Math.cos(a) * 10.0,
                        host.m_20186_(), host.m_20189_() + Math.sin(a) * 10.0);
                for (int h = 0; h < 3; h++) if (level.m_8055_(q.m_6630_(h)).m_60795_())
                    level.m_7731_(q.m_6630_(h), BlackExpanseContent.TEMPORARY_GROWTH.get().m_49966_(), 3);
            }
            if (host.m_21223_() < host.m_21233_() * 0.65F) createNative(level, host.m_20183_().m_7918_(4, 0, 0), "hunter", SymbioteVariant.PREDATOR, 30, 10.0, 0.36);
        }
    }

    private static void ensureFirstHostArena(ServerLevel level) {
        // The arena floor is one below the heightmap at the centre, but never below Y 69.
        int x = FIRST_HOST_CENTER.m_123341_(), z = FIRST_HOST_CENTER.m_123343_(), y = Math.max(70, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
        BlockPos marker = new BlockPos(x, y - 1, z);
        // The centre marker is written last. Finding it means the disc was completed, so a partly
        // built arena is never skipped.
        if (level.m_8055_(marker).m_60713_(BlackExpanseContent.CHITIN_BRICKS.get())) return;
        for (int dx = -18; dx <= 18; dx++) for (int dz = -18; dz <= 18; dz++) {
            // The disc has radius 18 (324 = 18²). Cells where |dx|+|dz| is a multiple of 7 get the
            // vein block, which makes diamond-shaped bands, and the rest get dead biomass.
            if (dx * dx + dz * dz > 324) continue;
            level.m_7731_(new BlockPos(x + dx, y - 1, z + dz), ((Math.abs(dx) + Math.abs(dz)) % 7 == 0 ? BlackExpanseContent.VEIN_BIOMASS : BlackExpanseContent.DEAD_BIOMASS).get().m_49966_(), 2);
        }
        level.m_7731_(marker, BlackExpanseContent.CHITIN_BRICKS.get().m_49966_(), 2);
    }
    private static void tickWorldScaleLife(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Each effect runs at its own period with an offset taken from the entity id, scaled by 7
        // or 13 for the sounds, so players and effects do not all fire on the same tick.
        if (now % 10L == Math.floorMod(player.m_19879_(), 10)) {
            // Ambient particles spread above and around the player.
            level.m_8767_(ParticleTypes.f_123786_, player.m_20185_(), player.m_20186_() + 7.0, player.m_20189_(), 3, 8.0, 2.0, 8.0, 0.02);
            level.m_8767_(ParticleTypes.f_123783_, player.m_20185_(), player.m_20186_() + 2.0, player.m_20189_(), 2, 7.0, 3.0, 7.0, 0.005);
        }
        if (now % 400L == Math.floorMod(player.m_19879_() * 7, 400)) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.AMBIENT, 0.65F, 0.42F);
        }
        // A thick ambient tendril rises from below at a distance from the player.
        if (now % 440L == Math.floorMod(player.m_19879_(), 440)) {
            for (int i = 0; i < 1; i++) {
                // The origin is at a random angle, 18–38 blocks away and eight below the player
                // but not under Y 15. The end rises 24–44 blocks with up to ±5 of sideways drift.
                // The loop body runs once.
                double a = player.m_217043_().m_188500_() * Math.PI * 2.0;
                double dist = 18 + player.m_217043_().m_188500_() * 20.0;
                Vec3 origin = new Vec3(player.m_20185_() + Math.cos(a) * dist, Math.max(15.0, player.m_20186_() - 8.0), player.m_20189_() + Math.sin(a) * dist);
                Vec3 end = origin.m_82520_((player.m_217043_().m_188500_() - .5) * 10.0, 24.0 + player.m_217043_().m_188500_() * 20.0, (player.m_217043_().m_188500_() - .5) * 10.0);
                var spine = TendrilFxEntity.spawnAmbient(level, origin, end, 120, SymbioteStrain.ROYAL, 0.35F, 0.0F);
                spine.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal()); spine.setThick(true); spine.setGirth(5.5F);
            }
        }
        if (now % 600L == Math.floorMod(player.m_19879_() * 13, 600)) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.AMBIENT, 1.4F, 0.35F);
            // The particle trail runs 28 steps from (−18, −7, −10) relative to the player, each
            // step 1.4 on X, 0.55 on Z and a sine wave of ±2 on Y.
            Vec3 start = player.m_20182_().m_82520_(-18.0, -7.0, -10.0);
            for (int i = 0; i < 28; i++) {
                Vec3 q = start.m_82520_(i * 1.4, Math.sin(i * 0.45) * 2.0, i * 0.55);
                level.m_8767_(ParticleTypes.f_123765_, q.f_82479_, q.f_82480_, q.f_82481_, 3, 1.4, 0.5, 1.4, 0.02);
            }
            // The rumble message goes to everyone except All Black hosts, including players with
            // no profile.
            if (profile == null || !"all_black".equals(profile.variantId))
                ModNetwork.sendGuiMessageRaw(player, "Something enormous moved beneath the living ground.");
        }
    }

    // ── Player abilities ──────────────────────────────────────────────────────────

    public static void useBiomassGrowth(ServerPlayer player) {
        // Needs the Growth Nexus (index 1). A null profile fails the hasNexus check, so the later
        // code never sees null.
        if (!AllBlackEvents.isAllBlack(player)) return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (!hasNexus(p, 1)) { ModNetwork.sendGuiMessageRaw(player, "The Growth Nexus has not accepted us yet."); return; }
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_();
        // Uses only the horizontal look direction. Looking almost straight up or down (squared
        // length under 0.01) falls back to +Z so normalising stays defined.
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (flat.m_82556_() < 0.01) flat = new Vec3(0, 0, 1);
        flat = flat.m_82541_();
        // right is flat turned 90° about Y. Facing +Z (0, 0, 1), it is (−1, 0, 0), so the wall
        // below runs along X.
        Vec3 right = new Vec3(-flat.f_82481_, 0, flat.f_82479_);
        BlockPos center = BlockPos.m_274446_(player.m_20182_().m_82549_(flat.m_82490_(4.0)));
        // When m_6047_ is true, the player is enclosed by a ring of radius 2.6 with 16 points,
        // three layers high. Otherwise a wall 7 wide and 4 high is placed four blocks ahead.
        if (player.m_6047_()) {
            for (int y = 0; y < 3; y++) for (int i = 0; i < 16; i++) {
                double a = Math.PI * 2.0 * i / 16.0; BlockPos q = BlockPos.m_274561_(player.m_20185_() + Math.cos(a) * 2.6, player.m_20186_() + y, player.m_20189_() + Math.sin(a) * 2.6);
                if (level.m_8055_(q).m_60795_()) level.m_7731_(q, BlackExpanseContent.TEMPORARY_GROWTH.get().m_49966_(), 3);
            }
        } else {
            for (int side = -3; side <= 3; side++) for (int y = 0; y < 4; y++) {
                Vec3 q = Vec3.m_82528_(center).m_82549_(right.m_82490_(side)).m_82520_(0, y, 0); BlockPos bp = BlockPos.m_274446_(q);
                if (level.m_8055_(bp).m_60795_()) level.m_7731_(bp, BlackExpanseContent.TEMPORARY_GROWTH.get().m_49966_(), 3);
            }
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215734_, SoundSource.BLOCKS, 1.0F, 0.5F);
        level.m_8767_(ParticleTypes.f_123765_, center.m_123341_() + .5, center.m_123342_() + 1.0, center.m_123343_() + .5, 30, 3.0, 2.0, 3.0, .05);
    }

    public static void useLivingRift(ServerPlayer player) {
        if (!AllBlackEvents.isAllBlack(player)) return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Needs the Passage Nexus (index 3). The frame is placed five blocks ahead along the
        // horizontal look direction, one block down.
        if (!hasNexus(p, 3)) { ModNetwork.sendGuiMessageRaw(player, "The Passage Nexus has not opened for us yet."); return; }
        ServerLevel level = player.m_284548_(); Vec3 look = player.m_20154_(); Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (flat.m_82556_() < .01) flat = new Vec3(0, 0, 1); flat = flat.m_82541_();
        BlockPos base = BlockPos.m_274446_(player.m_20182_().m_82549_(flat.m_82490_(5.0))).m_7495_();
        // The portal plane is side-on to the look direction. Facing mostly along X gives axis Z,
        // so the frame spans Z −2..+2 across the player's path.
        Direction.Axis axis = Math.abs(flat.f_82479_) > Math.abs(flat.f_82481_) ? Direction.Axis.Z : Direction.Axis.X;
        List<BlockPos> interior = new ArrayList<>();
        for (int h = 0; h < 7; h++) for (int w = 0; w < 5; w++) {
            BlockPos q = axis == Direction.Axis.X ? base.m_7918_(w - 2, h, 0) : base.m_7918_(0, h, w - 2);
            // The 5×7 frame uses the edge rows and columns. The 3×5 interior is cleared and
            // collected in order, and that list of 15 positions is handed to createPortal.
            boolean frame = h == 0 || h == 6 || w == 0 || w == 4;
            if (frame) level.m_7731_(q, BlackExpanseContent.RIFT_FRAME.get().m_49966_(), 3);
            else { level.m_7731_(q, Blocks.f_50016_.m_49966_(), 3); interior.add(q); }
        }
        SymbiotePortalShape.createPortal(level, interior, axis);
        level.m_5594_(null, base, SoundEvents.f_12288_, SoundSource.PLAYERS, 1.0F, 0.4F);
        ModNetwork.sendGuiMessageRaw(player, "Passage opened.");
    }

    public static void useAbsoluteDominion(ServerPlayer player) {
        if (!AllBlackEvents.isAllBlack(player)) return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Needs both the Dominion Nexus (index 2) and 100 Dominion. Since hasNexus rejects a null
        // profile, p is not null by the Dominion check.
        if (!hasNexus(p, 2)) { ModNetwork.sendGuiMessageRaw(player, "The Dominion Nexus remains silent."); return; }
        if (p.allBlackDominion < 100) { ModNetwork.sendGuiMessageRaw(player, "Absolute Dominion requires 100% Dominion."); return; }
        long now = player.m_284548_().m_46467_();
        // Lasts 400 ticks. tickDominionMilestones applies the effect through
        // absoluteDominionActive while the stored time is ahead of the game time.
        player.getPersistentData().m_128356_(ABSOLUTE_UNTIL, now + 400L);
        ModNetwork.sendGuiMessageRaw(player, "Absolute Dominion.");
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_215769_, SoundSource.PLAYERS, 1.4F, .35F);
    }

    public static boolean absoluteDominionActive(ServerPlayer p) { return p.getPersistentData().m_128454_(ABSOLUTE_UNTIL) > p.m_284548_().m_46467_(); }

    private static Zone zoneFor(ServerLevel level, int chunkX, int chunkZ) {
        // Samples the biome at the chunk centre at Y 110, so every block in a chunk shares one
        // zone even where biomes change inside it.
        BlockPos pos = new BlockPos(chunkX * 16 + 8, 110, chunkZ * 16 + 8);
        Holder<Biome> biome = level.m_204166_(pos);
        if (biome.m_203565_(LIVING_FOREST_BIOME)) return Zone.LIVING_FOREST;
        if (biome.m_203565_(BONE_WASTES_BIOME)) return Zone.BONE_WASTES;
        if (biome.m_203565_(ABYSSAL_BIOME)) return Zone.ABYSSAL_DEPTHS;
        if (biome.m_203565_(SOVEREIGNS_DOMAIN_BIOME)) return Zone.SOVEREIGNS_DOMAIN;
        // Any other biome counts as the Dead Expanse.
        return Zone.DEAD_EXPANSE;
    }

    /**
     * 64-bit mixing: three rounds of xor with the value shifted right by 33, with a multiply
     * between them. Nearby inputs then give unrelated outputs.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 33)) * -49064778989728563L;
        z = (z ^ (z >>> 33)) * -4265267296055464877L;
        return z ^ (z >>> 33);
    }

    /**
     * Gets the column's WORLD_SURFACE height for the full-scan path. The native path passes its
     * cached value instead.
     */
    private static BlockState selectedTerrain(Zone zone, BlockPos.MutableBlockPos pos, LevelChunk chunk, BlockState base) {
        return selectedTerrain(zone, pos, base, chunk.m_5885_(Heightmap.Types.WORLD_SURFACE,
                pos.m_123341_() & 15, pos.m_123343_() & 15) + 1);
    }

    private static BlockState selectedTerrain(Zone zone, BlockPos.MutableBlockPos pos, BlockState base,
                                              int surface) {
        // Blocks more than four below the surface keep the zone's base block; accents only dress the top layers.
        if (pos.m_123342_() < surface - 4) return base;
        // The hash uses X and Z only, so a column gets the same tile at every depth. Tiles 0–2
        // give the first accent, 3–4 the second, 5–15 the base: 3/16, 2/16 and 11/16 of columns.
        long noise = mix(pos.m_123341_() * 0x9E3779B97F4A7C15L ^ pos.m_123343_() * 0xC2B2AE3D27D4EB4FL);
        int tile = (int) Math.floorMod(noise, 16L);
        Block accent = switch (zone) {
            case LIVING_FOREST -> tile < 3 ? BlackExpanseContent.BIOMASS_ROOTS.get() : BlackExpanseContent.VEIN_BIOMASS.get();
            case BONE_WASTES -> tile < 3 ? BlackExpanseContent.DEAD_BIOMASS.get() : BlackExpanseContent.OSSIFIED_BIOMASS.get();
            case ABYSSAL_DEPTHS -> tile < 3 ? BlackExpanseContent.BIOMASS_VENT.get() : BlackExpanseContent.MAW_FLESH.get();
            case SOVEREIGNS_DOMAIN -> tile < 3 ? BlackExpanseContent.CHITIN_BRICKS.get() : BlackExpanseContent.VEIN_BIOMASS.get();
            case DEAD_EXPANSE -> tile < 3 ? BlackExpanseContent.DEAD_BIOMASS.get() : BlackExpanseContent.HARDENED_BIOMASS.get();
        };
        // When the surface value is the heightmap height, the top four blocks of a column can be
        // dressed, from height−1 down to height−4. Anything deeper keeps the base block.
        return tile < 5 ? accent.m_49966_() : base;
    }

    private enum Zone {
        /**
         * Ordinals index EXPANSE_ZONE_POOLS, so adding or reordering constants changes which pools
         * each zone gets.
         */
        DEAD_EXPANSE, LIVING_FOREST, BONE_WASTES, ABYSSAL_DEPTHS, SOVEREIGNS_DOMAIN;

        /**
         * The base replacement block per zone. DEAD_EXPANSE takes the default branch, which is
         * dormant biomass.
         */
        Block block() {
            return switch (this) {
                case LIVING_FOREST -> BlackExpanseContent.PULSATING_BIOMASS.get();
                case BONE_WASTES -> BlackExpanseContent.OSSIFIED_BIOMASS.get();
                case ABYSSAL_DEPTHS -> BlackExpanseContent.HARDENED_BIOMASS.get();
                case SOVEREIGNS_DOMAIN -> BlackExpanseContent.ROYAL_BIOMASS.get();
                default -> BlackExpanseContent.DORMANT_BIOMASS.get();
            };
        }
    }
}
