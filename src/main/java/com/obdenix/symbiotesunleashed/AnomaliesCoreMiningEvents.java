/*
 * Keeps players from mining the anomalies core block unless mayMine accepts them. There are three
 * checks on the same condition: break speed is set to zero, harvesting is refused so no drops
 * result, and the break event itself is cancelled. Each handler treats a null state or a null
 * player as "not the core" or "not allowed".
 */
package com.obdenix.symbiotesunleashed;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class AnomaliesCoreMiningEvents {
    private AnomaliesCoreMiningEvents() {
    }

    private static boolean isCore(BlockState state) {
        return state != null && state.m_60713_(AnomaliesMeteorContent.ANOMALIES_CORE.get());
    }

    /**
     * A player may mine if they pass the first player check or if their held item is the one fixed
     * item named here.
     */
    private static boolean mayMine(Player player) {
        return player != null && (player.m_7500_()
                || player.m_21205_().m_150930_(Items.f_42395_));
    }

    /**
     * LOWEST priority makes this handler run after other break-speed listeners, so its zero is the
     * final value.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakSpeed(PlayerEvent.BreakSpeed event) {
        if (isCore(event.getState()) && !mayMine(event.getEntity()))
            event.setNewSpeed(0.0F);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void harvestCheck(PlayerEvent.HarvestCheck event) {
        if (isCore(event.getTargetBlock()) && !mayMine(event.getEntity()))
            event.setCanHarvest(false);
    }

    /**
     * HIGHEST priority cancels the break before listeners at lower priority handle it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void blockBreak(BlockEvent.BreakEvent event) {
        if (isCore(event.getState()) && !mayMine(event.getPlayer()))
            event.setCanceled(true);
    }
}
