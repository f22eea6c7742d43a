/*
 * Drives Black Expanse content inside the live symbiote void dimension. Small helpers set and test
 * single blocks there, place worldgen features the way feature placement does, and move a freshly
 * bonded guardian host in and out. The tests cover zone terrain conversion on entering, the
 * throne-court warning and judgment, feature placement rules, the dormant heart landmark, the
 * hollow spire chest and the cliff tunnel carver's per-block rule. Each test that enters removes
 * nearby masses and takes the host back out in finally, since the same player serves later tests.
 */
package com.obdenix.symbiotesunleashed;

import static com.obdenix.symbiotesunleashed.BlackExpanseContent.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.portal.SymbiotePortalEvents;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import java.lang.reflect.Method;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.junit.jupiter.api.Test;

/** Job 18: Black Expanse content, worldgen features, carver, biome interactions, terrain data, events. */
class BlackExpanseTest {
    static {
        // Starting the game when the class loads means the dimension and the statically imported
        // content exist before any helper or test touches them.
        Game.game();
    }

    static ServerLevel expanse() {
        return Game.game().server.m_129880_(SymbiotePortalEvents.SYMBIOTE_VOID);
    }

    static void set(BlockPos pos, Block block) {
        // Flag 2 only notifies clients, so these test edits do not trigger neighbour updates that
        // could change the surrounding terrain.
        expanse().m_7731_(pos, block.m_49966_(), 2);
    }

    static boolean is(BlockPos pos, Block block) {
        return expanse().m_8055_(pos).m_60713_(block);
    }

    /** Places the feature as the game's feature placement does: through its place method with a context. */
    static boolean place(Feature<NoneFeatureConfiguration> feature, BlockPos origin) {
        // The random source is seeded from the packed origin, so a given origin always yields the
        // same shape and the assertions repeat run to run.
        return feature.m_142674_(new FeaturePlaceContext<>(expanse(), RandomSource.m_216335_(origin.m_121878_()), origin, NoneFeatureConfiguration.INSTANCE));
    }

    static ServerPlayer enter(double x, double z) {
        // Releasing and then binding the guardian variant gives every entering test the same bond,
        // whatever an earlier test left behind.
        Game.run("/symbiote release");
        Game.run("/symbiote variant set guardian");
        ServerPlayer player = Game.player();
        player.m_8999_(expanse(), x, 64.0D, z, 0.0F, 0.0F);
        return player;
    }

