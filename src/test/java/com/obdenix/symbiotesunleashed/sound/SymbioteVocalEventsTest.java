/*
 * Checks on the running game that the hunger call and the distress call write the same
 * next-allowed tick into the player's persistent data, so either one blocks the other. The test
 * sets hunger on the profile, reads and clears the shared key directly, and uses two damage
 * sources to see which one makes the symbiote cry out.
 */
package com.obdenix.symbiotesunleashed.sound;

import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Job 20: the symbiote's hunger and distress calls share one cooldown. */
class SymbioteVocalEventsTest {
    /**
     * Game tick before which no call may sound; reading an absent key gives 0.
     */
    static final String NEXT = "su_next_symbiote_vocal_tick";

    @Test
    void hungerAndDistressCallsShareOneCooldown() {
        Game.run("/symbiote release");
        Game.run("/symbiote variant set guardian");
        ServerPlayer player = Game.player();
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        CompoundTag data = player.getPersistentData();
        try {
            profile.hunger = 100;
            data.m_128473_(NEXT);
            Game.tick(16);
            // Still 0 after 16 ticks, so no call set the key while hunger was 100.
            assertEquals(0L, data.m_128454_(NEXT), "a fed symbiote is quiet");

            profile.hunger = 10;
            Game.tick(8);
            long next = data.m_128454_(NEXT);
            // A call during those 8 ticks sets the key up to 240 ticks after its own tick, so it
            // lies between 200 and 240 ticks past now.
            assertTrue(next > level.m_46467_() + 200L && next <= level.m_46467_() + 240L, "a hungry call blocks the next 240 ticks: " + next);
            player.m_6469_(level.m_269111_().m_269064_(), 1.0F);
            assertEquals(next, data.m_128454_(NEXT), "distress waits for the shared cooldown");

            profile.hunger = 100;
            data.m_128473_(NEXT);
            // With hunger at 100 and the key cleared, this kind of damage must not set the key.
            player.m_6469_(level.m_269111_().m_269264_(), 1.0F);
            assertEquals(0L, data.m_128454_(NEXT), "only starvation makes it cry out");
            Game.tick(20);
            player.m_6469_(level.m_269111_().m_269064_(), 1.0F);
            assertEquals(level.m_46467_() + 187L + 80L, data.m_128454_(NEXT), "starving makes it cry out");
        } finally {
            player.m_21153_(player.m_21233_());
            data.m_128473_(NEXT);
            Game.run("/symbiote release");
        }
    }
}
