/*
 * Spawns an anomalies meteor aimed at a fixed impact point and ticks the server until its flight
 * ends, then checks the crater core and the scorched rim and centre. The player is then parked at
 * the impact, digs a scorched block and the core, and the test checks three things: healing waits
 * for the core, the rim heals before the centre, and a block the host changed is skipped. Hand and
 * position are reset in finally because later tests use the same player.
 */
package com.obdenix.symbiotesunleashed;

import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Job 19: the anomalies meteor lands, scars the ground, and the scar heals from the edge once its core is taken. */
class AnomaliesMeteorTest {
    @Test
    void meteorScarsTheGroundAndHealsFromTheEdgeOnceTheCoreIsTaken() {
        ServerLevel level = Game.game().server.m_129783_();
        ServerPlayer player = Game.player();
        BlockPos impact = new BlockPos(-600, 64, -600);
        AnomaliesMeteorFlight meteor = ModEntities.ANOMALIES_METEOR.get().m_20615_(level);
        // The flight starts about 20 blocks along x from the impact and 86 above it, so the 95
        // ticks that follow must cover the whole descent for the removal check to pass.
        meteor.setTrajectory(impact, new Vec3(-580.5D, 150.0D, -600.5D));
        assertTrue(level.m_7967_(meteor));
        Game.tick(95);
        assertTrue(meteor.m_213877_(), "the meteor is gone after its flight");
        BlockPos core = impact.m_6625_(3);
        assertTrue(level.m_8055_(core).m_60713_(AnomaliesMeteorContent.ANOMALIES_CORE.get()), "the core sits in the crater");
        // edge lies 15 blocks out along x and edgeBroken 15 out along z, while inner sits next to
        // the centre one block lower; both edge and inner must be scorched first, so the later
        // heal order can be told apart.
        BlockPos edge = new BlockPos(-585, 63, -600), edgeBroken = new BlockPos(-600, 63, -585), inner = new BlockPos(-599, 62, -600);
        assertFalse(level.m_8055_(edge).m_60713_(Blocks.f_50069_), "the rim is blackened");
        assertFalse(level.m_8055_(inner).m_60713_(Blocks.f_50069_));

        Vec3 home = player.m_20182_();
        player.m_6034_(-600.5D, 64.0D, -600.5D);
        try {
            Game.tick(700);
            assertFalse(level.m_8055_(edge).m_60713_(Blocks.f_50069_), "nothing heals while the core is in place");
            // Digging edgeBroken while the core is still in place makes it a block the host
            // changed, which the later heal has to leave as it is.
            assertTrue(player.f_8941_.m_9280_(edgeBroken), "the host digs up a scorched block");
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_); // whatever an earlier test left in hand
            assertFalse(player.f_8941_.m_9280_(core), "the core resists a bare hand");
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42395_));
            assertTrue(player.f_8941_.m_9280_(core), "the right pick takes the core");
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Any drop within two blocks of the core other than the core item counts as the vial,
            // so the core's own drop cannot satisfy this check.
            assertTrue(level.m_45976_(ItemEntity.class, new AABB(core).m_82400_(2.0D)).stream()
                    .anyMatch(e -> e.m_32055_().m_41720_() != AnomaliesMeteorContent.ANOMALIES_CORE_ITEM.get()), "the pick also frees a vial");
            Game.tick(810);
            assertTrue(level.m_8055_(edge).m_60713_(Blocks.f_50069_), "the outer edge heals first");
            assertTrue(level.m_8055_(edgeBroken).m_60795_(), "a block the host changed is left alone");
            assertFalse(level.m_8055_(inner).m_60713_(Blocks.f_50069_), "the centre heals last");
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
