/*
 * Registers the Black Expanse world-generation features on a deferred Forge feature register and
 * implements the procedural ones. Landmark features pass their level, origin and random straight
 * to BlackExpanseLandmarks.generate. Landscape features dispatch on a Kind. The crater and ocean
 * kinds rewrite all 16 by 16 columns of the chunk that holds the origin. The spire, tree, roots
 * and bone kinds first check the origin's height, its distance from the world origin and the
 * biomass block beneath it, then write only through putAirOnly. Optional timing of the ocean
 * carver is switched on by a system property and kept in static atomic counters.
 */
package com.obdenix.symbiotesunleashed;

import com.mojang.serialization.Codec;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Black Expanse landform and landmark features. */
public final class BlackExpanseWorldgen {
    /**
     * Feature register under the symbiotesunleashed namespace. Every RegistryObject below comes
     * from it, and each supplier runs only when the register fires, so no feature instance exists
     * when the class loads.
     */
    public static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(
            ForgeRegistries.FEATURES, "symbiotesunleashed");

    /**
     * Selects the branch taken in LandscapeFeature. CRATER and OCEAN work on a whole chunk; the
     * other kinds grow a shape from a single origin.
     */
    private enum Kind { CRATER, SPIRE, TREE, TENDRIL_TREE, ROOTS, BONES, OCEAN }

    /**
     * Each landscape registration builds its own LandscapeFeature with the empty configuration
     * codec and a fixed Kind. TREE and TENDRIL_TREE share one generator and differ only in the
     * ground check.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> ARRIVAL_CRATER = FEATURES.register(
            "black_expanse_arrival_crater", () -> new LandscapeFeature(NoneFeatureConfiguration.f_67815_, Kind.CRATER));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SPIRE = FEATURES.register(
            "black_expanse_spire", () -> new LandscapeFeature(NoneFeatureConfiguration.f_67815_, Kind.SPIRE));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> TREE = FEATURES.register(
            "black_expanse_tree", () -> new LandscapeFeature(NoneFeatureConfiguration.f_67815_, Kind.TREE));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> TENDRIL_TREE = FEATURES.register(
            "black_expanse_tendril_tree", () -> new LandscapeFeature(NoneFeatureConfiguration.f_67815_, Kind.TENDRIL_TREE));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> ROOTS = FEATURES.register(
            "black_expanse_roots", () -> new LandscapeFeature(NoneFeatureConfiguration.f_67815_, Kind.ROOTS));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> BONE_RIBS = FEATURES.register(
            "black_expanse_bone_ribs", () -> new LandscapeFeature(NoneFeatureConfiguration.f_67815_, Kind.BONES));
    /**
     * Uses its own feature class instead of a Kind.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> TITAN_GRAVEYARD = FEATURES.register(
            "expanse_titan_graveyard", () -> new DeadExpanseGraveyardFeature(NoneFeatureConfiguration.f_67815_));

    /**
     * Landmark registrations carry only a BlackExpanseLandmarks.Type; all placement logic sits
     * behind BlackExpanseLandmarks.generate.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> PETRIFIED_TREE = FEATURES.register(
            "expanse_petrified_tree", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.PETRIFIED_TREE));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> TITAN_REMAINS = FEATURES.register(
            "expanse_titan_remains", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.TITAN_REMAINS));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> ASHEN_CHASM = FEATURES.register(
            "expanse_ashen_chasm", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.ASHEN_CHASM));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> HOLLOW_SPIRE = FEATURES.register(
            "expanse_hollow_spire", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.HOLLOW_SPIRE));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> COCOON_CRYPT = FEATURES.register(
            "expanse_cocoon_crypt", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.COCOON_CRYPT));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> DORMANT_HEART = FEATURES.register(
            "expanse_dormant_heart", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.DORMANT_HEART));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> CROWN_TREE = FEATURES.register(
            "expanse_crown_tree", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.CROWN_TREE));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SOVEREIGN_SPIRE = FEATURES.register(
            "expanse_sovereign_spire", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.SOVEREIGN_SPIRE));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> ROYAL_GARDEN = FEATURES.register(
            "expanse_royal_garden", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.ROYAL_GARDEN));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> LIVING_PALACE = FEATURES.register(
            "expanse_living_palace", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.LIVING_PALACE));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> ROYAL_ASCENDANT = FEATURES.register(
            "expanse_royal_ascendant", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.ROYAL_ASCENDANT));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SENTINEL = FEATURES.register(
            "expanse_sentinel", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.SENTINEL));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> BURIED_HIVE = FEATURES.register(
            "expanse_buried_hive", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.BURIED_HIVE));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> ARTERIAL_CHANNEL = FEATURES.register(
            "expanse_arterial_channel", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.ARTERIAL_CHANNEL));
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> THRONE_MASSIF = FEATURES.register(
            "expanse_throne_massif", () -> new LandmarkFeature(BlackExpanseLandmarks.Type.THRONE_MASSIF));

    /** Carves submerged biomass terrain column by column. */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>> ABYSSAL_OCEAN = FEATURES.register(
            "black_expanse_abyssal_ocean", () -> new LandscapeFeature(NoneFeatureConfiguration.f_67815_, Kind.OCEAN));

