/*
 * Checks two sheep behaviours. Naming a sheep SECRET_NAME turns it pink and three times as wide
 * until it gets another name. A sheep flagged anomalous in its persistent data shows its name, and
 * a host records it as examined only while bonded and only after enough ticks near it. Both tests
 * spawn their sheep at fixed positions and discard them in finally blocks, and the second also
 * releases the bond at the end.
 */
package com.obdenix.symbiotesunleashed;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.DyeColor;
import org.junit.jupiter.api.Test;

/** Job 21: the Jamarkus sheep and the mystery sheep. */
class SheepAdditionsTest {
    /**
     * Creates and places the sheep but does not add it to the level; callers add it themselves so
     * they can set names or data first.
     */
    static Sheep sheep(ServerLevel level, double x, double y, double z) {
        Sheep sheep = EntityType.f_20520_.m_20615_(level);
        sheep.m_7678_(x, y, z, 0.0F, 0.0F);
        return sheep;
    }

    @Test
    void theSecretNameMakesAGiantPinkSheepUntilItIsRemoved() {
        ServerLevel level = Game.game().server.m_129783_();
        Sheep sheep = sheep(level, 30.5D, 64.0D, -30.5D);
        assertTrue(level.m_7967_(sheep));
        try {
            // The width is read before naming, so the size checks compare against this sheep's own
            // starting width.
            float width = sheep.m_20205_();
            sheep.m_6593_(Component.m_237113_(JamarkusSheepEvents.SECRET_NAME));
            Game.tick(1);
            assertEquals(DyeColor.PINK, sheep.m_29874_());
            assertEquals(width * 3.0F, sheep.m_20205_(), 1.0E-4F, "three times the size");
            sheep.m_6593_(Component.m_237113_("Marlowe"));
            Game.tick(1);
            assertEquals(width, sheep.m_20205_(), 1.0E-4F, "another name gives the normal size back");
        } finally {
            sheep.m_146870_();
        }
    }

    @Test
    void anAnomalousSheepShowsItsNameAndABondedHostNoticesIt() {
        ServerLevel level = Game.game().server.m_129783_();
        Sheep named = sheep(level, 20.5D, 64.0D, 20.5D);
        named.m_6593_(Component.m_237113_("Dolly"));
        Sheep odd = sheep(level, 0.5D, 64.0D, 6.5D);
        // The anomalous flag is set before the sheep is added to the level, so it is already there
        // when the sheep joins.
        odd.getPersistentData().m_128379_("symbiotesunleashed_anomalous_sheep", true);
        ServerPlayer player = Game.player();
        // The examined key is per player, built from the player's m_20149_ value, so the check
        // concerns only this host.
        String seen = "symbiotesunleashed_examined_" + player.m_20149_();
        try {
            assertTrue(level.m_7967_(named));
            // Adding the named sheep already marks its roll as done, which is why it is not a
            // mystery sheep.
            assertTrue(named.getPersistentData().m_128471_("symbiotesunleashed_mystery_sheep_roll_done"), "a named sheep gives up its roll");
            assertFalse(MysterySheepEvents.isMysterySheep(named));
            assertTrue(level.m_7967_(odd));
            assertTrue(odd.m_20151_(), "an anomalous sheep shows its name");

            Game.run("/symbiote release");
            player.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
            Game.tick(20);
            assertFalse(odd.getPersistentData().m_128471_(seen), "an unbonded player notices nothing");
            Game.run("/symbiote variant set guardian");
            player.m_7678_(0.5D, 64.0D, 0.5D, 0.0F, 0.0F);
            // The player stands six blocks from the sheep (z 0.5 against 6.5); 11 bonded ticks are
            // not enough and 13 are, which brackets the twelve named in the message.
            Game.tick(11);
            assertFalse(odd.getPersistentData().m_128471_(seen), "a glance is not enough");
            Game.tick(2);
            assertTrue(odd.getPersistentData().m_128471_(seen), "twelve ticks of looking");
        } finally {
            named.m_146870_();
            odd.m_146870_();
            Game.run("/symbiote release");
        }
    }
}
