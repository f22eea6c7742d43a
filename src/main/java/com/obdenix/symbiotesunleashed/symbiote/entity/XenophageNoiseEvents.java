/*
 * Both Forge events funnel into propagate, which alerts every Xenophage passing m_6084_ within
 * m_82400_(24) of the acting player's m_20191_(); events whose player is not a ServerPlayer are
 * ignored.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lets nearby Xenophages hear players breaking blocks and attacking. */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class XenophageNoiseEvents {
    private XenophageNoiseEvents() {}

    @SubscribeEvent
    public static void blockBroken(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) propagate(player);
    }

    @SubscribeEvent
    public static void entityAttacked(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) propagate(player);
    }

    private static void propagate(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // Xenophages are found by box, not by distance, and recordPlayerNoise receives the acting
        // player itself rather than the block or target involved.
        for (XenophageEntity xeno : level.m_6443_(XenophageEntity.class,
            player.m_20191_().m_82400_(24), LivingEntity::m_6084_)) xeno.recordPlayerNoise(player);
    }
}