    /**
     * Biome key that marks a column as ocean; isAbyssalMemoized tests every sampled column against
     * it.
     */
    private static final ResourceKey<Biome> ABYSSAL_BIOME = ResourceKey.m_135785_(Registries.f_256952_,
            new ResourceLocation("symbiotesunleashed", "abyssal_depths"));
    /**
     * Water surface of the carved sea. The crater also uses it: its bowl floor is this value minus
     * 30. Biomes are sampled at this value minus 13.
     */
    private static final int ABYSSAL_SEA_LEVEL = 128;
    /**
     * Must be at least the largest shore radius. Shore probes reach up to 24 columns outside the
     * chunk, and this margin keeps them inside the cache grid.
     */
    private static final int OCEAN_SAMPLE_MARGIN = 24;
    /**
     * Cache side length: the chunk's 16 columns plus the margin on both sides, 24 + 16 + 24 = 64.
     */
    private static final int OCEAN_SAMPLE_WIDTH = 64;
    /**
     * Tested in increasing order. The first radius that reaches a non-abyssal column decides the
     * shelf depth.
     */
    private static final int[] SHORE_SAMPLE_RADII = { 8, 16, 24 };

    /**
     * Read once at class load. It is true only when the JVM property is set to true, in any letter
     * case.
     */
    private static final boolean PROFILE_ABYSSAL_WORLDGEN = Boolean.getBoolean(
            "symbiotesunleashed.profileAbyssalWorldgen");
    /**
     * Running totals across all ocean calls. They are atomic so concurrent chunk generation can
     * update them without locks.
     */
    private static final AtomicLong OCEAN_PROFILE_CHUNKS = new AtomicLong();
    private static final AtomicLong OCEAN_PROFILE_NANOS = new AtomicLong();
    private static final AtomicLong OCEAN_PROFILE_COLUMNS = new AtomicLong();

    /**
     * Holds static registrations and helpers only.
     */
    private BlackExpanseWorldgen() {}

    /**
     * Feature that hands every placement to BlackExpanseLandmarks.generate, using the fixed type
     * it was registered with.
     */
    private static final class LandmarkFeature extends Feature<NoneFeatureConfiguration> {
        private final BlackExpanseLandmarks.Type type;

        LandmarkFeature(BlackExpanseLandmarks.Type type) {
            super(NoneFeatureConfiguration.f_67815_);
            this.type = type;
        }

