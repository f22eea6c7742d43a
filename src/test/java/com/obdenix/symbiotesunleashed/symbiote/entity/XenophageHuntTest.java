/*
 * Drives Xenophage hunts end to end through chat commands and game ticks. A test hunt spawns one
 * hunter. Sending the player far away makes the hunt wait for living armor, with no hunter left in
 * the world. Switching the armor back on brings the hunter back, and clearing removes it. A second
 * test checks natural-hunt eligibility against armor, bond and compatibility, and each test ends
 * with the shared reset.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import static com.obdenix.symbiotesunleashed.symbiote.SymbioteFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.Game;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 12: Xenophage hunts through /symbiote xenophage test|status|clear and the hunt manager. */
class XenophageHuntTest {
    @AfterEach
    void cleanUp() {
        reset();
    }

    /**
     * Counts the Xenophage entities that pass the m_6084_ filter in a box from -1000 to 1000 on x
     * and z and from -64 to 320 vertically.
     */
    private static long hunters() {
        return level().m_6443_(XenophageEntity.class, new AABB(-1000, -64, -1000, 1000, 320, 1000), XenophageEntity::m_6084_).size();
    }

    @Test
    void testHunterBurrowsWhenThePreyGetsAwayAndReturnsWithTheArmor() {
        bond("predator", 90, 50);
        // Armor is switched off first so that switching it on later gives the rising signal the
        // waiting hunt reacts to.
        Game.run("/symbiote living_armor off");
        assertTrue(Game.run("/symbiote xenophage test").contains("deployed"));
        assertEquals(1, hunters());
        String status = Game.run("/symbiote xenophage status");
        assertTrue(status.contains("state=emerging") && status.contains("distance="), status);

        // Moves the player 400 blocks along x, out of the hunter's reach; 60 ticks later the hunt
        // should be waiting for the armor with no hunter counted.
        player().m_6034_(400.5D, 64.0D, 0.5D);
        Game.tick(60);
        assertTrue(Game.run("/symbiote xenophage status").contains("awaiting armor reactivation=true"));
        assertEquals(0, hunters());

        Game.run("/symbiote living_armor on");
        Game.tick(40);
        assertEquals(1, hunters(), "the armor's rising signal brings it back");
        assertTrue(Game.run("/symbiote xenophage status").contains("awaiting armor reactivation=false"));

        assertTrue(Game.run("/symbiote xenophage clear").contains("(1 active entity)"));
        // read at once: every 20th player tick opens a fresh (empty) record again
        assertTrue(Game.run("/symbiote xenophage status").contains("no active or retained hunt"));
        // One tick lets the cleared hunter leave the world before the count.
        Game.tick(1);
        assertEquals(0, hunters());
    }

    @Test
    void naturalHuntsNeedArmorAndMoreThan80PercentCompatibilityAndBond() {
        // Bond and compatibility at 81 sit just above the 80 limit, so only the armor state
        // decides the first two checks.
        bond("predator", 81, 81);
        assertTrue(Game.run("/symbiote xenophage status").contains("natural eligible=false"), "armor off");
        Game.run("/symbiote living_armor on");
        assertTrue(Game.run("/symbiote xenophage status").contains("natural eligible=true"));
        // Each following step lowers one value to exactly 80 while the other stays above it,
        // showing that both limits are strict.
        Game.run("/symbiote bond set 80 Host");
        assertTrue(Game.run("/symbiote xenophage status").contains("natural eligible=false"), "80% bond is not enough");
        Game.run("/symbiote bond set 90 Host");
        Game.run("/symbiote compatibility set Host 80");
        assertTrue(Game.run("/symbiote xenophage status").contains("natural eligible=false"), "80% compatibility is not enough");
    }
}