    static void leave(ServerPlayer player) {
        // Masses within 64 blocks of the host are discarded first, so guards or spawns from this
        // test do not linger in the dimension for later tests.
        for (SymbioteMassEntity mass : expanse().m_45976_(SymbioteMassEntity.class, player.m_20191_().m_82400_(64.0D))) mass.m_146870_();
        player.m_8999_(Game.game().server.m_129783_(), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        Game.run("/symbiote release");
    }

    @Test
    void enteringWakesTheExpanseAndLoadedChunksTakeTheirZoneTerrain() {
        ServerLevel level = expanse();
        // Chunks 6,6 and 7,6 lie in the Bone Wastes; 7,6 is laid with end stone, 6,6 keeps its native biomass.
        int x0 = 112, z0 = 96;
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 60; y <= 63; y++) set(new BlockPos(x0 + x, y, z0 + z), Blocks.f_50259_);
        ServerPlayer player = enter(104.5D, 104.5D);
        try {
            // Clearing both keys makes the next tick count as the first one inside, which must
            // raise awareness to exactly 2.
            player.getPersistentData().m_128473_("SU_BlackExpanseWasInside");
            player.getPersistentData().m_128473_("SU_BlackExpanseAwareness");
            Game.tick(1);
            assertEquals(2, BlackExpanseEvents.awareness(player), "the first tick inside draws the world's attention");
            Game.tick(120);
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                for (int y = 60; y <= 63; y++) assertTrue(BlackExpanseWorldgen.isBiomass(level.m_8055_(new BlockPos(x0 + x, y, z0 + z))), "end stone became biomass");
                // top scans chunk 6,6 at y 63, which this test never set, so whatever dresses it
                // there comes from the zone conversion alone.
                BlockPos top = new BlockPos(96 + x, 63, 96 + z);
                assertTrue(is(top, OSSIFIED_BIOMASS.get()) || is(top, DEAD_BIOMASS.get()), "native ground is re-dressed as the Bone Wastes, top layer included");
            }
            BlackExpanseTerrainData data = BlackExpanseTerrainData.get(level);
            assertTrue(data.isConverted(ChunkPos.m_45589_(7, 6)) && data.isConverted(ChunkPos.m_45589_(6, 6)));
        } finally {
            leave(player);
        }
    }

    @Test
    void lingeringOnTheThroneCourtBringsJudgmentAndGuards() {
        ServerLevel level = expanse();
        // 5650, 5950 lies in the Sovereign's Domain of the dimension's biome source.
        set(new BlockPos(5650, 63, 5950), CHITIN_BRICKS.get());
        // The host enters directly above the brick just set at y 63.
        ServerPlayer player = enter(5650.5D, 5950.5D);
        var data = player.getPersistentData();
        try {
            // Clearing all three keys makes warning and judgment timing start from this entry
            // rather than from an earlier visit.
            for (String key : new String[]{"SU_RoyalJudgmentEnd", "SU_RoyalCourtWarningEnd", "SU_RoyalJudgmentLastGuard"}) data.m_128473_(key);
            Game.tick(40);
            assertTrue(data.m_128454_("SU_RoyalCourtWarningEnd") > 0L, "a warning comes first");
            // A missing key also reads as 0, so this only proves judgment was not set within the
            // first 40 ticks.
            assertEquals(0L, data.m_128454_("SU_RoyalJudgmentEnd"));
            Game.tick(160);
            // Judgment is stored as an end time in game ticks, so after 200 ticks in total it must
            // still lie ahead of the level's current time.
            assertTrue(data.m_128454_("SU_RoyalJudgmentEnd") > level.m_46467_(), "staying brings judgment");
            // Guards are told apart from other masses by a persistent flag and are searched for
            // within 26 blocks of the host.
            assertFalse(level.m_6443_(SymbioteMassEntity.class, player.m_20191_().m_82400_(26.0D),
                    m -> m.getPersistentData().m_128471_("SU_RoyalJudgmentGuard")).isEmpty(), "judgment sends a guard");
        } finally {
            leave(player);
        }
    }

    @Test
    void landscapeFeaturesKeepTheirPlacementRules() {
        // spire and tree lie far out beyond 5000, while nearOrigin sits 20 blocks from 0, 0,
        // inside the 32-block exclusion the later message names.
        BlockPos spire = new BlockPos(5000, 64, 5000), nearOrigin = new BlockPos(20, 64, 0), tree = new BlockPos(5200, 64, 5000);
        set(spire.m_7495_(), DORMANT_BIOMASS.get());
        assertTrue(place(BlackExpanseWorldgen.SPIRE.get(), spire));
        assertTrue(is(spire, VEIN_BIOMASS.get()) && is(spire.m_6630_(1), HARDENED_BIOMASS.get()));
        set(nearOrigin.m_7495_(), DORMANT_BIOMASS.get());
        assertFalse(place(BlackExpanseWorldgen.SPIRE.get(), nearOrigin), "no shapes within 32 of the origin");
        set(new BlockPos(5100, 63, 5000), Blocks.f_50069_);
        assertFalse(place(BlackExpanseWorldgen.ROOTS.get(), new BlockPos(5100, 64, 5000)), "ground must be biomass");
        set(tree.m_7495_(), DORMANT_BIOMASS.get());
        // The same spot is tried twice, first on dormant and then on pulsating biomass, so only
        // the ground rule differs between failure and success.
        assertFalse(place(BlackExpanseWorldgen.TENDRIL_TREE.get(), tree), "tendril trees need pulsating ground");
        set(tree.m_7495_(), PULSATING_BIOMASS_VARIANT_03.get());
        assertTrue(place(BlackExpanseWorldgen.TENDRIL_TREE.get(), tree) && is(tree, VEIN_BIOMASS.get()));
    }

    @Test
    void dormantHeartLandmarkAwakensWithVeinBiomass() {
        BlockPos pos = new BlockPos(5400, 64, 5400), core = pos.m_6630_(1);
        set(pos.m_7495_(), DEAD_BIOMASS.get());
        assertTrue(place(BlackExpanseWorldgen.DORMANT_HEART.get(), pos));
        assertTrue(is(core, DORMANT_HEART_CORE.get()), "the landmark holds its dormant heart");
        // Offset 4, 0, 1 is about 4.12 from the origin column, inside a radius-5 disc; 5, 0, 1 at
        // about 5.10 is just outside, which the later check relies on.
        assertTrue(is(pos.m_7918_(4, 0, 1), DEAD_BIOMASS.get()), "outer floor band is dead biomass");
        ServerPlayer player = enter(5400.5D, 5402.5D);
        try {
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(VEIN_BIOMASS.get().m_5456_(), 2));
            // The use call hits the top face of the core at its centre, the way a right click
            // would, with two vein biomass in the main hand.
            player.f_8941_.m_7179_(player, expanse(), player.m_21205_(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(core), Direction.UP, core, false));
            assertTrue(is(core, BIOMASS_HEART.get()), "the core wakes into a heart");
            assertEquals(1, player.m_21205_().m_41613_(), "one vein biomass is fed");
            assertTrue(is(pos.m_7918_(4, 0, 1), LIVING_BIOMASS.get()), "the floor below is restored");
            assertFalse(is(pos.m_7918_(5, 0, 1), LIVING_BIOMASS.get()), "only the radius-5 disc");
        } finally {
            // The hand is emptied before leaving so the leftover vein biomass does not follow the
            // player into later tests.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            leave(player);
        }
    }

    @Test
    void hollowSpireKeepsItsLootChestInTheHollow() {
        BlockPos pos = new BlockPos(5800, 64, 5200);
        set(pos.m_7495_(), DEAD_BIOMASS.get());
        assertTrue(place(BlackExpanseWorldgen.HOLLOW_SPIRE.get(), pos));
        assertTrue(is(pos.m_6630_(2), Blocks.f_50087_), "the spire's chest stands in its hollow");
    }

    /** The game's carver calls its per-block hook for each cell of a tunnel; the test drives that hook. */
    @Test
    void cliffTunnelsCarveOnlyCoveredBiomassInTheBoneWastes() throws Exception {
        // The carver's per-block hook is reached by reflection with its exact parameter types, so
        // a change to that signature makes this lookup throw before any assertion runs.
        Method hook = WorldCarver.class.getDeclaredMethod("m_183633_", CarvingContext.class, Object.class, ChunkAccess.class, Function.class,
                CarvingMask.class, BlockPos.MutableBlockPos.class, BlockPos.MutableBlockPos.class, Aquifer.class, MutableBoolean.class);
        hook.setAccessible(true);
        Holder<Biome> bones = Biome.holder(new ResourceLocation("symbiotesunleashed", "bone_wastes"), 0.5F);
        Holder<Biome> dead = Biome.holder(new ResourceLocation("symbiotesunleashed", "black_expanse"), 0.5F);
        int x = 7000, z = 7000;
        // The column is biomass from y 64 to 130 with one other block at 119: from y 120 there are
        // ten biomass blocks above (121 to 130), from 121 only nine, which the carve cases below
        // rely on.
        for (int y = 64; y <= 130; y++) set(new BlockPos(x, y, z), y == 119 ? Blocks.f_50069_ : DORMANT_BIOMASS.get());
        LevelChunk chunk = new LevelChunk(expanse(), new ChunkPos(new BlockPos(x, 0, z)));
        // Each call passes the same carver, a biome function that returns the chosen biome for
        // every position, a fresh mask and the tested y, with null for the aquifer and the unused
        // config.
        java.util.function.BiPredicate<Integer, Holder<Biome>> carve = (y, biome) -> {
            try {
                return (Boolean) hook.invoke(BlackExpanseCliffCarvers.CLIFF_TUNNELS.get(), new CarvingContext(), null, chunk, (Function<BlockPos, Holder<Biome>>) p -> biome,
                        new CarvingMask(-64), new BlockPos.MutableBlockPos(x, y, z), new BlockPos.MutableBlockPos(), null, new MutableBoolean());
            } catch (ReflectiveOperationException e) {
                // Reflection failures are rethrown unchecked so the lambda fits BiPredicate.
                throw new IllegalStateException(e);
            }
        };
        assertTrue(carve.test(120, bones) && expanse().m_46859_(new BlockPos(x, 120, z)), "ten blocks of cover are enough");
        assertFalse(carve.test(121, bones), "nine are not");
        // y 115 is covered but below the 116 floor; the 118 case in the dead biome fails and, as
        // the last check shows, leaves its biomass in place.
        assertFalse(carve.test(115, bones), "below y 116 nothing is carved");
        assertFalse(carve.test(119, bones), "only biomass is carved");
        assertFalse(carve.test(118, dead), "only in the bone wastes");
        assertTrue(is(new BlockPos(x, 118, z), DORMANT_BIOMASS.get()));
    }
}
