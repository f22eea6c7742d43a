/*
 * Bonds the player as a guardian and toggles climbing through the network packets, then checks
 * several things: the toggle needs unlocked skills, an airborne host near the ground is anchored
 * and given flight, landing ends the climb, and the break-speed handlers favour anchored mining.
 * land() runs after each test to switch climbing off and put the player back on the ground with
 * flight cleared.
 */
package com.obdenix.symbiotesunleashed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.network.ClimbingFlightTogglePacket;
import com.obdenix.symbiotesunleashed.network.ClimbingTogglePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 23: climbing tendrils anchor to nearby blocks on player ticks (ClimbingEvents), grant flight and speed up mining. */
class ClimbingTest {
    private final ServerPlayer p = Game.player();

    @AfterEach
    void land() {
        if (ClimbingState.isEnabled(p)) ApexNetwork.CHANNEL.sendToServer(new ClimbingTogglePacket());
        p.m_6034_(p.m_20185_(), 64.0D, p.m_20189_());
        p.m_6853_(true);
        p.m_150110_().f_35936_ = false;
        p.m_150110_().f_35935_ = false;
    }

    private float breakSpeed() {
        // The event starts from a base speed of 2.0 for the block under the player; whatever the
        // handlers leave as the new speed is the result.
        PlayerEvent.BreakSpeed event = new PlayerEvent.BreakSpeed(p, Blocks.f_50069_.m_49966_(), 2.0F, p.m_20183_().m_7495_());
        MinecraftForge.EVENT_BUS.post(event);
        return event.getNewSpeed();
    }

    @Test
    void climbingHoldsTheHostWhileAnchoredAndLetsGoOnLanding() {
        VariantFormsTest.bondAs("guardian");
        ApexNetwork.CHANNEL.sendToServer(new ClimbingTogglePacket());
        assertFalse(ClimbingState.isEnabled(p), "climbing needs a climbing skill");

        Game.run("/symbiote skill unlock all Host");
        ApexNetwork.CHANNEL.sendToServer(new ClimbingTogglePacket());
        assertTrue(ClimbingState.isEnabled(p));
        ApexNetwork.CHANNEL.sendToServer(new ClimbingFlightTogglePacket());
        assertTrue(ClimbingState.isRequested(p));

        // Two blocks above y 64 and not on the ground makes the host airborne yet close enough for
        // the arms to anchor.
        p.m_6034_(p.m_20185_(), 66.0D, p.m_20189_());
        p.m_6853_(false);
        Game.tick(3);
        assertTrue(ClimbingState.isSupportedForMining(p), "four arms anchor to the ground within reach");
        assertTrue(p.m_150110_().f_35936_ && p.m_150110_().f_35935_, "anchored climbing grants flight");
        float anchored = breakSpeed();

        p.m_6034_(p.m_20185_(), 64.0D, p.m_20189_());
        p.m_6853_(true);
        Game.tick(1);
        assertFalse(ClimbingState.isRequested(p), "landing ends the climb");
        assertFalse(p.m_150110_().f_35936_, "and takes the granted flight back");

        p.m_6034_(p.m_20185_(), 66.0D, p.m_20189_());
        p.m_6853_(false);
        // Flying is set by hand to reproduce plain flight, so the ratio isolates the anchoring
        // bonus: the anchored speed must be exactly five times this one.
        p.m_150110_().f_35935_ = true;
        assertEquals(5.0F, anchored / breakSpeed(), 1.0E-4F, "mining while anchored is five times faster than plain flight");
    }
}