        @Override
        public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
            // These context calls return the same level, origin and random that LandscapeFeature
            // reads into named locals.
            return BlackExpanseLandmarks.generate(ctx.m_159774_(), ctx.m_159777_(), ctx.m_225041_(), type);
        }
    }

    /**
     * Feature whose Kind picks one of the generators below; each registration creates one
     * instance.
     */
    private static final class LandscapeFeature extends Feature<NoneFeatureConfiguration> {
        private final Kind kind;

        private LandscapeFeature(Codec<NoneFeatureConfiguration> codec, Kind kind) {
            super(codec);
            this.kind = kind;
        }

        @Override
        public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
            WorldGenLevel level = ctx.m_159774_();
            RandomSource random = ctx.m_225041_();
            BlockPos pos = ctx.m_159777_();
            // The chunk-wide carvers return before the placement checks, so they ignore the
            // origin's height, its distance from the world origin and its ground block.
            if (kind == Kind.CRATER) return carveArrivalCraterChunk(level, pos);
            if (kind == Kind.OCEAN) return carveAbyssalOceanChunk(level, pos);
            // Rejects origins within 2 above the level's lower bound or within 8 of its upper
            // bound. Each shape method then clips its own height further.
            if (pos.m_123342_() < level.m_141937_() + 2 || pos.m_123342_() >= level.m_151558_() - 8) return false;
            // Keeps shapes at least 32 blocks from the world origin horizontally. This is outside
            // the arrival crater, whose blend band reaches at most 27 blocks out.
            if (Math.hypot(pos.m_123341_(), pos.m_123343_()) < 32.0D) return false;
            // The block below the origin must be one of the biomass states.
            if (!isBiomass(level.m_8055_(pos.m_7495_()))) return false;
            // Pulsating states are a subset of isBiomass. Tendril trees therefore need pulsating
            // ground, while plain trees accept any biomass.
            if (kind == Kind.TENDRIL_TREE && !isPulsatingTendril(level.m_8055_(pos.m_7495_()))) return false;
            return switch (kind) {
                case SPIRE -> createSpire(level, pos, random);
                case TREE, TENDRIL_TREE -> createTree(level, pos, random);
                case ROOTS -> createRoots(level, pos, random);
                case BONES -> createBones(level, pos, random);
                // CRATER and OCEAN have already returned, so no other Kind reaches this branch.
                default -> false;
            };
        }
    }

    /**
     * Carves the biome-keyed Abyssal Depths sea into the chunk. Biome lookups
     * are memoized per column, and the shore distance to non-abyssal columns
     * raises the floor into shelves.
     */
    private static boolean carveAbyssalOceanChunk(WorldGenLevel level, BlockPos origin) {
        // Reads the clock only when profiling is on; otherwise started stays 0 and is not read.
        long started = PROFILE_ABYSSAL_WORLDGEN ? System.nanoTime() : 0L;
        // floorDiv rounds toward negative infinity. Origin x = -1 therefore gives minX = -16, the
        // chunk that holds it, where plain division would give 0.
        int minX = Math.floorDiv(origin.m_123341_(), 16) * 16;
        int minZ = Math.floorDiv(origin.m_123343_(), 16) * 16;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState seawater = Blocks.f_49990_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockState seabed = BlackExpanseContent.HARDENED_BIOMASS.get().m_49966_();
        // The floor never goes below 40, nor below 8 above the level's lower bound, whichever is
        // higher.
        int minFloor = Math.max(level.m_141937_() + 8, 40);
        // Carving stops 2 below the value of m_151558_().
        int maxTop = level.m_151558_() - 2;
        // Per-call biome cache over a 64 by 64 grid around the chunk: 0 means not yet sampled, 1
        // means abyssal, 2 means not abyssal.
        byte[] abyssalColumns = new byte[OCEAN_SAMPLE_WIDTH * OCEAN_SAMPLE_WIDTH];
        // sinX depends only on x and cosZ only on z. Each factor is therefore computed once per
        // row, not once for each of the 256 columns.
        double[] sinX = new double[16];
        double[] cosZ = new double[16];
        for (int i = 0; i < 16; i++) sinX[i] = Math.sin((minX + i) * 0.027D);
        for (int i = 0; i < 16; i++) cosZ[i] = Math.cos((minZ + i) * 0.031D);
        int filledColumns = 0;

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                // Columns outside the abyssal biome are left untouched and do not count toward the
                // result.
                if (!isAbyssalMemoized(level, p, minX, minZ, dx, dz, abyssalColumns)) continue;
                int x = minX + dx;
                int z = minZ + dz;

                int shore = 0;
                // Probes the four axis neighbours at each radius, and the break stops at the first
                // radius that found a shore. Example: if the nearest non-abyssal column is 12
                // blocks east, the column passes radius 8 and gets shore 16.
                for (int radius : SHORE_SAMPLE_RADII) {
                    if (shore != 0) break;
                    if (!isAbyssalMemoized(level, p, minX, minZ, dx + radius, dz, abyssalColumns)
                            || !isAbyssalMemoized(level, p, minX, minZ, dx - radius, dz, abyssalColumns)
                            || !isAbyssalMemoized(level, p, minX, minZ, dx, dz + radius, abyssalColumns)
                            || !isAbyssalMemoized(level, p, minX, minZ, dx, dz - radius, abyssalColumns)) {
                        shore = radius;
                    }
                }

                // The deep floor ripples between 43 and 53. The product of the cached sine and
                // cosine lies in -1 to 1; it is multiplied by 5, floored and added to 48.
                int deepFloor = 48 + Mth.m_14107_(5.0D * sinX[dx] * cosZ[dz]);
                // Nearer shores give shallower floors: 130 at radius 8, 104 at 16 and 76 at 24. A
                // column whose three radii all see only abyssal columns gets the rippled deep
                // floor. A floor of 130 lies above ABYSSAL_SEA_LEVEL, so such a column gets seabed
                // and air but no water.
                int shelfFloor = shore == 8 ? 130 : shore == 16 ? 104 : shore == 24 ? 76 : deepFloor;
                int floorY = Math.max(minFloor, shelfFloor);
                int nativeSurface = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                // Clears up to one above the generated surface, or at least up to sea level,
                // capped at maxTop. Any terrain above sea level in an abyssal column is therefore
                // removed.
                int carveTop = Math.min(maxTop, Math.max(ABYSSAL_SEA_LEVEL, nativeSurface + 1));
                // Starts 3 below the floor, or at the generated surface when that is lower, to lay
                // solid seabed. Example: floor 48 and surface 90 give seabed from 45 to 48, water
                // from 49 to 128 and no air.
                for (int y = Math.min(floorY - 3, nativeSurface); y <= carveTop; y++) {
                    p.m_122178_(x, y, z);
                    BlockState want = y <= floorY ? seabed : y <= ABYSSAL_SEA_LEVEL ? seawater : air;
                    // Writes only when the state differs, with flag 2, so running the same chunk
                    // again changes nothing.
                    if (!level.m_8055_(p).equals(want)) {
                        level.m_7731_(p, want, 2);
                    }
                }
                // Counts every abyssal column, whether or not any block changed.
                filledColumns++;
            }
        }
        if (PROFILE_ABYSSAL_WORLDGEN) profileOceanChunk(started, filledColumns);
        // True when the chunk held at least one abyssal column.
        return filledColumns != 0;
    }

    /**
     * Biome test for the column at offset dx, dz from the chunk corner; after the first lookup the
     * answer comes from the cache. Offsets range from -24 to 39, because shore probes reach 24
     * past the chunk's 0 to 15.
     */
    private static boolean isAbyssalMemoized(WorldGenLevel level, BlockPos.MutableBlockPos p,
            int originX, int originZ, int dx, int dz, byte[] abyssalColumns) {
        // Shifts the offsets by the margin, so -24 maps to row 0 and 39 to row 63. dx = 0, dz = 0
        // lands at 24 * 64 + 24 = 1560.
        int index = (dx + OCEAN_SAMPLE_MARGIN) * OCEAN_SAMPLE_WIDTH + dz + OCEAN_SAMPLE_MARGIN;
        byte cached = abyssalColumns[index];
        // Zero is the unsampled marker, so only the stored values 1 and 2 count as cached answers.
        if (cached != 0) return cached == 1;
        // Samples at a fixed height of 115, so the answer does not depend on the column's terrain.
        p.m_122178_(originX + dx, ABYSSAL_SEA_LEVEL - 13, originZ + dz);
        boolean abyssal = level.m_204166_(p).m_203565_(ABYSSAL_BIOME);
        abyssalColumns[index] = (byte) (abyssal ? 1 : 2);
        return abyssal;
    }

    /**
     * Adds one call's column count and elapsed time, then logs the cumulative figures on every
     * 128th call.
     */
    private static void profileOceanChunk(long startedAt, int filledColumns) {
        OCEAN_PROFILE_COLUMNS.addAndGet(filledColumns);
        long total = OCEAN_PROFILE_NANOS.addAndGet(System.nanoTime() - startedAt);
        long chunks = OCEAN_PROFILE_CHUNKS.incrementAndGet();
        // When the low seven bits are zero, the count is a multiple of 128.
        if ((chunks & 127L) == 0L) {
            // Mean over all calls so far, converted from nanoseconds. Example: 256,000,000 ns over
            // 128 calls gives 2.000 ms.
            double meanMs = total / (chunks * 1_000_000.0D);
            // Locale.ROOT keeps the decimal point a dot under any system locale.
            SymbiotesUnleashed.LOGGER.info(
                    "[Black Expanse worldgen] ocean feature: {} invocations, {} abyssal columns, mean {} ms/invocation",
                    chunks, OCEAN_PROFILE_COLUMNS.get(), String.format(Locale.ROOT, "%.3f", meanMs));
        }
    }

    /**
     * True for every biomass state, including each ossified and pulsating variant. The landscape
     * checks and the crater carver both use it to tell biomass from other terrain.
     */
    static boolean isBiomass(BlockState state) {
        return state.m_60713_(BlackExpanseContent.DEAD_BIOMASS.get())
                || state.m_60713_(BlackExpanseContent.VEIN_BIOMASS.get())
                || state.m_60713_(BlackExpanseContent.DORMANT_BIOMASS.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS.get())
                || state.m_60713_(BlackExpanseContent.HARDENED_BIOMASS.get())
                || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS.get())
                || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_01.get())
                || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_02.get())
                || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_03.get())
                || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_04.get())
                || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_05.get())
                || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_06.get())
                || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_07.get())
                || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_08.get())
                || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_09.get())
                || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS_VARIANT_10.get())
                || state.m_60713_(BlackExpanseContent.ROYAL_BIOMASS.get())
                || state.m_60713_(BlackExpanseContent.LIVING_BIOMASS.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_01.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_02.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_03.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_04.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_05.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_06.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_07.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_08.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_09.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_10.get());
    }

    /**
     * Accepts pulsating biomass and its ten variants only; isBiomass accepts each of them too.
     */
    private static boolean isPulsatingTendril(BlockState state) {
        return state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_01.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_02.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_03.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_04.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_05.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_06.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_07.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_08.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_09.get())
                || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS_VARIANT_10.get());
    }

    /**
     * Shapes a bowl centred on the world origin, one chunk per call. Returns false for chunks out
     * of range and for chunks where every column was skipped.
     */
    private static boolean carveArrivalCraterChunk(WorldGenLevel level, BlockPos chunkOrigin) {
        int minX = Math.floorDiv(chunkOrigin.m_123341_(), 16) * 16;
        int minZ = Math.floorDiv(chunkOrigin.m_123343_(), 16) * 16;
        // Handles only the 4 by 4 chunks whose corners lie from -32 to 16 on both axes. They cover
        // -32 to 31, which contains the largest possible reach of 27.
        if (minX < -32 || minX > 16 || minZ < -32 || minZ > 16) return false;
        BlockState wetFloor = BlackExpanseContent.LIVING_BIOMASS.get().m_49966_();
        BlockState rim = BlackExpanseContent.HARDENED_BIOMASS.get().m_49966_();
        BlockState vein = BlackExpanseContent.VEIN_BIOMASS.get().m_49966_();
        boolean carved = false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                // Angle and distance use the column centre, offset by +0.5. The bowl is therefore
                // symmetric about the corner point where the four central chunks meet.
                double angle = Math.atan2(z + 0.5D, x + 0.5D);
                double dist = Math.hypot(x + 0.5D, z + 0.5D);
                // Wavy rim radius: 20 plus up to 1.2 and 0.8 from two angular ripples, so between
                // 18 and 22 blocks.
                double irregular = 20.0D + 1.2D * Math.sin(angle * 5.0D) + 0.8D * Math.sin(angle * 9.0D);
                // Nothing changes beyond the rim plus a 5-block blend band.
                if (dist > irregular + 5.0D) continue;
                // Takes the surface as one below the WORLD_SURFACE_WG height.
                int nativeSurface = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                // Columns whose surface lies below 8 are skipped.
                if (nativeSurface < 8) continue;
                // t is 0 within 8 blocks of the centre and reaches 1 at the rim. The max keeps the
                // divisor at least 1.
                double t = Mth.m_14008_((dist - 8.0D) / Math.max(1.0D, irregular - 8.0D), 0.0D, 1.0D);
                // Smoothstep flattens both the bottom and the rim: t = 0.5 gives 0.5, and t = 0.25
                // gives 0.156.
                double smooth = t * t * (3.0D - 2.0D * t);
                // The floor rises from 98 at the centre to 116 at the rim.
                double targetTop = BlackExpanseWorldgen.ABYSSAL_SEA_LEVEL - 30.0D + 18.0D * smooth;
                // Inside the blend band the bowl eases into the native terrain. At 2.5 blocks past
                // the rim, blend is 0.5, so the top is the mean of the rim height and the surface
                // height.
                if (dist > irregular) {
                    double blend = Mth.m_14008_((dist - irregular) / 5.0D, 0.0D, 1.0D);
                    targetTop = targetTop * (1.0D - blend) + nativeSurface * blend;
                }
                // Rounded to the nearest block and clamped to 6 through 220.
                int top = Mth.m_14045_(Mth.m_14107_(targetTop + 0.5D), 6, 220);
                // One range serves both cases: cutting down from a higher surface and filling up
                // to a higher target. It adds 3 blocks of base below the lower of the two.
                for (int y = Math.min(nativeSurface, top) - 3; y <= Math.max(nativeSurface, top); y++) {
                    // Skips y of 3 or less and anything at or above the value of m_151558_().
                    if (y <= 3 || y >= level.m_151558_()) continue;
                    p.m_122178_(x, y, z);
                    BlockState existing = level.m_8055_(p);
                    // Above the target only biomass is removed; any other block there is kept.
                    if (y > top) {
                        if (isBiomass(existing)) level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                        continue;
                    }
                    // At or below the target, only states passing m_60795_() or biomass are
                    // replaced, so foreign blocks survive inside the bowl.
                    if (!existing.m_60795_() && !isBiomass(existing)) continue;
                    // The top layer is rim within 2 blocks of the edge and wet floor inside it. In
                    // the two layers below, a column gets vein where (x*31 xor z*17) mod 9 is 0,
                    // and rim elsewhere. Column 0, 0 hashes to 0 and gets vein.
                    BlockState replacement = y == top ? (dist > irregular - 2.0D ? rim : wetFloor)
                            : y >= top - 2 && Math.floorMod(x * 31 ^ z * 17, 9) == 0 ? vein : rim;
                    // States that already match are not rewritten.
                    if (!existing.equals(replacement)) level.m_7731_(p, replacement, 2);
                }
                // Set for every column reached, even if no block changed.
                carved = true;
            }
        }
        return carved;
    }

    /**
     * Single write point for the growth shapes. It refuses y below 5, y within 1 of the value of
     * m_151558_(), and any position whose current state fails m_60795_(). It reports whether it
     * wrote.
     */
    private static boolean putAirOnly(WorldGenLevel level, BlockPos pos, BlockState state) {
        if (pos.m_123342_() < 5 || pos.m_123342_() >= level.m_151558_() - 1
                || !level.m_8055_(pos).m_60795_()) return false;
        level.m_7731_(pos, state, 2);
        return true;
    }

    /**
     * Grows a leaning, wobbling column that narrows upward. Once the height check passes it
     * returns true, even if putAirOnly refused every block.
     */
    private static boolean createSpire(WorldGenLevel level, BlockPos base, RandomSource random) {
        // Height is 30 to 74, clipped to leave 2 blocks below the top bound. Fewer than 8
        // available layers rejects the spire.
        int height = Math.min(30 + random.m_188503_(45), level.m_151558_() - base.m_123342_() - 2);
        if (height < 8) return false;
        // Drawn once, the seed sets the lean scale, the wobble phase and the root layers for the
        // whole spire.
        int seed = random.m_188503_(10_000);
        BlockState shell = BlackExpanseContent.HARDENED_BIOMASS.get().m_49966_();
        BlockState vein = BlackExpanseContent.VEIN_BIOMASS.get().m_49966_();
        BlockState roots = BlackExpanseContent.BIOMASS_ROOTS.get().m_49966_();
        double bend = random.m_188500_() * Math.PI * 2.0D;
        for (int y = 0; y < height; y++) {
            // Lean grows with the square of the fraction climbed and ends 2 to 5 blocks (2 plus
            // seed mod 4) out in the bend direction. The added sine and cosine wobble stays within
            // 0.9 blocks.
            double lean = (double) y * y / ((double) height * height) * (2.0D + (seed % 4));
            int ox = Mth.m_14107_(Math.cos(bend) * lean + Math.sin(y * 0.14D + seed) * 0.9D);
            int oz = Mth.m_14107_(Math.sin(bend) * lean + Math.cos(y * 0.12D + seed) * 0.9D);
            // Radius is 2 for the first five layers, 1 up to a third of the height, then a single
            // block.
            int radius = y < 5 ? 2 : (y < height * 0.34D ? 1 : 0);
            BlockPos centre = base.m_7918_(ox, y, oz);
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // The +1 rounds the disc out. Radius 2 takes 21 cells, including (2,1) but not
                    // (2,2); radius 1 takes the full 3 by 3.
                    if (dx * dx + dz * dz <= radius * radius + 1) {
                        putAirOnly(level, centre.m_7918_(dx, 0, dz), (y % 7 == 0) ? vein : shell);
                    }
                }
            }
            // Places at most one root per eleven layers, on the layers matching seed mod 11, never
            // within 8 of either end.
            if (y > 8 && y < height - 8 && y % 11 == (seed % 11)) putAirOnly(level, centre.m_7918_(1, 0, 1), roots);
        }
        return true;
    }

    /**
     * Grows a swaying trunk with splayed base buttresses, then rising branches that end in
     * membrane blobs, and sometimes a hanging wood strand. It returns true once the trunk check
     * passes.
     */
    private static boolean createTree(WorldGenLevel level, BlockPos base, RandomSource random) {
        // Shared by the plain and tendril tree kinds; tendril trees are only
        // placed on pulsating biomass.
        int trunk = Math.min(19 + random.m_188503_(18), level.m_151558_() - base.m_123342_() - 3);
        // Trunk is 19 to 36, clipped to leave 3 below the top bound; anything shorter than 8 is
        // rejected.
        if (trunk < 8) return false;
        double phase = random.m_188500_() * Math.PI * 2;
        BlockState wood = BlackExpanseContent.BIOMASS_ROOTS.get().m_49966_();
        BlockState vein = BlackExpanseContent.VEIN_BIOMASS.get().m_49966_();
        BlockState leaf = BlackExpanseContent.NURSERY_MEMBRANE.get().m_49966_();
        for (int y = 0; y < trunk; y++) {
            // Sway in x and z scales with the fraction climbed, so the base stands vertical and
            // the top drifts up to 2 blocks.
            double sway = Math.sin(y * 0.13D + phase) * ((double) y / trunk) * 2.0D;
            BlockPos p = base.m_7918_(Mth.m_14107_(sway), y, Mth.m_14107_(Math.cos(y * 0.11D + phase) * (double) y / trunk * 2.0D));
            putAirOnly(level, p, y % 6 == 0 ? vein : wood);
            // Four buttresses surround the bottom six layers and pull in as they rise. At y = 0
            // they sit floor(2.4) = 2 out; at y = 5, floor(0.4) = 0 puts them on the trunk cell
            // itself.
            if (y < 6) for (int k = 0; k < 4; k++) {
                double a = k * Math.PI * 0.5 + phase;
                putAirOnly(level, p.m_7918_(Mth.m_14107_(Math.cos(a) * (6 - y) * 0.4), 0, Mth.m_14107_(Math.sin(a) * (6 - y) * 0.4)), wood);
            }
        }
        // Four to seven branches.
        int branches = 4 + random.m_188503_(4);
        for (int i = 0; i < branches; i++) {
            // Consecutive branches are about 2.4 radians apart plus up to 0.35 of jitter, so they
            // do not line up around the trunk.
            double a = phase + i * 2.39996D + random.m_188500_() * 0.35D;
            // Branches start between half and about five-sixths of the trunk height; the max keeps
            // the bound positive. Length is 5 to 10.
            int start = trunk / 2 + random.m_188503_(Math.max(1, trunk / 3)), len = 5 + random.m_188503_(6);
            // The leaf tip sits at the branch's horizontal end, 2 + len/3 above its start. That is
            // above the last branch block at start + floor(len * 0.35); with len 10 that is 5
            // against 3.
            int ex = Mth.m_14107_(Math.cos(a) * len), ez = Mth.m_14107_(Math.sin(a) * len), ey = start + 2 + len / 3;
            BlockPos tip = base.m_7918_(ex, ey, ez);
            for (int s = 0; s <= len; s++) {
                BlockPos p = base.m_7918_(Mth.m_14107_(Math.cos(a) * s), start + Mth.m_14107_(s * 0.35D),
                        Mth.m_14107_(Math.sin(a) * s));
                putAirOnly(level, p, s % 4 == 0 ? vein : wood);
            }
            // Flattened leaf blob, with dy weighted triple. The middle layer reaches (2,1), and
            // the layers above and below reach (2,0) and (1,1). A quarter of the cells are
            // skipped, and one in five placed blocks is vein.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = -1; dy <= 1; dy++)
                if (dx * dx + dz * dz + dy * dy * 3 <= 7 && random.m_188503_(4) != 0)
                    putAirOnly(level, tip.m_7918_(dx, dy, dz), random.m_188503_(5) == 0 ? vein : leaf);
            // Half the branches hang a wood strand below the tip. The bound is redrawn on every
            // test: the first three blocks always pass, each further block needs a fresh draw to
            // allow it, and the strand never exceeds 6.
            if (random.m_188499_()) for (int d = 1; d <= 3 + random.m_188503_(4); d++)
                putAirOnly(level, tip.m_6625_(d), wood);
        }
        return true;
    }

    /**
     * Radiating surface roots; always returns true.
     */
    private static boolean createRoots(WorldGenLevel level, BlockPos base, RandomSource random) {
        BlockState root = BlackExpanseContent.BIOMASS_ROOTS.get().m_49966_();
        BlockState vein = BlackExpanseContent.VEIN_BIOMASS.get().m_49966_();
        // Two to five stems, each 5 to 16 blocks long, in a random direction.
        int stems = 2 + random.m_188503_(4);
        for (int i = 0; i < stems; i++) {
            double angle = random.m_188500_() * Math.PI * 2;
            int length = 5 + random.m_188503_(12);
            for (int j = 0; j < length; j++) {
                // Steps 0.6 blocks outward per index, so consecutive indices sometimes round to
                // the same cell.
                int x = Mth.m_14107_(Math.cos(angle) * j * 0.6D);
                int z = Mth.m_14107_(Math.sin(angle) * j * 0.6D);
                // Height rises 0.25 per step, plus a sine bob of up to 3 blocks. Stems therefore
                // arch upward and then sink back toward the base. Vein falls at indices 0, 6 and
                // 12.
                int y = Mth.m_14107_(Math.sin(j * 0.32D) * 3.0D + j * 0.25D);
                putAirOnly(level, base.m_7918_(x, y, z), j % 6 == 0 ? vein : root);
            }
        }
        return true;
    }

    /**
     * Row of arched ribs; always returns true.
     */
    private static boolean createBones(WorldGenLevel level, BlockPos base, RandomSource random) {
        BlockState bone = BlackExpanseContent.OSSIFIED_BIOMASS.get().m_49966_();
        // Three to six ribs, anchored 4 blocks apart along a random line from the origin.
        int ribs = 3 + random.m_188503_(4);
        double offsetAngle = random.m_188500_() * Math.PI * 2;
        for (int i = 0; i < ribs; i++) {
            BlockPos anchor = base.m_7918_(Mth.m_14107_(Math.cos(offsetAngle) * i * 4.0D), 0, Mth.m_14107_(Math.sin(offsetAngle) * i * 4.0D));
            // Each rib runs at right angles to the line of anchors.
            double direction = offsetAngle + Math.PI / 2.0D;
            int length = 7 + random.m_188503_(8);
            for (int step = 0; step < length; step++) {
                // length is at least 7, so the divisor is at least 6 and t runs exactly from 0 to
                // 1.
                double t = (double) step / (length - 1);
                // The arch peaks at 8 or 9 at mid-rib. The random term is redrawn on every step,
                // so the crest can jump by one.
                int lift = Mth.m_14107_(Math.sin(t * Math.PI) * (8 + random.m_188503_(2)));
                // (t - 0.5) * length centres the rib on its anchor, spanning from -length/2 to
                // +length/2.
                int forward = Mth.m_14107_(Math.cos(direction) * (t - 0.5D) * length);
                int side = Mth.m_14107_(Math.sin(direction) * (t - 0.5D) * length);
                putAirOnly(level, anchor.m_7918_(forward, lift, side), bone);
            }
        }
        return true;
    }
}
