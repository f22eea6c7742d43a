/*
 * Plays the Black Expanse portal loop on the running game. A bonded host who falls out of the End
 * lands in the Black Expanse at a gateway, and standing in its portal long enough sends the host
 * home. Block changes in the portal's plane collapse it, the Living Rift needs a nexus bit, and
 * outer End chunks receive the shell from the shipped records. The helpers bond the shared player
 * and clear the portal counters kept in its persistent data. Tests that leave the Overworld end in
 * goHome, and the gateway position is read from the Expanse's saved terrain data.
 */
package com.obdenix.symbiotesunleashed.portal;

import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.BlackExpanseContent;
import com.obdenix.symbiotesunleashed.BlackExpanseEvents;
import com.obdenix.symbiotesunleashed.BlackExpanseTerrainData;
import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.io.InputStream;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Job 17: End fall into the Black Expanse, the gateway, the portal exit, the Living Rift and the outer End shell. */
class SymbiotePortalTest {
    static ServerLevel level(net.minecraft.resources.ResourceKey<Level> key) {
        return Game.game().server.m_129880_(key);
    }

    /** Bonds the player as the variant and clears the portal counters another test may have left. */
    static ServerPlayer bonded(String variant) {
        Game.run("/symbiote release");
        Game.run("/symbiote variant set " + variant);
        // Leftover Ticks, Touch or Cooldown values from an earlier test would change how many
        // contact ticks are needed below.
        for (String key : new String[]{"Ticks", "Touch", "Cooldown"}) Game.player().getPersistentData().m_128473_("SU_SymbiotePortal" + key);
        return Game.player();
    }

