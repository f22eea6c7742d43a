/*
 * Moves players between the overworld and the SYMBIOTE_VOID level using counters kept in each
 * player's persistent data. While a player stands in a void-level portal, touchPortal counts one
 * per game tick, and after 32 ticks in a row returnHome sends them beside their overworld respawn
 * point or to world spawn. onPlayerTick counts the cooldown down and resets the touch counter when
 * contact stops. It also sends eligible players who drop to Y -16 or lower in Level.f_46430_ into
 * the void, at a gateway that ensureVoidGateway finds, reuses or builds. Both transfers set the
 * transferring flag, zero the counter and start a 100-tick cooldown.
 */
package com.obdenix.symbiotesunleashed.portal;

import com.obdenix.symbiotesunleashed.BlackExpanseContent;
import com.obdenix.symbiotesunleashed.BlackExpanseTerrainData;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterEvents;
import com.obdenix.symbiotesunleashed.symbiote.personality.LivingSymbioteMind;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SymbiotePortalEvents {
    public static final ResourceKey<Level> SYMBIOTE_VOID = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("symbiotesunleashed", "symbiote_void"));

    private static final String TAG_TICKS = "SU_SymbiotePortalTicks";
    /**
     * Game time of the last counted touch; touchPortal uses it to count at most once per tick, and
     * onPlayerTick uses it to see that contact stopped.
     */
    private static final String TAG_TOUCH = "SU_SymbiotePortalTouch";
    /**
     * Ticks left before another transfer may start; set to 100 by each transfer and lowered by one
     * per player tick.
     */
    private static final String TAG_COOLDOWN = "SU_SymbiotePortalCooldown";
    /**
     * True only while a teleport runs and cleared in a finally block, so touches or tick checks
     * fired during the move return early instead of starting a second transfer.
     */
    private static final String TAG_TRANSFERRING = "SU_SymbiotePortalTransferring";
    private static final int TELEPORT_TICKS = 32;
    private static final double END_VOID_ENTRY_Y = -16.0D;

    private SymbiotePortalEvents() {
    }

    /**
     * Counts portal contact only for players in the void level. Several portal blocks can call
     * this in one tick, so only the first call per game time counts. Example: touching every tick
     * from zero, the count hits 32 on the 32nd tick, resets to 0 and returnHome runs.
     */
    public static void touchPortal(ServerLevel level, BlockPos portalPos, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || !level.m_46472_().equals(SYMBIOTE_VOID)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(TAG_TRANSFERRING)) {
            return;
        }

        long gameTime = level.m_46467_();
        if (data.m_128454_(TAG_TOUCH) == gameTime) {
            return;
        }
        data.m_128356_(TAG_TOUCH, gameTime);

        int cooldown = data.m_128451_(TAG_COOLDOWN);
        // During the cooldown contact never builds up, so a player who arrives standing in a
        // portal needs a fresh 32-tick count once it ends.
        if (cooldown > 0) {
            data.m_128405_(TAG_TICKS, 0);
            return;
        }

        int ticks = Math.min(TELEPORT_TICKS, data.m_128451_(TAG_TICKS) + 1);
        data.m_128405_(TAG_TICKS, ticks);
        if (ticks >= TELEPORT_TICKS) {
            data.m_128405_(TAG_TICKS, 0);
            returnHome(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        int cooldown = data.m_128451_(TAG_COOLDOWN);
        if (cooldown > 0) {
            data.m_128405_(TAG_COOLDOWN, cooldown - 1);
        }

        long gameTime = player.m_284548_().m_46467_();
        // A difference of 0 or 1 means a touch this tick or last tick; anything longer means
        // contact broke. Example: last touch at 1000, now 1002, so the counter drops to 0.
        if (gameTime - data.m_128454_(TAG_TOUCH) > 1L) {
            data.m_128405_(TAG_TICKS, 0);
        }

        // The eligibility lookup comes last, so a profile is loaded only for players already past
        // the other checks, including the finished cooldown that stops an instant re-entry.
        if (player.m_284548_().m_46472_().equals(Level.f_46430_)
                && player.m_20186_() <= END_VOID_ENTRY_Y
                && !player.m_5833_()
                && data.m_128451_(TAG_COOLDOWN) <= 0
                && eligibleForVoidEntry(player)) {
            SymbioteHunterEvents.autoDeployForVoidFall(player);
            enterFromEndVoid(player);
        }
    }

    private static boolean eligibleForVoidEntry(ServerPlayer player) {
        // A bonded profile or the hunter chestplate is enough; a missing profile leaves only the
        // chestplate check.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        return (profile != null && profile.stage.isBonded()) || SymbioteHunterContent.hasHunterChestplate(player);
    }

    /**
     * Returns without touching any flag or cooldown when the server or the void level is
     * unavailable.
     */
    private static void enterFromEndVoid(ServerPlayer player) {
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null || !player.m_284548_().m_46472_().equals(Level.f_46430_)) {
            return;
        }

        ServerLevel voidLevel = server.m_129880_(SYMBIOTE_VOID);
        if (voidLevel == null) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(TAG_TRANSFERRING)) {
            return;
        }
        data.m_128379_(TAG_TRANSFERRING, true);
        try {
            BlockPos gateway = ensureVoidGateway(voidLevel);
            data.m_128405_(TAG_TICKS, 0);
            data.m_128405_(TAG_COOLDOWN, 100);
            // Lands the player centred on the gateway's X, just above its base Y and 2.5 blocks
            // toward +Z, inside the walkway prepareArrivalPad clears; zeroing fall distance and
            // velocity next stops the fall from carrying over.
            player.m_8999_(voidLevel, gateway.m_123341_() + 0.5D, gateway.m_123342_() + 0.05D, gateway.m_123343_() + 2.5D, 0.0F, 0.0F);
            player.f_19789_ = 0.0F;
            player.m_20256_(Vec3.f_82478_);
            voidLevel.m_5594_(null, gateway.m_7494_(), SoundEvents.f_12287_, SoundSource.PLAYERS, 0.85F, 0.55F);
        } finally {
            data.m_128379_(TAG_TRANSFERRING, false);
        }
    }

    /**
     * Leaves only from the void level, picks the overworld target before changing counters, and
     * keeps the player's yaw while levelling the pitch.
     */
    private static void returnHome(ServerPlayer player) {
        if (!player.m_284548_().m_46472_().equals(SYMBIOTE_VOID)) {
            return;
        }

        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(TAG_TRANSFERRING)) {
            return;
        }
        data.m_128379_(TAG_TRANSFERRING, true);
        try {
            ServerLevel overworld = server.m_129783_();
            Vec3 home = findOverworldHome(player, overworld);
            data.m_128405_(TAG_TICKS, 0);
            data.m_128405_(TAG_COOLDOWN, 100);
            LivingSymbioteMind.noteBlackExpansePortalExit(player);
            player.m_8999_(overworld, home.f_82479_, home.f_82480_, home.f_82481_, player.m_146908_(), 0.0F);
            player.f_19789_ = 0.0F;
            player.m_20256_(Vec3.f_82478_);
            overworld.m_5594_(null, BlockPos.m_274446_(home), SoundEvents.f_12287_, SoundSource.PLAYERS, 0.85F, 0.55F);
        } finally {
            data.m_128379_(TAG_TRANSFERRING, false);
        }
    }

    /**
     * Searches beside the respawn point only when it lies in Level.f_46428_; otherwise the world
     * spawn is used.
     */
    private static Vec3 findOverworldHome(ServerPlayer player, ServerLevel overworld) {
        if (player.m_8963_().equals(Level.f_46428_) && player.m_8961_() != null) {
            BlockPos bed = player.m_8961_();
            for (int radius = 1; radius <= 2; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Keeps only cells at exactly this Chebyshev distance: 8 cells at radius
                        // 1, then 16 at radius 2, each at three heights, giving 72 candidates
                        // nearest first; the respawn cell itself is never tried.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        for (int dy = -1; dy <= 1; dy++) {
                            BlockPos feet = bed.m_7918_(dx, dy, dz);
                            // A candidate must be inside the world border with no collision at
                            // feet or head, then have a floor with collision and no fluid at feet
                            // or floor; the first match is returned.
                            if (!overworld.m_6857_().m_61937_(feet)
                                    || !overworld.m_8055_(feet).m_60812_(overworld, feet).m_83281_()
                                    || !overworld.m_8055_(feet.m_7494_()).m_60812_(overworld, feet.m_7494_()).m_83281_()) {
                                continue;
                            }
                            BlockPos floor = feet.m_7495_();
                            if (!overworld.m_8055_(floor).m_60812_(overworld, floor).m_83281_()
                                    && overworld.m_6425_(feet).m_76178_()
                                    && overworld.m_6425_(floor).m_76178_()) {
                                return new Vec3(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D);
                            }
                        }
                    }
                }
            }
        }

        BlockPos spawn = overworld.m_220360_();
        return new Vec3(spawn.m_123341_() + 0.5D, spawn.m_123342_() + 1.0D, spawn.m_123343_() + 0.5D);
    }

    /**
     * Finds the gateway base at the void origin from saved data, then from a portal already above
     * the origin, and only then builds one. Every path leaves the location saved and the frame's
     * bottom-left at (-7, y, 0) on the X axis.
     */
    private static BlockPos ensureVoidGateway(ServerLevel level) {
        level.m_46745_(new BlockPos(0, 90, 0));
        BlackExpanseTerrainData saved = BlackExpanseTerrainData.get(level);
        int savedY = saved.gatewayBaseY();
        // The probe is y+7 because the 14-row mask placed at (-7, y, 0) puts row 7, column 7 at
        // (0, y+7, 0), an interior portal cell; no portal there means the saved record is not
        // used.
        if (savedY != Integer.MIN_VALUE && saved.gatewayBaseX() == 0 && saved.gatewayBaseZ() == 0
                && SymbiotePortalShape.isPortal(level.m_8055_(new BlockPos(0, savedY + 7, 0)))) {
            SymbiotePortalShape.upgradeExistingGatewayFrame(level, new BlockPos(-7, savedY, 0), Direction.Axis.X);
            return new BlockPos(0, savedY, 0);
        }

        // No saved gateway: look for an existing portal above the origin column and remember it.
        for (int y = 50; y <= 230; y++) {
            // Bases 50 to 230 are probed bottom up, and the first hit is saved so later calls take
            // the path above.
            if (SymbiotePortalShape.isPortal(level.m_8055_(new BlockPos(0, y + 7, 0)))) {
                SymbiotePortalShape.upgradeExistingGatewayFrame(level, new BlockPos(-7, y, 0), Direction.Axis.X);
                saved.setGatewayLocation(0, y, 0);
                return new BlockPos(0, y, 0);
            }
        }

        // Two above the origin's surface, at least 70 and at most 21 below the build height so the
        // 14-row frame fits. Example: surface 60 gives 62, which is raised to 70.
        int baseY = Math.max(70, Math.min(level.m_151558_() - 21,
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0) + 2));
        // Clears biomass and Blocks.f_50259_ from a box covering the frame's x -7 to 6 and the
        // arrival side, up to 17 above the base; flag 2 sends the change to clients without
        // neighbour updates.
        for (int x = -9; x <= 9; x++) {
            for (int z = -6; z <= 8; z++) {
                for (int y = baseY; y <= Math.min(level.m_151558_() - 1, baseY + 17); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60713_(BlackExpanseContent.DORMANT_BIOMASS.get())
                            || state.m_60713_(BlackExpanseContent.PULSATING_BIOMASS.get())
                            || state.m_60713_(BlackExpanseContent.OSSIFIED_BIOMASS.get())
                            || state.m_60713_(BlackExpanseContent.ROYAL_BIOMASS.get())
                            || state.m_60713_(BlackExpanseContent.HARDENED_BIOMASS.get())
                            || state.m_60713_(BlackExpanseContent.LIVING_BIOMASS.get())
                            || state.m_60713_(Blocks.f_50259_)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }

        // Pad first, frame last, so no clearing can touch the new frame or portal cells; the
        // location is saved only after building.
        prepareArrivalPad(level, baseY, 0, 0);
        SymbiotePortalShape.buildProvidedGateway(level, new BlockPos(-7, baseY, 0), Direction.Axis.X);
        saved.setGatewayLocation(0, baseY, 0);
        return new BlockPos(0, baseY, 0);
    }

    /**
     * Lays a round floor one block under the base and empties a walkway toward +Z, replacing only
     * air, Blocks.f_50259_ and the listed biomass.
     */
    private static void prepareArrivalPad(ServerLevel level, int baseY, int centerX, int centerZ) {
        for (int x = -9; x <= 9; x++) {
            for (int z = -9; z <= 9; z++) {
                double distance = Math.hypot(x, z);
                // Example: (8,3) is about 8.54 away and skipped, (8,0) at 8 gets vein biomass, and
                // (6,3) at about 6.7 gets living biomass.
                if (distance > 8.5D) {
                    continue;
                }
                BlockPos floor = new BlockPos(centerX + x, baseY - 1, centerZ + z);
                BlockState state = level.m_8055_(floor);
                if (state.m_60795_() || state.m_60713_(Blocks.f_50259_) || state.m_60713_(BlackExpanseContent.LIVING_BIOMASS.get())
                        || state.m_60713_(BlackExpanseContent.DORMANT_BIOMASS.get())) {
                    level.m_7731_(floor, (distance > 7.0D
                            ? BlackExpanseContent.VEIN_BIOMASS.get()
                            : BlackExpanseContent.LIVING_BIOMASS.get()).m_49966_(), 2);
                }
            }
        }

        // Walkway x -3 to 3, z 1 to 8, four blocks high, holding the arrival point 2.5 blocks in
        // front of the gateway.
        for (int x = -3; x <= 3; x++) {
            for (int z = 1; z <= 8; z++) {
                for (int y = baseY; y <= baseY + 3; y++) {
                    BlockPos pos = new BlockPos(centerX + x, y, centerZ + z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60713_(BlackExpanseContent.DORMANT_BIOMASS.get())
                            || state.m_60713_(BlackExpanseContent.LIVING_BIOMASS.get())
                            || state.m_60713_(BlackExpanseContent.HARDENED_BIOMASS.get())
                            || state.m_60713_(Blocks.f_50259_)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }
}
