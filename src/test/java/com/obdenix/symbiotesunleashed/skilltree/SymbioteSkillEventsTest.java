package com.obdenix.symbiotesunleashed.skilltree;

import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Job 20: skill events on the running game, with the skills mod absent from the bridge. */
class SymbioteSkillEventsTest {
    @Test
    void notGoingToDieSavesTheHostAndTheSymbioteSleepsAfterTheFight() {
        Game.run("/symbiote release");
        Game.run("/symbiote variant set guardian");
        ServerPlayer player = Game.player();
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        try {
            player.m_21153_(player.m_21233_());
            profile.skillUnlocks.add("not_going_to_die_1");
            player.m_6469_(level.m_269111_().m_269264_(), 100.0F);
            assertTrue(player.m_6084_(), "the first tier saves the host");
            assertEquals(4.0F, player.m_21223_(), 1.0E-4F);
            assertEquals(12000L, profile.skillPendingSleepTicks);

            Game.tick(60);
            assertFalse(SymbioteSkillEvents.isSkillAsleep(profile, level.m_46467_()), "no sleep while the fight may go on");
            Game.tick(50);
            assertTrue(SymbioteSkillEvents.isSkillAsleep(profile, level.m_46467_()), "100 quiet ticks later the symbiote sleeps");
            assertEquals(0L, profile.skillPendingSleepTicks);
        } finally {
            player.m_21153_(player.m_21233_());
            Game.run("/symbiote release");
        }
    }
}