    static void goHome(ServerPlayer player) {
        // Returns the player to the Overworld at 0.5, 64, 0.5 before releasing the bond, so the
        // next test starts at the same spot.
        player.m_8999_(level(Level.f_46428_), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
        player.f_19789_ = 0.0F;
        Game.run("/symbiote release");
    }

    /** Falls out of the End below y -16 and returns the gateway base the fall landed at. */
    static BlockPos fallIntoVoid(ServerPlayer player) {
        // y -20 is below the -16 threshold, so a single tick is enough for the fall to move the
        // host.
        player.m_8999_(level(Level.f_46430_), 300.5D, -20.0D, 300.5D, 0.0F, 0.0F);
        Game.tick(1);
        assertSame(level(SymbiotePortalEvents.SYMBIOTE_VOID), player.m_284548_(), "a bonded host falling out of the End lands in the Black Expanse");
        BlackExpanseTerrainData data = BlackExpanseTerrainData.get(player.m_284548_());
        return new BlockPos(data.gatewayBaseX(), data.gatewayBaseY(), data.gatewayBaseZ());
    }

    /** What the host does for an entity standing inside the block. */
    static void touch(ServerLevel level, BlockPos pos, ServerPlayer player) {
        BlockState state = level.m_8055_(pos);
        // Calls the block's own entity-inside hook directly, so the test decides exactly which
        // ticks count as contact.
        state.m_60734_().m_7892_(state, level, pos, player);
    }

    @Test
    void endFallReachesTheGatewayAndThePortalLeadsHome() {
        ServerPlayer player = bonded("guardian");
        try {
            // The portal centre sits 7 blocks above the gateway base.
            BlockPos base = fallIntoVoid(player), centre = base.m_6630_(7);
            ServerLevel level = player.m_284548_();
            assertTrue(SymbiotePortalShape.isPortal(level.m_8055_(centre)), "the gateway holds a portal");
            assertTrue(level.m_8055_(base.m_7918_(-7, 6, 0)).m_60713_(BlackExpanseContent.LIVING_BIOMASS.get()), "in a living biomass frame");
            // The host arrives at x 0.5, z 2.5, not at the x 300.5, z 300.5 it fell from in the
            // End.
            assertEquals(0.5D, player.m_20185_(), 1.0E-6);
            assertEquals(2.5D, player.m_20189_(), 1.0E-6);
            // These 40 contact ticks fall inside the arrival cooldown and must not count, and the
            // 70 quiet ticks that follow outlast it.
            for (int i = 0; i < 40; i++) { touch(level, centre, player); Game.tick(1); }
            Game.tick(70);
            // 31 counted contact ticks; the next touch, the 32nd, is the threshold checked below.
            for (int i = 0; i < 31; i++) { touch(level, centre, player); Game.tick(1); }
            assertSame(level, player.m_284548_(), "contact during the arrival cooldown and 31 ticks after it are not enough");
            touch(level, centre, player);
            assertSame(level(Level.f_46428_), player.m_284548_(), "the 32nd tick of contact sends the host home");
            assertEquals(0.5D, player.m_20185_(), 1.0E-6);
        } finally {
            goHome(player);
        }
    }

    @Test
    void portalCollapsesOnlyOnInPlaneChangesAndAGoneGatewayIsBuiltAgain() {
        ServerPlayer player = bonded("guardian");
        try {
            BlockPos base = fallIntoVoid(player), centre = base.m_6630_(7);
            ServerLevel level = player.m_284548_();
            // Per the assertion message, this neighbour lies in front of the plane, so placing and
            // then removing a block there must leave the portal standing.
            level.m_7731_(centre.m_122019_(), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(centre.m_122019_(), Blocks.f_50016_.m_49966_(), 3);
            assertTrue(SymbiotePortalShape.isPortal(level.m_8055_(centre)), "changes in front of the plane leave the portal");
            // This neighbour lies in the plane; stone there collapses the centre and also the cell
            // at base -5, 3, 0, so the whole connected portal goes.
            level.m_7731_(centre.m_122029_(), Blocks.f_50069_.m_49966_(), 3);
            assertFalse(SymbiotePortalShape.isPortal(level.m_8055_(centre)), "a foreign block in the plane collapses it");
            assertFalse(SymbiotePortalShape.isPortal(level.m_8055_(base.m_7918_(-5, 3, 0))), "the whole cluster goes");
            // Leaving, rebonding and falling again finds the saved gateway without its portal,
            // which must then be rebuilt.
            goHome(player);
            bonded("guardian");
            assertTrue(SymbiotePortalShape.isPortal(level.m_8055_(fallIntoVoid(player).m_6630_(7))), "a saved gateway without its portal is rebuilt");
        } finally {
            goHome(player);
        }
    }

    @Test
    void livingRiftNeedsThePassageNexus() {
        ServerPlayer player = bonded("all_black");
        ServerLevel level = player.m_284548_();
        // With yaw 0 the host faces +z, and the rift is checked at 40, 63, 45, one block below the
        // feet and about 5 blocks ahead.
        player.m_7678_(40.5D, 64.0D, 40.5D, 0.0F, 0.0F);
        BlockPos base = new BlockPos(40, 63, 45);
        try {
            var profile = SymbioteTracker.get(level).peek(player.m_20148_());
            // Bit 2 alone does not open the rift; adding bit 3, the Passage Nexus per the
            // assertion message, does.
            profile.allBlackNexusMask = 1 << 2;
            BlackExpanseEvents.useLivingRift(player);
            assertFalse(level.m_8055_(base).m_60713_(BlackExpanseContent.RIFT_FRAME.get()), "no rift without the Passage Nexus");
            profile.allBlackNexusMask |= 1 << 3;
            BlackExpanseEvents.useLivingRift(player);
            // The rift is 5 wide and 7 tall: rows 0 and 6 and the columns at w = ±2 are frame, and
            // the 3 by 5 interior is portal.
            for (int h = 0; h < 7; h++) for (int w = -2; w <= 2; w++) {
                BlockState state = level.m_8055_(base.m_7918_(w, h, 0));
                assertTrue(h == 0 || h == 6 || Math.abs(w) == 2 ? state.m_60713_(BlackExpanseContent.RIFT_FRAME.get()) : SymbiotePortalShape.isPortal(state));
            }
            // The block entity at w -1, h 1, the bottom-left interior cell, is the master and
            // lists all 15 interior cells.
            assertEquals(15, ((SymbiotePortalBlockEntity) level.m_7702_(base.m_7918_(-1, 1, 0))).getWorldCells().size(), "the master holds the whole portal");
        } finally {
            // Restores stone on the floor row and air above with flag 2, whether or not the rift
            // was built.
            for (int h = 0; h < 7; h++) for (int w = -2; w <= 2; w++) level.m_7731_(base.m_7918_(w, h, 0), (h == 0 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(), 2);
            goHome(player);
        }
    }

    /** The outer End shell is pasted record by record from the shipped .bin and .palette. */
    @Test
    void outerEndIslandGetsTheAncientCityPortalShell() throws Exception {
        ServerLevel end = level(Level.f_46430_);
        BlockPos origin = null;
        // Posts a chunk load event for fabricated chunks from chunk x 70 and z -100 onward,
        // running queued server tasks after each so deferred work happens. The search stops at the
        // first chunk whose probe at 5 blocks back from its corner at y 49, or at +9, +1, +13 from
        // that, fails the level's check.
        for (int cx = 70; origin == null && cx < 400; cx++) for (int cz = -100; origin == null && cz < 100; cz++) {
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(new LevelChunk(end, new ChunkPos(cx, cz)), end, false));
            Game.game().server.runTasks();
            BlockPos candidate = new BlockPos(cx * 16 - 5, 49, cz * 16 - 5);
            if (!end.m_46859_(candidate) || !end.m_46859_(candidate.m_7918_(9, 1, 13))) origin = candidate;
        }
        assertNotNull(origin, "some rare outer chunk gets the shell");
        byte[] data;
        List<String> palette;
        try (InputStream in = getClass().getResourceAsStream("/data/symbiotesunleashed/portal/ancient_city_portal.bin")) { data = in.readAllBytes(); }
        try (InputStream in = getClass().getResourceAsStream("/data/symbiotesunleashed/portal/ancient_city_portal.palette")) {
            // Blank lines are dropped so list positions match the loader's palette indices.
            palette = new String(in.readAllBytes()).lines().filter(l -> !l.isBlank()).toList();
        }
        // i + 3 < length stops before a partial record, and masking with 255 keeps offsets and
        // indices above 127 positive.
        for (int i = 0; i + 3 < data.length; i += 4) {
            BlockPos pos = origin.m_7918_(data[i] & 255, data[i + 1] & 255, data[i + 2] & 255);
            // Compares the registry id of the block found with the palette line, so it assumes
            // each line is a bare id with no properties.
            assertEquals(palette.get(data[i + 3] & 255), ForgeRegistries.BLOCKS.getKey(end.m_8055_(pos).m_60734_()).toString(), "record " + i / 4);
        }
    }
}
